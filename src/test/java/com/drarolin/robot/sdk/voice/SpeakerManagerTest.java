/*
 * Checks SpeakerManager's speaking, stopping and waiting against an in-process speech service that
 * speaks on its own thread for 80 ms per word. Callbacks therefore arrive on that thread while the
 * test thread waits in waitForSpeakFinish and then reads events. Every test starts bound, with the
 * bind event cleared and the watcher registered.
 */
package com.drarolin.robot.sdk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;

import com.drarolin.robot.coreservice.voiceservice.VoiceServiceStandIn;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;
import com.drarolin.robot.sdk.voice.tts.TtsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeakerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VoiceServiceStandIn.Speech service = new VoiceServiceStandIn.Speech();
    private final SpeakerManager manager = new SpeakerManager();
    /**
     * Copy-on-write, because the speech thread adds events while the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final TtsListener ttsListener = new TtsListener() {
        @Override
        public void onSpeechStarted(String text) {
            events.add("started " + text);
        }

        @Override
        public void onSpeechFinished(String text) {
            events.add("finished " + text);
        }

        @Override
        public void onSpeechError(String text, String error) {
            events.add("error " + text);
        }
    };

    @Before
    public void connect() {
        VoiceServiceStandIn.install(new VoiceServiceStandIn.Recognition(), service);
        assertTrue(manager.bindService(context, RecognizerManagerTest.recording(events)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bind"), events);
        events.clear();
        assertTrue(service.watchers.containsKey(context.getPackageName()));
    }

    @Test
    public void speakStartsThenFinishes() throws Exception {
        manager.speak("hello there", ttsListener);
        // False means the wait ended because speech finished, after about 160 ms for two words,
        // and not because the 5000 ms ran out.
        assertFalse(manager.waitForSpeakFinish(5000));
        assertEquals(List.of("started hello there", "finished hello there"), events);
    }

    @Test
    public void stopSpeakEndsUtterance() throws Exception {
        manager.speak("a long sentence to be cut short", ttsListener);
        // The stop interrupts the speech thread. After the wait, the first event is the start and
        // the second is the error.
        manager.stopSpeak();
        manager.waitForSpeakFinish(5000);
        assertEquals("error a long sentence to be cut short", events.get(1));
        // A stopped utterance no longer blocks the next speak.
        manager.speak("again", ttsListener);
        assertFalse(manager.waitForSpeakFinish(5000));
    }

    @Test
    public void speakWhileSpeakingIsRejected() throws Exception {
        manager.speak("one two three", ttsListener);
        // The first utterance is still running, for about 240 ms over three words, so a second
        // speak throws.
        assertThrows(VoiceException.class, () -> manager.speak("four", ttsListener));
        // Ends the running speech thread so that it does not outlast the test.
        manager.stopSpeak();
    }

    @Test
    public void finishDuringTheSpeakCallEndsTheWait() throws Exception {
        // Replaces mISpeaker with a speaker whose finish callback arrives inside the speak call,
        // before speak returns. The wait must still see that finish and return false instead of
        // timing out.
        manager.mISpeaker = new VoiceServiceStandIn.Speech() {
            @Override
            public void speak(String text, ITtsListener listener) {
                try {
                    listener.onSpeechFinished(text);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        manager.speak("hi", ttsListener);
        assertFalse(manager.waitForSpeakFinish(1000));
    }

    @Test
    public void waitForSpeakFinishKeepsItsTimeoutAndWakesEveryWaiter() throws Exception {
        // Ten words take about 800 ms, so a 100 ms wait must give up and return true, well under
        // 500 ms.
        manager.speak("one two three four five six seven eight nine ten", ttsListener);
        long start = System.currentTimeMillis();
        assertTrue(manager.waitForSpeakFinish(100));
        assertTrue(System.currentTimeMillis() - start < 500);

        // Two threads wait at once with an argument of 0. Both must return once the utterance
        // ends, which shows that the finish wakes every waiter, not just one. They are daemon
        // threads so that a stuck waiter cannot keep the JVM alive.
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(() -> {
                try {
                    manager.waitForSpeakFinish(0);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        for (Thread waiter : waiters) {
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }
}
