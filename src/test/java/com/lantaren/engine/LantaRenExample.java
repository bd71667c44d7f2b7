/*
 * Drives the module end to end on Robolectric. A synthetic sine is fed as the microphone, about
 * one second is recorded with every data packet kept, and those packets are played back in order
 * before the trigger and headset queries. The emitter lambda both prints and collects, so one
 * listener serves every event. Sleeps between steps give the module's own threads time to emit
 * before the next call reads their results.
 */
package com.lantaren.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The README's start: does a React Native host's part on Robolectric's application, registers the
 * module through LantaRenPackage and calls it as the JavaScript side would, printing each event and
 * promise result. Run with {@code mvn test -Dtest=LantaRenExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LantaRenExample {
  /**
   * Copy-on-write because the emitter adds packets from the module's threads while the test later
   * iterates over them.
   */
  private final List<ReadableArray> packets = new CopyOnWriteArrayList<>();

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.MODIFY_AUDIO_SETTINGS);

    // The microphone: a 440 Hz tone, one 40 ms read at a time.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private long sample;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++, sample++) {
          // 2π·440·n/16000 gives a 440 Hz sine sampled at 16 kHz; its peak of 8000 stays well
          // inside the 16-bit limit of 32767.
          data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
        }
        try {
          // Paces reads to real time: 640 shorts sleep 640 × 1000 / 16000 = 40 ms, so one second
          // of recording gives about 25 reads.
          Thread.sleep(size * 1000L / 16000);
        } catch (InterruptedException e) {
          // Restores the interrupt flag so the reading thread can still see it, while the read
          // reports a full buffer.
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });

    ReactApplicationContext reactContext = new ReactApplicationContext(app, (name, data) -> {
      System.out.println("event " + name + ": " + data);
      if (name.equals("data")) {
        packets.add((ReadableArray) data);
      }
    });
    // One promise serves every call below, so each result is only printed, in the order it
    // arrives.
    Promise promise = new Promise() {
      @Override
      public void resolve(Object value) {
        System.out.println("resolved: " + value);
      }

      @Override
      public void reject(String code) {
        System.out.println("rejected: " + code);
      }
    };

    LantaRen module = (LantaRen) new LantaRenPackage().createNativeModules(reactContext).get(0);
    module.initialize();

    module.start(promise);
    module.componentDidMount();

    module.record(promise);
    Thread.sleep(1000);
    module.stopRecording();
    // Leaves time for the last packets and the finish event before isRecordingFinished is asked.
    Thread.sleep(200);
    module.isRecordingFinished(promise);

    for (ReadableArray packet : packets) {
      module.play(packet);
    }
    Thread.sleep(500);

    module.setPTTTrigger(LantaRen.PTT_TRIGGER_VOLUME_UP);
    module.getPTTTrigger(promise);
    module.getHeadsetDevices(promise);
    module.componentWillUnmount();
  }
}
