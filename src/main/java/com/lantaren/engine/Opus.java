/*
 * Declares static entry points into the lantaren_opus native library, which is loaded when the
 * class is first used; all of them work on one shared encoder and one shared decoder state. The
 * init calls set up those states, and the prepare, gain, encode and decode calls then act on them.
 */
package com.lantaren.engine;

/**
 * Native calls onto the Opus C API (Debian's libopus), over one encoder and one decoder state.
 * The library is built from src/main/c/opus_jni.c.
 */
public class Opus {
  static {
    // Runs once on the class's first use, so a missing library throws UnsatisfiedLinkError there,
    // before any native call is made.
    System.loadLibrary("lantaren_opus");
  }

  public static native int nativeDecoderInit(int sampleRate, int channels);

  public static native int nativeEncoderInit(int sampleRate, int channels, int application);

  public static native int nativeEncoderPrepare(int bitrate, int complexity, int signal, int vbr);

  public static native int nativeDecoderGain(int value);

  /** Returns the bytes written into out, or the negative Opus error. */
  public static native int nativeEncodeBytes(int frameSize, short[] pcm, byte[] out);

  /** Returns the samples decoded into pcm, or the negative Opus error. */
  public static native int nativeDecodeBytes(int frameSize, byte[] packet, short[] pcm);
}
