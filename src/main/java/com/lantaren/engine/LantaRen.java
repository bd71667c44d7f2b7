/*
 * Bridges React Native to a 16 kHz mono voice pipeline. Microphone PCM is scaled, encoded through
 * the Opus native methods and emitted as "data" events. Packets passed to play() are queued,
 * decoded and written to an AudioTrack by a worker thread. start() starts Bluetooth SCO, registers
 * a broadcast receiver and requests the headset profile proxy. SCO connect and disconnect
 * broadcasts then switch the audio mode and rebuild the player and recorder to match. An RFCOMM
 * socket to a connected headset is held in shared fields, and a thread started by
 * componentDidMount reads it and turns recognised byte patterns into "button" events.
 */
package com.lantaren.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance owns the player, recorder, socket and button thread. Its fields are shared by the
 * JS thread, the record and play workers, the button thread and Bluetooth callbacks, and only
 * handleHeadsetSocketStream and listenButtons are synchronized.
 */
public class LantaRen extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private static final int SAMPLE_RATE = 16000;
  private static final int PCM_BITS_PER_SAMPLE = 16;
  /**
   * At 16000 bit/s, a 40 ms frame takes 16000 * 0.040 / 8 = 80 bytes, which matches the 80-byte
   * buffer the recorder thread encodes into.
   */
  private static final int ENCODER_BITRATE = 16000;
  /**
   * Frame length in milliseconds; it sets how much PCM each read, encode and decode handles.
   */
  private static final int ENCODER_TIMESPAN = 40;

  /**
   * Of these five codec constants, only RESTRICTED_LOWDELAY and SIGNAL_MUSIC are passed to the
   * encoder, in the constructor.
   */
  private static final int OPUS_APPLICATION_VOIP = 2048;
  private static final int OPUS_APPLICATION_AUDIO = 2049;
  private static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

  private static final int OPUS_SIGNAL_VOICE = 3001;
  private static final int OPUS_SIGNAL_MUSIC = 3002;

  private final ReactApplicationContext reactContext;

  private AudioTrack player;
  private AudioRecord recorder = null;
  private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
  private AudioManager audioManager;

  /**
   * Bytes of 16-bit PCM in one frame, computed once in the constructor.
   */
  private int bufferSize;
  private int bufferSizeShort;
  private int frameSize;
  private boolean recording = false;
  /**
   * Linear multiplier applied to each recorded sample; 1 leaves samples unchanged.
   */
  private double micGain = 1;

  // PTT trigger
  public static final String PTT_TRIGGER_NONE = "PTT_TRIGGER_NONE";
  public static final String PTT_TRIGGER_VOLUME_UP = "PTT_TRIGGER_VOLUME_UP";
  public static final String PTT_TRIGGER_VOLUME_DOWN = "PTT_TRIGGER_VOLUME_DOWN";
  public static final String PTT_TRIGGER_VOLUME_BOTH = "PTT_TRIGGER_VOLUME_BOTH";
  private String pttTriggerButton = PTT_TRIGGER_NONE;

  /**
   * Encoded packets from JS. It is a concurrent queue because play() adds on the JS thread while
   * the player thread polls.
   */
  private Queue<ReadableArray> playQueue = new ConcurrentLinkedQueue<>();
  /**
   * True while a player thread exists; play() checks it so that only one drain thread is started
   * per burst of packets.
   */
  private volatile boolean playingThreadBuilded = false;
  /**
   * The player thread starts only when more than 10 packets are queued, so the 11th packet
   * triggers it; the queue acts as a jitter buffer before playback begins.
   */
  private final int PLAYING_THREAD_START_THRESHOLD = 10;
  /**
   * Service UUID used to create the RFCOMM socket to each connected headset.
   */
  private final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
  private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Set and cleared only by mProfileListener; while it is null, no socket is opened and the button
   * thread idles.
   */
  private BluetoothHeadset mBluetoothHeadset = null;
  private BluetoothSocket  mBluetoothSocket = null;
  private InputStream mInputStream = null;
  protected Thread mThread_ListenButtons = null;
  /**
   * Stop request for the button thread; the thread checks it at the top of each loop pass.
   */
  protected boolean destroyListenButtonsThread = false;
  protected IntentFilter mIntentFilterBluetooth = null;
  /**
   * Tracks registration so that register and unregister calls stay paired across start() and
   * pause/resume.
   */
  protected boolean mBluetoothReceiverRegistered = false;

  public LantaRen(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.audioManager = (AudioManager)reactContext.getSystemService(Context.AUDIO_SERVICE);

    // 16000 samples/s * 16 bits / 8 = 32000 bytes/s, and * 40 / 1000 gives 1280 bytes per frame;
    // half of that is 640 samples.
    bufferSize = SAMPLE_RATE * PCM_BITS_PER_SAMPLE / 8 * ENCODER_TIMESPAN / 1000;
    bufferSizeShort = bufferSize/2;
    // The encoder and decoder both use this 640-sample frame size, the same as the PCM buffer
    // length.
    frameSize = bufferSize/2;

    // Decoder and encoder are set up once per module instance, for 16 kHz mono, before any record
    // or play call.
    Opus.nativeDecoderInit(SAMPLE_RATE, 1);

    Opus.nativeEncoderInit(SAMPLE_RATE, 1, OPUS_APPLICATION_RESTRICTED_LOWDELAY);
    Opus.nativeEncoderPrepare(ENCODER_BITRATE, 1, OPUS_SIGNAL_MUSIC, 0);
  }

  @Override
  public String getName() {
    return "LantaRen";
  }

  @Override
  @ReactMethod
  public void initialize() {
    // Events sent before this runs fall back to the log in sendEvent.
    eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
  }

  public void sendLog(String message) {
    Log.d(getName(), message);
  }

  private void logException(Exception e) {
    sendLog(">>> Exception: "+e.getMessage());
  }

  private void logIOException(Exception e, String threadName) {
    sendLog(">>> IOException("+threadName+"): "+e.getMessage());
  }

  /**
   * Without an emitter, nothing reaches JS and the event is only logged, so params must be
   * non-null there for toString().
   */
  public void sendEvent(String eventName, Object params) {
    if (eventEmitter != null) {
      eventEmitter.emit(eventName, params);
    } else {
      sendLog("JsEvent("+eventName+"): "+params.toString());
    }
  }

  /**
   * Scans both input and output devices and reports true if any one is A2DP; the scan finishes
   * even after a match.
   */
  private boolean isAnyA2dpDeviceConnected() {
    boolean a2dp = false;
    AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    for (AudioDeviceInfo device: devices) {
      if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
        a2dp = true;
      }
    }
    return a2dp;
  }

  private boolean isAnyScoDeviceConnected() {
    boolean sco = false;
    AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    for (AudioDeviceInfo device: devices) {
      if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
        sco = true;
      }
    }
    return sco;
  }

  @ReactMethod
  public void start(Promise promise) {
    sendLog("start start start start");

    if (audioManager.isBluetoothScoOn()) {
      sendLog("start:isBluetoothScoOn = true");
    } else {
      sendLog("start:isBluetoothScoOn = false");
    }

    sendLog("start:startBluetoothSco()");
    // Only asks for SCO when the platform reports SCO is usable outside a call; the resulting
    // state changes arrive at mBluetoothReceiver.
    startBluetoothSco();

    mIntentFilterBluetooth = new IntentFilter();
    mIntentFilterBluetooth.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    mIntentFilterBluetooth.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // Registering here is what makes onHostResume and onHostPause run. Both use the filter built
    // just above.
    reactContext.addLifecycleEventListener(this);

    if (mBluetoothAdapter != null) {
      // The proxy arrives asynchronously in mProfileListener, which then opens the headset socket.
      mBluetoothAdapter.getProfileProxy(reactContext, mProfileListener, BluetoothProfile.HEADSET);

      // Guards against a double registration when start() is called again or after onHostResume
      // already registered.
      if (!mBluetoothReceiverRegistered) {
        sendLog("init: reactContext.registerReceiver(BluetoothReceiver<BroadcastReceiver>)");
        mBluetoothReceiverRegistered = true;
        reactContext.registerReceiver(mBluetoothReceiver, mIntentFilterBluetooth);
      }
    }

    promise.resolve(true);
  }

  /**
   * Each byte is pushed as a signed int from -128 to 127, so 0xF0 becomes -16. The (byte) cast in
   * the player thread restores the same bits.
   */
  public WritableArray byteArrayToWritableArray(byte[] data) {
    WritableArray writableArray = Arguments.createArray();
    for (int i = 0; i < data.length; i++) {
      writableArray.pushInt(data[i]);
    }
    return writableArray;
  }

  @ReactMethod
  public void setGain(int value) {
    Opus.nativeDecoderGain(value);
  }

  @ReactMethod
  public void setMicGain(double value) {
    // Takes effect on the next read in a running record loop, since the loop reads the field per
    // sample.
    micGain = value;
  }

  @ReactMethod
  public void inForeground(int flag) {
  }

  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }

  private double gainToDb(double micGain) {
    return Math.pow(10, - micGain / 0.05);
  }

  private double dbToGain(double db) {
    return Math.pow(10, (db)*0.05);
  }

  private double convertToDb(int value, int size) {
    return Math.sqrt(value/size);
  }

  @ReactMethod
  public void getPTTTrigger(Promise promise) {
    promise.resolve(pttTriggerButton);
  }

  @ReactMethod
  public void setPTTTrigger(String pttTrigger) {
    // Any value other than the three volume constants falls back to PTT_TRIGGER_NONE. pttTrigger
    // must be non-null, since equals is called on it.
    pttTriggerButton = PTT_TRIGGER_NONE;

    if (pttTrigger.equals(PTT_TRIGGER_VOLUME_UP)) {
      pttTriggerButton = PTT_TRIGGER_VOLUME_UP;
    } else {
      if (pttTrigger.equals(PTT_TRIGGER_VOLUME_DOWN)) {
        pttTriggerButton = PTT_TRIGGER_VOLUME_DOWN;
      } else {
        if (pttTrigger.equals(PTT_TRIGGER_VOLUME_BOTH)) {
          pttTriggerButton = PTT_TRIGGER_VOLUME_BOTH;
        }
      }
    }

    sendLog("pttTriggerButton: "+pttTriggerButton);
  }

  public String getPTTTriggerNative() {
    return pttTriggerButton;
  }

  @ReactMethod
  public void mutePlayer() {
    // Built here as play() would, so that packets played after a mute stay muted.
    if (player == null) {
      buildPlayer();
    }
    player.setVolume(0);
  }

  /**
   * Builds the recorder lazily. It starts at most one read thread, and resolves true both when it
   * starts one and when one is already running.
   */
  @ReactMethod
  public void record(Promise promise) {
    if (recorder == null) {
      // Without a recorder there is nothing to start, so the call fails instead of crashing.
      if (!buildRecorder()) {
        promise.reject("no-recorder");
        return;
      }
    }

    if (!recording) {
      sendLog("micGain: " + micGain);

      // The worker reads, scales, meters and encodes one 40 ms frame per pass until
      // stopRecording() or destroyRecorder() clears the recording flag.
      Thread t = new Thread(new Runnable() {
        public void run() {
          if (recorder != null) {
            while (recording) {
              // A new buffer each pass, so the encoder never sees samples left over from a shorter
              // earlier read.
              short[] sData = new short[bufferSizeShort];
              int read = 0;

              try {
                // Blocks until up to 640 samples are available. An exception is reported as an
                // "error" event, and read stays 0 so the pass encodes nothing.
                read = recorder.read(sData, 0, bufferSizeShort);
              } catch (Exception e) {
                sendEvent("error", e.getMessage());
              }

              // Sent on every pass, including zero or negative results from read.
              sendEvent("pcm_len", read);

              if (read > 0) {
                int db = 0;
                for (int i = 0; i < read; i++) {
                  // Scales and clamps to the 16-bit range: with micGain 2.0, a sample of 20000
                  // becomes 40000 and is clamped to 32767.
                  sData[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sData[i] * micGain));
                  db+=Math.abs(sData[i]);
                }

                // Level is sqrt of the mean absolute sample, with integer division first: 640
                // samples summing to 64000 give sqrt(100) = 10.
                sendEvent("metering", Math.sqrt(db/read));

                byte[] encoded = new byte[80];
                // A positive return is treated as a successful encode; anything else is reported
                // as an "error" event.
                int len = Opus.nativeEncodeBytes(frameSize, sData, encoded);

                if (len > 0) {
                  WritableArray writableArray = byteArrayToWritableArray(encoded);
                  sendEvent("data", writableArray);
                } else {
                  sendEvent("error", "opus couldn't encode: " + len);
                }
              }
            }

            try {
              // The recorder is stopped here, after the last read, rather than in stopRecording(),
              // so a blocked read can finish first.
              recorder.stop();
            } catch (Exception e) {
              sendEvent("error", "recorder.stop crash");
            }
          }

          // Sent whenever the worker ends, including when the recorder was already null when it
          // started.
          sendEvent("finish", 1);
        }
      });

      // The flag is set before the thread starts so its first loop check sees true.
      recording = true;
      recorder.startRecording();
      t.start();
    }

    promise.resolve(true);
  }

  @ReactMethod
  public void stopRecording() {
    // Only clears the flag; the loop exits after its current read, and "finish" or
    // isRecordingFinished() tells JS when it has stopped.
    recording = false;
  }

  @ReactMethod
  public void isRecordingFinished(Promise promise) {
    boolean recordingFinished = false;

    // A missing recorder counts as finished, as does one whose state is stopped.
    if (recorder == null || recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
      recordingFinished = true;
    }

    promise.resolve(recordingFinished);
  }

  /**
   * Replaces any existing player. Attributes follow the current audio mode, so a player built
   * before an SCO switch must be rebuilt, as mBluetoothReceiver does.
   */
  private void buildPlayer() {
    if (player != null) {
      destroyPlayer();
    }

    boolean isCommunicationMode = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    sendLog("buildPlayer mode="+(isCommunicationMode ? "MODE_IN_COMMUNICATION" : "MODE_NORMAL"));

    player = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(isCommunicationMode ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(isCommunicationMode ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
            .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
            .setBufferSizeInBytes(bufferSize*6)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();

    // Playback starts at once and volume resets to 1, so a rebuild also clears an earlier mute.
    player.play();
    player.setVolume(1);

    // Outside communication mode, output is forced to the speakerphone.
    if (!isCommunicationMode) {
      setSpeakerphoneOn();
    }
  }

  private boolean buildRecorder() {
    if (recorder != null) {
      recording = false;
      // A recorder that was still recording gets its "finish" event here, because its worker may
      // not reach the end of its loop normally.
      if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        sendEvent("finish", 1);
      }
      destroyRecorder();
    }

    boolean isCommunicationMode = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    sendLog("buildRecorder mode="+(isCommunicationMode ? "MODE_IN_COMMUNICATION" : "MODE_NORMAL"));

    try {
      recorder = new AudioRecord.Builder()
              .setAudioSource(isCommunicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION)
              .setAudioFormat(new AudioFormat.Builder()
                      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                      .setSampleRate(SAMPLE_RATE)
                      .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                      .build())
              .setBufferSizeInBytes(bufferSize)
              .build();
    } catch (Exception e) {
      recorder = null;
    }

    // Returns false when the builder throws or the recorder fails to initialise.
    return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED;
  }

  @ReactMethod
  public void setSpeakerphoneOn() {
    try {
      audioManager.setSpeakerphoneOn(true);
    } catch (Exception e) {
      sendEvent("error", e.getMessage());
    }
  }

  @ReactMethod
  public void setSpeakerphoneOff() {
    try {
      audioManager.setSpeakerphoneOn(false);
    } catch (Exception e) {
      sendEvent("error", e.getMessage());
    }
  }

  @ReactMethod
  public void unmutePlayer() {
    if (player != null) {
      player.setVolume(1);
    }
  }

  protected void destroyPlayer() {
    try {
      if (player != null) {
        player.pause();
        // Flush drops any queued PCM so that a rebuilt player does not replay it.
        player.flush();
        player.release();
        player = null;
      }
    } catch (Exception e) {
    }
  }

  protected void destroyRecorder() {
    try {
      if (recorder != null) {
        // The read loop ends with its recorder, on destroy() and on a SCO rebuild alike.
        recording = false;
        recorder.stop();
        recorder.release();
        recorder = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Also reached from componentWillUnmount and onHostDestroy. It frees audio, asks the button
   * thread to stop and closes the socket.
   */
  @ReactMethod
  public void destroy() {
    destroyRecorder();
    destroyPlayer();
    if (mThread_ListenButtons != null) {
      // The flag is set only when a button thread exists, so a later thread does not stop on a
      // stale request.
      destroyListenButtonsThread = true;
    }

    // closeBluetoothSocket
    try {
      // Closing the stream and socket aborts a read that the button thread is blocked in, which
      // sends that thread into its IOException path.
      if (mInputStream != null) {
        mInputStream.close();
      }

      if (mBluetoothSocket != null) {
        mBluetoothSocket.close();
      }
    } catch (Exception e) {
    }
  }

  public void startBluetoothSco() {
    // Without off-call SCO support this does nothing, and no SCO broadcast follows.
    if (audioManager.isBluetoothScoAvailableOffCall()) {
      audioManager.startBluetoothSco();
    }
  }

  private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A headset reaching the connected state triggers a new SCO request; other connection states
      // are ignored.
      if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
        if (BluetoothProfile.STATE_CONNECTED == state) {
          sendLog("BR: BluetoothHeadset.CONNECTED: audioManager.startBluetoothSco()");
          startBluetoothSco();
        }
      } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
        int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        int audioPreviousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
        // Broadcasts that repeat the previous state are ignored.
        if (audioState != audioPreviousState) {
          if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            sendLog("BR: AudioManager.SCO_AUDIO_STATE_CONNECTED");
            // The mode check makes the switch run once per transition; repeated connect broadcasts
            // in communication mode only log.
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
              destroyPlayer();
              destroyRecorder();
              // The old player and recorder are released before the mode changes, and new ones are
              // built after, so they pick up voice-communication attributes and source.
              audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
              audioManager.setBluetoothScoOn(true);
              buildPlayer();
              buildRecorder();
              // The socket is rebuilt on a new thread because connect() blocks.
              new Thread(() -> handleHeadsetSocketStream()).start();
              sendEvent("sco", true);
            } else {
              sendLog("BR: AudioManager.SCO_AUDIO_STATE_CONNECTED mode=MODE_IN_COMMUNICATION olduğu için bir şey yapılmıyor.");
            }
          } else if (audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            sendLog("BR: AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
              destroyPlayer();
              destroyRecorder();
              // Returns to normal mode; the rebuilt player then uses media attributes and turns
              // the speakerphone on.
              audioManager.setMode(AudioManager.MODE_NORMAL);
              audioManager.setBluetoothScoOn(false);
              buildPlayer();
              buildRecorder();
              new Thread(() -> handleHeadsetSocketStream()).start();
              sendEvent("sco", false);

              // If SCO and A2DP devices are both still listed, SCO is requested again, which can
              // bring the module back to communication mode.
              if (isAnyScoDeviceConnected() && isAnyA2dpDeviceConnected()) {
                sendLog("BR: AudioManager.SCO_AUDIO_STATE_DISCONNECTED ama tekrar startBluetoothSco().");
                startBluetoothSco();
              }
            } else {
              sendLog("BR: AudioManager.SCO_AUDIO_STATE_DISCONNECTED mode=MODE_IN_COMMUNICATION olMAdığı için bir şey yapılmıyor.");
            }
          }
        }
      }
    }
  };

  /**
   * Supplies the headset proxy that handleHeadsetSocketStream and the button thread depend on.
   */
  private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == BluetoothProfile.HEADSET) {
        sendLog("PL.onServiceConnected: BluetoothProfile.HEADSET");
        mBluetoothHeadset = (BluetoothHeadset) proxy;
        // The socket is opened off the callback thread, since connect() blocks.
        new Thread(() -> handleHeadsetSocketStream()).start();
      }
    }

    @Override
    public void onServiceDisconnected(int profile) {
      String profileName = (profile == BluetoothProfile.HEADSET ? "BluetoothProfile.HEADSET" : Integer.toString(profile));
      sendLog("PL.onServiceDisconnected: " + profileName);
      mBluetoothHeadset = null;
      // With the proxy cleared, this run takes the branch that closes and clears the socket and
      // stream.
      new Thread(() -> handleHeadsetSocketStream()).start();
    }
  };

  @ReactMethod
  public void getHeadsetDevices(Promise promise) {
    if (mBluetoothHeadset != null) {
      List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();

      if (devices.size() > 0) {
        WritableArray devicesArray = Arguments.createArray();
        for (BluetoothDevice device : devices) {
          WritableMap mapDevice = Arguments.createMap();
          mapDevice.putString("name", device.getName());
          mapDevice.putString("address", device.getAddress());
          devicesArray.pushMap(mapDevice);
        }
        promise.resolve(devicesArray);
      } else {
        promise.reject("no-device");
      }
    } else {
      promise.reject("no-device");
    }
  }

  @ReactMethod
  public void play(ReadableArray data) {
    if (player == null) {
      // The player is built even for an empty packet, which is then ignored.
      buildPlayer();
    }

    if (data.size() == 0) {
      return;
    }

    try {
      playQueue.add(data);

      // Once the drain thread exits, the flag is false again, so the next burst must again exceed
      // 10 queued packets before playback resumes.
      if (!playingThreadBuilded && playQueue.size() > PLAYING_THREAD_START_THRESHOLD) {
        createPlayerThread();
        sendEvent("isplaying", 1);
      }

    } catch (Exception e) {
    }
  }

  private void createPlayerThread() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        // Stops once the queue is empty or the player has been destroyed; any packets still queued
        // wait for the next threshold start.
        while (player != null && playQueue.size() > 0) {
          ReadableArray data = playQueue.poll();

          if (data == null || data.size() == 0) {
            continue;
          }

          int size = data.size();
          byte[] bData = new byte[size];

          for (int i = 0; i < size; i++) {
            // Casting back to byte restores the signed values produced by
            // byteArrayToWritableArray.
            bData[i] = (byte) data.getInt(i);
          }

          short[] sData = new short[bufferSizeShort];
          // Decodes into a 640-sample buffer; the return value is the number of samples to play,
          // and non-positive results are skipped.
          int len = Opus.nativeDecodeBytes(frameSize, bData, sData);
          if (len > 0) {
            try {
              if (player != null) {
                // In stream mode, write blocks while the 240 ms buffer is full, which paces the
                // loop to real time.
                player.write(sData, 0, len);

                // metering
                int db = 0;
                for (int i = 0; i < len; i++) {
                  db += Math.abs(sData[i]);
                }
                sendEvent("metering", Math.sqrt(db / len));
              }
            } catch (Exception e) {
              sendEvent("error", e.getMessage());
            }
          }
        }

        // Cleared before "isplaying" 0 so that a play() call after this can start a new thread.
        playingThreadBuilded = false;
        sendEvent("isplaying", 0);
      }
    });

    // Set before start() so that play() calls on the JS thread see it right away and do not start
    // a second thread.
    playingThreadBuilded = true;
    t.start();
  }

  @ReactMethod
  public void componentDidMount() {
    sendLog("componentDidMount");
    // Reports the current SCO state so the UI matches a switch that happened before it mounted.
    sendEvent("sco", audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
    // Opens the socket on the calling thread, and the connect may block it; the button thread is
    // started after that.
    handleHeadsetSocketStream();
    listenButtons("componentDidMount");
  }

  @ReactMethod
  public void componentWillUnmount() {
    sendLog("componentWillUnmount");
    destroy();
  }

  @Override
  public void onHostResume() {
    // Re-registers a receiver that onHostPause removed; SCO broadcasts sent while paused are not
    // seen.
    if (!mBluetoothReceiverRegistered) {
      mBluetoothReceiverRegistered = true;
      reactContext.registerReceiver(mBluetoothReceiver, mIntentFilterBluetooth);
    }
  }

  @Override
  public void onHostPause() {
    if (mBluetoothReceiverRegistered) {
      mBluetoothReceiverRegistered = false;
      reactContext.unregisterReceiver(mBluetoothReceiver);
    }
  }

  @Override
  public void onHostDestroy() {
    destroy();
  }

  /**
   * Synchronized because it is called from threads that the broadcast receiver and the profile
   * listener start (the blocking connect stays off the main thread), from componentDidMount and
   * from the button thread, all of which replace the shared socket and stream.
   */
  private synchronized void handleHeadsetSocketStream() {
    // With no proxy or no connected headset, the else branch closes and clears both shared
    // resources.
    if (mBluetoothHeadset != null && mBluetoothHeadset.getConnectedDevices().size() != 0) {
      List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
      for (BluetoothDevice device : devices) {
        BluetoothSocket socket = null;
        try {
          // One socket per device in list order; the first device that yields an input stream wins
          // and ends the loop.
          socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
          if (!socket.isConnected()) {
            // Blocks until connected or failed. A failure closes only this new socket and leaves
            // the current shared one in place.
            socket.connect();
          }
          // Only a successfully connected socket replaces the current one
          mBluetoothSocket = socket;
        } catch (Exception e) {
          try {
            if (socket != null) {
              socket.close();
            }
          } catch (Exception ce) {
          }
        }

        InputStream tin = null;
        if (mBluetoothSocket != null) {
          try {
            tin = mBluetoothSocket.getInputStream();
          } catch (Exception e) {
          }
        }

        // The old stream is closed only when a replacement is ready, so the button thread always
        // has one to read.
        if (tin != null) {
          // Eski bir stream varsa kapat
          if (mInputStream != null) {
            try {
              mInputStream.close();
            } catch (Exception e) {
            }
          }

          // Stream'i memberlist'e ata
          mInputStream = tin;
          break;
        }
      }
    } else {
      // Eski bir stream varsa kapat
      try {
        if (mInputStream != null) {
          mInputStream.close();
        }

        if (mBluetoothSocket != null) {
          mBluetoothSocket.close();
        }
      } catch (Exception e) {
      }

      mInputStream = null;
      mBluetoothSocket = null;
    }
  }

  /**
   * Starts at most one button thread; the thread clears its own reference when it stops.
   */
  protected synchronized void listenButtons(String by) {
    if (mThread_ListenButtons != null) {
      sendLog("mThread_ListenButtons is not null!");
      // A thread that destroy() asked to stop keeps listening instead.
      destroyListenButtonsThread = false;
      return;
    }

    // Each read chunk is compared whole against these patterns, so it must equal one exactly.
    final byte[] pressInBytes = {'1', 0x00};
    final byte[] pressOutBytes = {'0', 0x00};
    final byte[] sosBytes = {'C', ':', 'S', 'O', 'S', '*', 0x00};
    final byte[] doublePressBytesA = {'1', 0x00, '0', 0x00};
    final byte[] doublePressBytesB = {'1', 0x00, '0', 0x00, '1', 0x00, '0', 0x00};
    final byte[] doublePressBytesC = {'0', 0x00, '1', 0x00};
    final byte[] doublePressBytesD = {'0', 0x00, '1', 0x00, '0', 0x00, '1', 0x00};

    // Caller tag plus start time, which tells log lines of successive button threads apart.
    final String byKey = by+":"+System.currentTimeMillis();

    mThread_ListenButtons = new Thread(new Runnable() {
      private final int statePressed = 1;
      private final int stateReleased = 2;
      private final int stateSos = 3;
      private final int stateUnknown = 4;

      private final int timeoutShort = 1000;
      private final int timeoutLong = 2000;

      // Only statePressed changes how the next press pattern is handled; released, SOS and unknown
      // all lead the next press to PRESS_IN.
      private int pressState = stateReleased;
      private long lastPressTime = 0;

      public void run() {
        // Reallocated before each read, so no bytes from an earlier chunk remain in it.
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int  bytes = 0; // bytes returned from read()

        while (true) {
          // The thread clears the stop flag and its own reference. A later listenButtons call can
          // start a new thread only after this has run; one that comes before cancels the stop.
          if (destroyListenButtonsThread){
            destroyListenButtonsThread = false;
            mThread_ListenButtons = null;
            break;
          }

          try {
            // Without a headset proxy the thread polls every 2000 ms.
            if (mBluetoothHeadset == null) {
              sendLog("Thread("+byKey+"):mBluetoothHeadset = null");
              Thread.sleep(timeoutLong);
              continue;
            }

            if (mBluetoothSocket == null) {
              sendLog("Thread("+byKey+"):mBluetoothSocket = null");
            } else {
              if (mInputStream == null) {
                sendLog("Thread("+byKey+"):mInputStream = null");
              } else {
                // Read from the InputStream
                buffer = new byte[1024];
                // Blocks until the headset sends data; a single read may carry several button
                // messages, which then match one of the combined patterns.
                bytes = mInputStream.read(buffer, 0, buffer.length);

                // A return below 1 drops the stream reference. The thread then polls every second
                // until a rebuild supplies a new stream.
                if (bytes < 1) {
                  sendLog("Thread("+byKey+"):mInputStream.read: " + bytes);
                  mInputStream = null;
                } else {
                  byte[] rData = new byte[bytes];
                  for (int i = 0; i < bytes; i++) {
                    rData[i] = buffer[i];
                  }

                  if (java.util.Arrays.equals(pressInBytes, rData)) {
                    // A press while already pressed is a release unless it comes within 500 ms of
                    // the last chunk. Press at 0 ms gives PRESS_IN; a press at 300 ms is blocked;
                    // a press at 1000 ms gives PRESS_OUT.
                    if (pressState == statePressed) {
                      if (System.currentTimeMillis() - lastPressTime <= 500) {
                        // ON butonundan arka arkaya iki gelirse eğer sadece baştakini geçir.
                        // Peşindeki atlanacak.
                        // İkinci tuşu 500 ms içinde algılamazsa normale döner.
                        sendLog("Thread("+byKey+"):DOUBLE PRESS_ON ENGELLENDİ.");
                      } else {
                        pressState = stateReleased;
                        sendButtonPress("Thread("+byKey+"):SOCK","PRESS_OUT");
                      }
                    } else {
                      pressState = statePressed;
                      sendButtonPress("Thread("+byKey+"):SOCK","PRESS_IN");
                    }
                  } else if (java.util.Arrays.equals(pressOutBytes, rData)) {
                    pressState = stateReleased;
                    sendButtonPress("Thread("+byKey+"):SOCK","PRESS_OUT");
                  } else if (java.util.Arrays.equals(doublePressBytesA, rData) ||
                          java.util.Arrays.equals(doublePressBytesB, rData) ||
                          java.util.Arrays.equals(doublePressBytesC, rData) ||
                          java.util.Arrays.equals(doublePressBytesD, rData)) {
                    // Double presses are ignored
                  } else if (java.util.Arrays.equals(sosBytes, rData)) {
                    pressState = stateSos;
                    sendButtonPress("Thread("+byKey+"):SOCK","SOS");
                  } else {
                    // Unknown data is forwarded as Base64
                    pressState = stateUnknown;
                    sendButtonPress("Thread("+byKey+"):SOCK", Base64.encodeToString(rData, Base64.NO_WRAP));
                  }

                  // Updated for every chunk, blocked ones included, so the 500 ms window is
                  // measured from the latest message.
                  lastPressTime = System.currentTimeMillis();
                  // After data, the thread reads again at once without the one-second wait.
                  continue;
                }
              }
            }

            // Reached when the socket or stream is missing or the read ended the stream.
            Thread.sleep(timeoutShort);
          } catch (IOException E) {
            logIOException(E, byKey);
            try {
              if (mInputStream != null) {
                mInputStream.close();
              }

              if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
              }
            } catch (Exception e) {
            }

            mInputStream = null;
            mBluetoothSocket = null;

            // Bir süre bekleyip socket & inputStream'i yeniden dene...
            try {
              Thread.sleep(timeoutShort);
            } catch (Exception e) {
            }

            // After an IO failure both resources are closed and nulled, then rebuilt after a 1 s
            // wait, so the next pass reads from a fresh socket if a headset is still connected.
            // A thread that destroy() is stopping leaves them closed.
            if (!destroyListenButtonsThread) {
              handleHeadsetSocketStream();
            }
          } catch (Exception e) {
            logException(e);
          }
        }
      }
    });

    mThread_ListenButtons.start();
  }

  /**
   * The type carries the thread tag, so JS can tell which listener produced each "button" event.
   */
  public void sendButtonPress(String type, String data) {
    sendLog(type+":"+data);

    WritableMap params = Arguments.createMap();
    params.putString("type", type);
    params.putString("data", data);
    sendEvent("button", params);
  }
}
