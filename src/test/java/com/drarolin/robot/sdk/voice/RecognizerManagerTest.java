/*
 * Checks RecognizerManager against an in-process recognition service whose public fields and
 * driver methods show what reached it. Each test registers the binders, binds through connect, and
 * then compares the manager's effects with the service state or with the events list. That list
 * collects bind, unbind, wakeup and recognition callbacks in the order they arrive. JUnit builds a
 * fresh instance for each test, so every test gets its own service, manager and events.
 */
package com.drarolin.robot.sdk.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.drarolin.robot.coreservice.voiceservice.VoiceServiceStandIn;
import com.drarolin.robot.sdk.base.bind.ServiceBinder.BindStateListener;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.recognition.RecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupListener;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognizerManagerTest {
    /**
     * Template for a one-slot grammar. %s takes the quoted, comma-separated words, so "hello","hi
     * there" yields a slot whose words are hello and hi there.
     */
    static final String GRAMMAR = "{\"name\":\"g\",\"slotList\":[{\"name\":\"s\",\"isOptional\":false,\"word\":[%s]}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final VoiceServiceStandIn.Recognition service = new VoiceServiceStandIn.Recognition();
    private final RecognizerManager manager = new RecognizerManager();
    private final List<String> events = new ArrayList<>();
    private final BindStateListener bindListener = recording(events);

    /**
     * Package-visible and static so that SpeakerManagerTest records bind events the same way. An
     * unbind is recorded as "unbind " followed by the reason.
     */
    static BindStateListener recording(List<String> events) {
        return new BindStateListener() {
            @Override
            public void onBind() {
                events.add("bind");
            }

            @Override
            public void onUnbind(String reason) {
                events.add("unbind " + reason);
            }
        };
    }

    /**
     * Registers the binders before each test so that the binds below connect to this test's
     * service.
     */
    @Before
    public void install() {
        VoiceServiceStandIn.install(service, new VoiceServiceStandIn.Speech());
    }

    /**
     * bindService only starts the binding; the connection arrives through the main looper. Idling
     * the looper ensures onBind and the watcher registration have happened before the test goes
     * on.
     */
    private void connect() {
        assertTrue(manager.bindService(context, bindListener));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindRegistersWatcherAndUnbindRemovesIt() {
        connect();
        assertEquals(List.of("bind"), events);
        // The manager registers its watcher under the app's package name.
        assertTrue(service.watchers.containsKey(context.getPackageName()));
        manager.unbindService();
        assertTrue(service.watchers.isEmpty());
        assertFalse(manager.isBind());
    }

    @Test
    public void languageIsNormalisedAndBeamFormingReachesService() throws Exception {
        connect();
        // The service's 0 comes back as 0, but its 7 comes back as 1, so the manager does not pass
        // every language value through unchanged.
        assertEquals(0, manager.getLanguage());
        service.language = 7;
        assertEquals(1, manager.getLanguage());
        manager.beamForming(true);
        assertTrue(service.beamForming);
    }

    @Test
    public void grammarFromJsonIsAddedAndRemoved() throws Exception {
        connect();
        GrammarConstraint grammar = manager.createGrammarConstraint(String.format(GRAMMAR, "\"hello\",\"hi there\""));
        assertEquals(List.of("hello", "hi there"), grammar.getSlotList().get(0).getWordList());
        manager.addGrammarConstraint(grammar);
        assertEquals(List.of(grammar), service.grammars);
        manager.removeGrammarConstraint(grammar);
        assertTrue(service.grammars.isEmpty());
    }

    @Test
    public void recognitionCallbacksReachListenersUntilStopped() throws Exception {
        connect();
        manager.startRecognition(new WakeupListener() {
            @Override
            public void onStandby() {
                events.add("standby");
            }

            @Override
            public void onWakeupResult(WakeupResult wakeupResult) {
                events.add("wakeup " + wakeupResult.getAngle());
            }

            @Override
            public void onWakeupError(String error) {
            }
        }, new RecognitionListener() {
            @Override
            public void onRecognitionStart() {
                events.add("start");
            }

            @Override
            public boolean onRecognitionResult(RecognitionResult recognitionResult) {
                events.add(recognitionResult.getText());
                // Only utterances starting with hello are accepted, so hear returns true for the
                // first utterance and false for the second.
                return recognitionResult.getText().startsWith("hello");
            }

            @Override
            public boolean onRecognitionError(String error) {
                return false;
            }
        });
        assertTrue(service.hear(30, "hello robot"));
        assertFalse(service.hear(90, "bye"));
        // bind comes from connect and standby from startRecognition. Each hear then adds its
        // angle, a start and the text.
        assertEquals(List.of("bind", "standby", "wakeup 30", "start", "hello robot", "wakeup 90", "start", "bye"), events);

        manager.stopRecognition();
        assertFalse(service.recognizing);
        // The service still calls the listeners it kept, yet nothing is recorded, so the manager
        // itself drops callbacks once recognition is stopped.
        service.hear(30, "hello again");
        assertEquals(8, events.size());
    }

    @Test
    public void rawAudioReachesListener() throws Exception {
        connect();
        List<byte[]> heard = new ArrayList<>();
        manager.startBeamFormingListen((rawData, length) -> heard.add(rawData));
        // feed passes the array and its length to the manager's raw listener, which must hand the
        // same bytes on.
        service.feed(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, heard.get(0));
        manager.stopBeamFormingListen();
        assertFalse(service.listening);
    }

    @Test
    public void disconnectServiceReachesService() throws Exception {
        connect();
        manager.disconnectService();
        assertTrue(service.disconnected);
    }

    @Test
    public void versionMismatchUnbindsWithReason() {
        // Service code 400000 with min 400000 must fail the version check, so the bind must end in
        // onUnbind instead of onBind.
        service.version = new Version("STABLE", "0.4.0", 400000, 400000);
        connect();
        assertEquals(1, events.size());
        // The only event is the unbind, whose reason starts with "Version mismatch: VersionInfo".
        // No bind is reported and no watcher stays registered.
        assertTrue(events.get(0), events.get(0).startsWith("unbind Version mismatch: VersionInfo"));
        assertFalse(manager.isBind());
        assertTrue(service.watchers.isEmpty());
    }

    @Test
    public void badArgumentsAndCallsWhileNotConnectedAreRejected() {
        // A null context or listener is rejected at once; the other calls fail with VoiceException
        // because no bind was made.
        assertThrows(IllegalArgumentException.class, () -> manager.bindService(null, bindListener));
        assertThrows(IllegalArgumentException.class, () -> manager.bindService(context, null));
        assertThrows(VoiceException.class, manager::getLanguage);
        assertThrows(VoiceException.class, () -> manager.startRecognition(null, null));
        assertThrows(VoiceException.class, () -> manager.createGrammarConstraint("{\"name\":\"g\"}"));
    }

    @Test
    public void emptyOrIllegalGrammarIsNotSent() throws Exception {
        connect();
        // An empty slot list parses, but addGrammarConstraint refuses it with
        // IllegalArgumentException.
        GrammarConstraint empty = manager.createGrammarConstraint("{\"name\":\"g\",\"slotList\":[]}");
        assertThrows(IllegalArgumentException.class, () -> manager.addGrammarConstraint(empty));
        // At language 0 a Han-character slot is refused. After the service switches to 1, the same
        // grammar is accepted and an English one is refused, so only the Han grammar ever reaches
        // the service.
        GrammarConstraint chinese = manager.createGrammarConstraint(String.format(GRAMMAR, "\"你好\""));
        assertThrows(IllegalStateException.class, () -> manager.addGrammarConstraint(chinese));
        service.language = 1;
        manager.addGrammarConstraint(chinese);
        GrammarConstraint english = manager.createGrammarConstraint(String.format(GRAMMAR, "\"hello\""));
        assertThrows(IllegalStateException.class, () -> manager.addGrammarConstraint(english));
        assertEquals(List.of(chinese), service.grammars);
    }
}
