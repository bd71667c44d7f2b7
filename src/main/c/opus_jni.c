/* JNI side of com.lantaren.engine.Opus: one encoder and one decoder state of Debian's libopus. */
#include <jni.h>
#include <opus/opus.h>

static OpusEncoder *encoder;
static OpusDecoder *decoder;

JNIEXPORT jint JNICALL Java_com_lantaren_engine_Opus_nativeDecoderInit(
    JNIEnv *env, jclass cls, jint sampleRate, jint channels) {
  int error;
  if (decoder) opus_decoder_destroy(decoder);
  decoder = opus_decoder_create(sampleRate, channels, &error);
  return error;
}

JNIEXPORT jint JNICALL Java_com_lantaren_engine_Opus_nativeEncoderInit(
    JNIEnv *env, jclass cls, jint sampleRate, jint channels, jint application) {
  int error;
  if (encoder) opus_encoder_destroy(encoder);
  encoder = opus_encoder_create(sampleRate, channels, application, &error);
  return error;
}

JNIEXPORT jint JNICALL Java_com_lantaren_engine_Opus_nativeEncoderPrepare(
    JNIEnv *env, jclass cls, jint bitrate, jint complexity, jint signal, jint vbr) {
  if (!encoder) return OPUS_INVALID_STATE;
  opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate));
  opus_encoder_ctl(encoder, OPUS_SET_COMPLEXITY(complexity));
  opus_encoder_ctl(encoder, OPUS_SET_SIGNAL(signal));
  return opus_encoder_ctl(encoder, OPUS_SET_VBR(vbr));
}

JNIEXPORT jint JNICALL Java_com_lantaren_engine_Opus_nativeDecoderGain(
    JNIEnv *env, jclass cls, jint value) {
  if (!decoder) return OPUS_INVALID_STATE;
  return opus_decoder_ctl(decoder, OPUS_SET_GAIN(value));
}

JNIEXPORT jint JNICALL Java_com_lantaren_engine_Opus_nativeEncodeBytes(
    JNIEnv *env, jclass cls, jint frameSize, jshortArray pcm, jbyteArray out) {
  if (!encoder) return OPUS_INVALID_STATE;
  jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
  jbyte *data = (*env)->GetByteArrayElements(env, out, NULL);
  int len = opus_encode(encoder, in, frameSize, (unsigned char *) data,
                        (*env)->GetArrayLength(env, out));
  (*env)->ReleaseByteArrayElements(env, out, data, 0);
  (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
  return len;
}

JNIEXPORT jint JNICALL Java_com_lantaren_engine_Opus_nativeDecodeBytes(
    JNIEnv *env, jclass cls, jint frameSize, jbyteArray packet, jshortArray pcm) {
  if (!decoder) return OPUS_INVALID_STATE;
  jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
  jshort *outPcm = (*env)->GetShortArrayElements(env, pcm, NULL);
  int len = opus_decode(decoder, (const unsigned char *) data, (*env)->GetArrayLength(env, packet),
                        outPcm, frameSize, 0);
  (*env)->ReleaseShortArrayElements(env, pcm, outPcm, 0);
  (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
  return len;
}
