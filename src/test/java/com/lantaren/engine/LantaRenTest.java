/*
 * Checks the LantaRen module on Robolectric through the methods JavaScript would call. A synthetic
 * 440 Hz microphone feeds recording. Shadowed AudioTrack, AudioManager and BluetoothSocket classes
 * record what playback writes, how often SCO starts and on which thread the headset connects, and
 * the emitter lambda stores every event for the tests to poll. Each test gets a module built
 * through LantaRenPackage and initialized in setUp, and tearDown destroys it. Events come from the
 * module's own threads, so tests wait with await rather than asserting straight after a call, and
 * the helpers clear events first so counts start at zero.
 */
package com.lantaren.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

/**
 * These three shadows apply to every test; NoRecorder applies only where a test names it in its
 * own Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LantaRenTest.PcmTrack.class, LantaRenTest.ScoAudioManager.class, LantaRenTest.RfcommSocket.class})
public class LantaRenTest {
  /** Keeps what the player writes and its volume; Robolectric drops both. */
  @Implements(AudioTrack.class)
  public static class PcmTrack extends ShadowAudioTrack {
    /**
     * Static, so every AudioTrack and every test share one list; setUp clears it, and
     * copy-on-write lets writes arrive while the test reads.
     */
    static final List<Short> written = new CopyOnWriteArrayList<>();
    /**
     * Holds the left channel only; it is -1 until the first volume call in the process, and setUp
     * leaves it as it is, so tests read it only after making the module set it.
     */
    static volatile float volume = -1;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      for (int i = 0; i < size; i++) {
        written.add(data[offset + i]);
      }
      return size;
    }

    @Implementation
    protected void native_setVolume(float left, float right) {
      volume = left;
    }
  }

  /** Counts SCO starts, which Robolectric leaves unseen. */
  @Implements(AudioManager.class)
  public static class ScoAudioManager extends ShadowAudioManager {
    /**
     * Reset to zero in setUp, so assertions count only the current test's starts.
     */
    static int scoStarts;

    @Implementation
    protected void startBluetoothSco() {
      // No SCO link is made; tests drive the SCO state themselves through sendScoState broadcasts.
      scoStarts++;
    }
  }

  /** Notes a headset connect made on the main thread. */
  @Implements(BluetoothSocket.class)
  public static class RfcommSocket extends ShadowBluetoothSocket {
    /**
     * Reset in setUp; volatile because connect runs on whatever thread the module uses.
     */
    static volatile boolean connectedOnMainThread;

    @Implementation
    protected void connect() throws IOException {
      // The |= keeps a single main-thread connect recorded even if later connects run elsewhere.
      connectedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
      super.connect();
    }
  }

  /** A platform that refuses the recorder, as the builder does for a refused buffer size. */
  @Implements(AudioRecord.Builder.class)
  public static class NoRecorder {
    @Implementation
    protected AudioRecord build() {
      // The test that names this shadow expects record to answer this exception with a no-recorder
      // rejection.
      throw new UnsupportedOperationException("Cannot create AudioRecord");
    }
  }

  // Keeps only the latest value or rejection code, and neither field clears the other; tests reuse
  // one Result across calls, so each assert reads what the last call reported.
  static class Result implements Promise {
    Object value;
    String rejected;

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    @Override
    public void reject(String code) {
      rejected = code;
    }
  }

  // Each entry is {name, data}; copy-on-write lets the module's threads append while await streams
  // over the list.
  private final List<Object[]> events = new CopyOnWriteArrayList<>();
  // Peak of the synthetic tone: setMicGain(2) scales it to 8000, which still fits 16 bits, while
  // setMicGain(100) gives 400000, far past 32767.
  private volatile double toneAmplitude = 4000;
  private Application app;
  private ReactApplicationContext reactContext;
  private AudioManager audioManager;
  private LantaRen module;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT);
    audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // The shadows' static state outlives each test, so it is reset before the module is created.
    PcmTrack.written.clear();
    ScoAudioManager.scoStarts = 0;
    RfcommSocket.connectedOnMainThread = false;
    // The microphone: a 440 Hz tone, paced at one 40 ms read at a time.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private long sample;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++, sample++) {
          // Phase comes from a running sample counter, so the tone stays continuous across reads
          // and across the recordings of one test.
          data[offset + i] = (short) (toneAmplitude * Math.sin(2 * Math.PI * 440 * sample / 16000));
        }
        try {
          // A fixed 40 ms per read whatever the size, which paces the data events that await and
          // stopRecording depend on.
          Thread.sleep(40);
        } catch (InterruptedException e) {
          // An interrupted sleep reports zero samples read instead of a full buffer.
          return 0;
        }
        return size;
      }
    });
    reactContext = new ReactApplicationContext(app, (name, data) -> events.add(new Object[] {name, data}));
    module = (LantaRen) new LantaRenPackage().createNativeModules(reactContext).get(0);
    // Events reach the emitter only after initialize; the first test checks the log they go to
    // before it.
    module.initialize();
  }

  @After
  public void tearDown() {
    // Runs after every test, including those that already destroyed the module, so destroy is
    // expected to tolerate a second call.
    module.destroy();
  }

  private List<Object> events(String name) {
    // Returns the data of every event with that name, in arrival order, from a snapshot of the
    // copy-on-write list.
    return events.stream().filter(e -> e[0].equals(name)).map(e -> e[1]).collect(Collectors.toList());
  }

  private void await(String name, int count) throws InterruptedException {
    // Polls every 10 ms for up to 5 s; once the deadline passes the assert fails with the waiting
    // message, so a missing event fails the test rather than hanging it.
    long end = System.currentTimeMillis() + 5000;
    while (events(name).size() < count) {
      assertTrue("waiting for " + count + " " + name, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  // Clears events, then waits for at least the requested packets, stops, and waits for finish.
  // Packets arriving before stopRecording takes effect are returned too, so the list can be longer
  // than asked.
  private List<ReadableArray> record(int packets) throws InterruptedException {
    events.clear();
    module.record(new Result());
    await("data", packets);
    module.stopRecording();
    await("finish", 1);
    return events("data").stream().map(d -> (ReadableArray) d).collect(Collectors.toList());
  }

  private double meanMetering() {
    // Averages every metering event since the last clear; getAsDouble throws if none arrived.
    return events("metering").stream().mapToDouble(m -> (Double) m).average().getAsDouble();
  }

  // Waits for both isplaying events, start and stop, so every written sample is in before the
  // copy; the packets need to number eleven or more, since playback starts only past ten.
  private List<Short> playBack(List<ReadableArray> packets) throws InterruptedException {
    events.clear();
    PcmTrack.written.clear();
    for (ReadableArray packet : packets) {
      module.play(packet);
    }
    await("isplaying", 2);
    return new ArrayList<>(PcmTrack.written);
  }

  /** Mean absolute sample after the first two frames, which the decoder spends settling. */
  private static double level(List<Short> pcm) {
    // Needs more than 1280 samples, two 640-sample frames: fewer makes subList throw, and exactly
    // 1280 leaves an empty average that getAsDouble rejects.
    return pcm.subList(1280, pcm.size()).stream().mapToInt(Math::abs).average().getAsDouble();
  }

  private BluetoothDevice connectHeadset() {
    // Enables the adapter and gives it a headset proxy listing one connected device named PTT
    // headset; the module sees it once start has taken the proxy.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName("PTT headset");
    shadowOf(headset).addConnectedDevice(device);
    shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    return device;
  }

  private void sendScoState(int state, int previous) {
    app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)
        .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, previous));
    // Runs the main looper so the module's receiver has handled the broadcast before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void eventsGoToTheLogBeforeInitializeAndToJavaScriptAfter() {
    // A module built but not yet initialized is expected to log events under the LantaRen tag
    // instead of emitting them; after initialize the same call must reach the emitter.
    LantaRen fresh = (LantaRen) new LantaRenPackage().createNativeModules(reactContext).get(0);
    fresh.sendEvent("sco", true);
    assertTrue(events.isEmpty());
    assertTrue(ShadowLog.getLogsForTag("LantaRen").stream().anyMatch(l -> l.msg.equals("JsEvent(sco): true")));

    fresh.initialize();
    fresh.sendEvent("sco", true);
    assertEquals(List.of(true), events("sco"));
  }

  @Test
  public void startStartsScoRegistersTheReceiverAndTakesTheHeadsetProxy() {
    // With SCO usable off call and one headset connected, start must resolve true, start SCO once,
    // listen for SCO state changes and list that device.
    shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
    connectHeadset();
    Result started = new Result();
    module.start(started);

    assertEquals(true, started.value);
    assertEquals(1, ScoAudioManager.scoStarts);
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)));
    Result devices = new Result();
    module.getHeadsetDevices(devices);
    assertEquals("[{name=PTT headset, address=00:11:22:33:44:55}]", devices.value.toString());
  }

  @Test
  public void recordEmits80BytePacketsMeteringAndFinish() throws InterruptedException {
    // Before any recording isRecordingFinished resolves true; it must turn false while packets
    // flow and true again after finish, and each packet must hold 80 entries.
    Result finished = new Result();
    module.isRecordingFinished(finished);
    assertEquals(true, finished.value);

    Result started = new Result();
    module.record(started);
    assertEquals(true, started.value);
    await("data", 3);
    module.isRecordingFinished(finished);
    assertEquals(false, finished.value);
    module.stopRecording();
    await("finish", 1);

    module.isRecordingFinished(finished);
    assertEquals(true, finished.value);
    for (Object packet : events("data")) {
      assertEquals(80, ((ReadableArray) packet).size());
    }
    assertFalse(events("metering").isEmpty());

    // Unmounting while recording ends the recording too.
    module.record(started);
    // Waiting for one more packet proves that the second recording is running before the unmount.
    await("data", events("data").size() + 1);
    module.componentWillUnmount();
    await("finish", 2);
  }

  @Test
  @Config(shadows = NoRecorder.class)
  public void recordRejectsWhenNoRecorderCanBeBuilt() {
    // NoRecorder makes AudioRecord.Builder.build throw, and record must reject with no-recorder
    // rather than resolve.
    Result started = new Result();
    module.record(started);
    assertEquals("no-recorder", started.rejected);
  }

  @Test
  public void playStartsPastTenPacketsAndGivesTheToneBack() throws InterruptedException {
    // Records eleven packets; the first ten plus an empty array must not start playback.
    List<ReadableArray> packets = record(11);
    events.clear();
    for (ReadableArray packet : packets.subList(0, 10)) {
      module.play(packet);
    }
    // An empty array adds no samples and must not count toward the start: the samples written end
    // at exactly 11 × 640 = 7040.
    module.play(new WritableArray());
    assertTrue(events("isplaying").isEmpty());

    module.play(packets.get(10));
    await("isplaying", 2);
    // Both a 1 and a 0 must appear; the set comparison accepts them in either order.
    assertEquals(Set.of(1, 0), Set.copyOf(events("isplaying")));
    assertEquals(11 * 640, PcmTrack.written.size());
    int rises = 0;
    // Counts upward zero crossings after the two settling frames: 7040 − 1281 = 5759 samples at 16
    // kHz hold about 5759 × 440 / 16000 ≈ 158 rises, and 158 × 16000 / 5759 ≈ 439 Hz.
    for (int i = 1281; i < PcmTrack.written.size(); i++) {
      if (PcmTrack.written.get(i - 1) < 0 && PcmTrack.written.get(i) >= 0) {
        rises++;
      }
    }
    assertEquals(440, rises * 16000.0 / (PcmTrack.written.size() - 1281), 15);
  }

  @Test
  public void micGainAndDecoderGainChangeTheLevel() throws InterruptedException {
    // Twelve packets at the tone's own level, enough for playBack to start past ten.
    List<ReadableArray> plain = record(12);
    double plainMetering = meanMetering();
    module.setMicGain(2);
    List<ReadableArray> doubled = record(12);
    // Doubling the samples is expected to raise mean metering by a factor near √2, so the square
    // of the ratio is compared with 2 within 0.1.
    assertEquals(2, Math.pow(meanMetering() / plainMetering, 2), 0.1);

    // The doubled recording and the decoder gain set below must each about double the decoded
    // level, within 0.3.
    double plainLevel = level(playBack(plain));
    assertEquals(2, level(playBack(doubled)) / plainLevel, 0.3);
    module.setGain(1541); // +6 dB in Opus's Q8 units
    assertEquals(2, level(playBack(plain)) / plainLevel, 0.3);

    // Samples are held within 16 bits: a clipped tone meters near full scale, a wrapped one near half.
    module.setMicGain(100);
    // 4000 × 100 = 400000, over twelve times 32767, so most samples hit the 16-bit limit and
    // metering must exceed 170.
    record(3);
    assertTrue(meanMetering() > 170);
  }

  @Test
  public void muteAndUnmuteSetThePlayerVolume() throws InterruptedException {
    module.mutePlayer(); // before the first play: what is played next stays muted
    // playBack must still write samples, since muting changes the volume and not whether the track
    // plays.
    assertFalse(playBack(record(11)).isEmpty());
    assertEquals(0, PcmTrack.volume, 0);
    module.unmutePlayer();
    assertEquals(1, PcmTrack.volume, 0);
    module.mutePlayer();
    assertEquals(0, PcmTrack.volume, 0);
    module.unmutePlayer();
    assertEquals(1, PcmTrack.volume, 0);
    // After destroy, unmutePlayer must still return without throwing.
    module.destroy();
    module.unmutePlayer();
  }

  @Test
  public void speakerphoneTurnsOnAndOff() {
    module.setSpeakerphoneOn();
    assertTrue(audioManager.isSpeakerphoneOn());
    module.setSpeakerphoneOff();
    assertFalse(audioManager.isSpeakerphoneOn());
  }

  @Test
  public void pttTriggerKeepsTheThreeTriggersAndFallsBackToNone() {
    Result trigger = new Result();
    // Each known trigger name must read back unchanged.
    for (String known : new String[] {LantaRen.PTT_TRIGGER_VOLUME_UP, LantaRen.PTT_TRIGGER_VOLUME_DOWN,
        LantaRen.PTT_TRIGGER_VOLUME_BOTH}) {
      module.setPTTTrigger(known);
      module.getPTTTrigger(trigger);
      assertEquals(known, trigger.value);
    }
    // An unknown name must reset the trigger to PTT_TRIGGER_NONE rather than keep the previous
    // VOLUME_BOTH.
    module.setPTTTrigger("PTT_TRIGGER_POWER");
    module.getPTTTrigger(trigger);
    assertEquals(LantaRen.PTT_TRIGGER_NONE, trigger.value);
  }

  @Test
  public void headsetDevicesRejectWithoutProxyOrDevices() {
    Result noProxy = new Result();
    // Before start there is no headset proxy, so the call rejects with no-device.
    module.getHeadsetDevices(noProxy);
    assertEquals("no-device", noProxy.rejected);

    // A proxy with no connected devices must reject the same way and resolve nothing.
    shadowOf(BluetoothAdapter.getDefaultAdapter())
        .setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
    module.start(new Result());
    Result noDevice = new Result();
    module.getHeadsetDevices(noDevice);
    assertEquals("no-device", noDevice.rejected);
    assertNull(noDevice.value);
  }

  @Test
  public void routeFollowsHeadsetAndScoChanges() throws InterruptedException {
    connectHeadset();
    module.start(new Result());
    // Both broadcasts report the same connected state; only the second, after SCO becomes
    // available off call, may start SCO.
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("SCO only where available off call", 0, ScoAudioManager.scoStarts);
    shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ScoAudioManager.scoStarts);

    module.record(new Result());
    await("data", 1);
    sendScoState(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    await("finish", 1); // the rebuilt recorder ends the recording
    // With SCO connected the module must be in communication mode with SCO on.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    assertTrue(audioManager.isBluetoothScoOn());
    assertFalse("no speakerphone in communication mode", audioManager.isSpeakerphoneOn());
    // A connected state whose previous state was also connected must not emit a second sco event.
    sendScoState(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals(List.of(true), events("sco"));

    // These outputs remain when SCO disconnects; the module must then return to normal mode, turn
    // SCO off and the speaker on, emit sco false and start SCO once more.
    List<AudioDeviceInfo> remaining = List.of(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build());
    shadowOf(audioManager).setOutputDevices(remaining);
    sendScoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    assertFalse(audioManager.isBluetoothScoOn());
    assertTrue(audioManager.isSpeakerphoneOn());
    assertEquals(List.of(true, false), events("sco"));
    assertEquals(2, ScoAudioManager.scoStarts);
    assertFalse("headset connects stay off the main thread", RfcommSocket.connectedOnMainThread);
  }

  private OutputStream buttonFeeder() throws Exception {
    connectHeadset();
    module.start(new Result());
    // Reads the private mBluetoothSocket field by reflection, polling up to 5 s because start
    // connects off the main thread; componentDidMount runs only once the socket is set, and the
    // stream returned feeds the bytes the module reads from it.
    Field socket = LantaRen.class.getDeclaredField("mBluetoothSocket");
    socket.setAccessible(true);
    for (long end = System.currentTimeMillis() + 5000; socket.get(module) == null; Thread.sleep(10)) {
      assertTrue("waiting for the headset socket", System.currentTimeMillis() < end);
    }
    module.componentDidMount();
    return shadowOf((BluetoothSocket) socket.get(module)).getInputStreamFeeder();
  }

  private List<String> press(OutputStream feeder, byte[] message, int buttonEvents) throws Exception {
    // Writes one raw message and waits for the running total of button events to reach
    // buttonEvents, then sleeps 100 ms so an unwanted extra event would show. Each event's text is
    // cut from after data= to before the closing brace, so data must be the map's last key.
    feeder.write(message);
    feeder.flush();
    await("button", buttonEvents);
    Thread.sleep(100);
    return events("button").stream().map(Object::toString)
        .map(b -> b.substring(b.indexOf("data=") + 5, b.length() - 1)).collect(Collectors.toList());
  }

  @Test
  public void headsetButtonsBecomeButtonEvents() throws Exception {
    module.destroy(); // with no listener yet
    module.componentDidMount();
    Thread.sleep(100); // its listener now waits 2 s for a headset
    module.destroy(); // and remounted below before this listener has ended
    OutputStream feeder = buttonFeeder();
    // Messages end in a zero byte, and the count is a running total, so a dropped or ignored press
    // leaves it unchanged: PRESS_IN, the repeat dropped, PRESS_OUT, the two-message write ignored,
    // SOS, the unknown X message forwarded, PRESS_IN, then PRESS_OUT.
    press(feeder, new byte[] {'1', 0}, 1);
    press(feeder, new byte[] {'1', 0}, 1); // within 500 ms: dropped
    press(feeder, new byte[] {'0', 0}, 2);
    press(feeder, new byte[] {'1', 0, '0', 0}, 2); // double press: ignored
    press(feeder, new byte[] {'C', ':', 'S', 'O', 'S', '*', 0}, 3);
    press(feeder, new byte[] {'X', 0}, 4);
    press(feeder, new byte[] {'1', 0}, 5);
    Thread.sleep(600);
    List<String> data = press(feeder, new byte[] {'1', 0}, 6); // after 500 ms: a release
    assertEquals(List.of("PRESS_IN", "PRESS_OUT", "SOS", "WAA=", "PRESS_IN", "PRESS_OUT"), data);
    feeder.close();
  }

  @Test
  public void hostPauseResumeAndDestroy() throws Exception {
    OutputStream feeder = buttonFeeder();
    Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // Pausing the host must unregister the SCO receiver and resuming must register it again; the
    // context passes these calls to every listener the module added.
    reactContext.onHostPause();
    assertFalse(shadowOf(app).hasReceiverForIntent(sco));
    reactContext.onHostResume();
    assertTrue(shadowOf(app).hasReceiverForIntent(sco));

    reactContext.onHostDestroy();
    assertThrows("the button stream is closed", IOException.class, () -> feeder.write(new byte[] {'1', 0}));
  }
}
