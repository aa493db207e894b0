/*
 * Walks one app session through both voice managers as a Robolectric test, printing every callback
 * it receives. It registers the service binders and binds the recognizer and speaker. It then adds
 * a grammar, runs wakeup and recognition on heard utterances, streams raw audio, speaks twice and
 * tears everything down. The recognition service object is shared: the test drives it through hear
 * and feed, and the recognizer's listeners receive what it sends. The steps must keep this order,
 * because the managers reject work while unbound and the speaker rejects a second utterance while
 * one is still running.
 */
package com.drarolin.robot.sdk.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.drarolin.robot.coreservice.voiceservice.VoiceServiceStandIn;
import com.drarolin.robot.sdk.base.bind.ServiceBinder.BindStateListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.recognition.RecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupListener;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;
import com.drarolin.robot.sdk.voice.tts.TtsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, against the voice-service stand-in of stubs/: mvn -q -Pexample test
 * Inputs: -Dvoice.grammar=JSON, -Dvoice.heard="one|two", -Dvoice.say=TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {
    /**
     * Default grammar when voice.grammar is not set: a required slot of greetings, then an
     * optional slot of names. All its words are plain English, so the default recognition language
     * accepts it.
     */
    private static final String GRAMMAR = "{\"name\":\"greeting\",\"slotList\":["
            + "{\"name\":\"hello\",\"isOptional\":false,\"word\":[\"hello\",\"good morning\"]},"
            + "{\"name\":\"who\",\"isOptional\":true,\"word\":[\"robot\",\"my friend\"]}]}";
    /**
     * A grammar whose only word is in Han script. At the default language 0, addGrammarConstraint
     * throws IllegalStateException for it, and the catch below prints that.
     */
    private static final String OTHER_LANGUAGE =
            "{\"name\":\"mistake\",\"slotList\":[{\"name\":\"hello\",\"isOptional\":false,\"word\":[\"你好\"]}]}";

    /**
     * Builds a listener that only prints its events, prefixed with who so that the two managers'
     * lines can be told apart.
     */
    private static BindStateListener bindStateListener(String who) {
        return new BindStateListener() {
            @Override
            public void onBind() {
                System.out.println(who + " onBind");
            }

            @Override
            public void onUnbind(String reason) {
                System.out.println(who + " onUnbind: " + reason);
            }
        };
    }

    @Test
    public void run() throws Exception {
        VoiceServiceStandIn.Recognition recognitionService = new VoiceServiceStandIn.Recognition();
        VoiceServiceStandIn.install(recognitionService, new VoiceServiceStandIn.Speech());
        Context context = RuntimeEnvironment.getApplication();
        RecognizerManager recognizer = new RecognizerManager();
        SpeakerManager speaker = new SpeakerManager();
        recognizer.bindService(context, bindStateListener("recognizer"));
        speaker.bindService(context, bindStateListener("speaker"));
        // Binding completes through callbacks queued on the main looper. Idling the looper
        // delivers onBind before any call below needs a connected service.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("recognizer language: " + recognizer.getLanguage());
        System.out.println("speaker language: " + speaker.getLanguage());
        recognizer.beamForming(true);
        System.out.println("beam forming on");

        GrammarConstraint grammar = recognizer.createGrammarConstraint(System.getProperty("voice.grammar", GRAMMAR));
        recognizer.addGrammarConstraint(grammar);
        System.out.println("grammar added, slots: " + grammar.getSlotList().size());
        // The failure comes from addGrammarConstraint; createGrammarConstraint has already parsed
        // this JSON without complaint.
        try {
            recognizer.addGrammarConstraint(recognizer.createGrammarConstraint(OTHER_LANGUAGE));
        } catch (IllegalStateException e) {
            System.out.println("rejected: " + e.getMessage());
        }

        // Starting recognition makes the service call onStandby at once. Each later hear gives
        // onWakeupResult, onRecognitionStart and onRecognitionResult, in that order.
        recognizer.startRecognition(new WakeupListener() {
            @Override
            public void onStandby() {
                System.out.println("onStandby");
            }

            @Override
            public void onWakeupResult(WakeupResult wakeupResult) {
                System.out.println("onWakeupResult, angle " + wakeupResult.getAngle());
            }

            @Override
            public void onWakeupError(String error) {
                System.out.println("onWakeupError: " + error);
            }
        }, new RecognitionListener() {
            @Override
            public void onRecognitionStart() {
                System.out.println("onRecognitionStart");
            }

            @Override
            public boolean onRecognitionResult(RecognitionResult recognitionResult) {
                System.out.println("onRecognitionResult: " + recognitionResult.getText());
                // The answer returned here is what hear hands back to its caller; this example
                // ignores it.
                return true;
            }

            @Override
            public boolean onRecognitionError(String error) {
                System.out.println("onRecognitionError: " + error);
                return false;
            }
        });
        // The angle is raised before each call, so the two default utterances arrive at 45 and
        // then 90. The property is split on a literal pipe, which is escaped because split takes a
        // regular expression.
        int angle = 0;
        for (String utterance : System.getProperty("voice.heard", "hello robot|good morning").split("\\|")) {
            recognitionService.hear(angle += 45, utterance);
        }
        // The tests show that after this the recognizer no longer passes callbacks on to the
        // listeners, even if the service sends them.
        recognizer.stopRecognition();

        recognizer.startBeamFormingListen((rawData, length) -> System.out.println("onRawData: " + length + " bytes"));
        // 10 ms of 16-bit audio at the sample rate.
        recognitionService.feed(new byte[recognizer.SAMPLE_RATE / 100 * recognizer.BIT_RATE / 8]);
        recognizer.stopBeamFormingListen();

        TtsListener ttsListener = new TtsListener() {
            @Override
            public void onSpeechStarted(String text) {
                System.out.println("onSpeechStarted: " + text);
            }

            @Override
            public void onSpeechFinished(String text) {
                System.out.println("onSpeechFinished: " + text);
            }

            @Override
            public void onSpeechError(String text, String error) {
                System.out.println("onSpeechError: " + text + ": " + error);
            }
        };
        String text = System.getProperty("voice.say", "Nice to meet you");
        speaker.speak(text, ttsListener);
        // Prints false when the utterance ended within 10000 ms. The speech service here takes 80
        // ms per word, so the four default words end after about 320 ms.
        System.out.println("waitForSpeakFinish timed out: " + speaker.waitForSpeakFinish(10000));
        // This speak is allowed only because the wait above let the first utterance end; a speak
        // during speech throws VoiceException. The stop then cuts it short, which is reported
        // through onSpeechError.
        speaker.speak(text, ttsListener);
        speaker.stopSpeak();

        // Teardown runs in reverse order: the grammar leaves the service, disconnectService is
        // sent while still bound, and only then are both managers unbound.
        recognizer.removeGrammarConstraint(grammar);
        System.out.println("grammar removed");
        recognizer.disconnectService();
        System.out.println("disconnectService sent");
        recognizer.unbindService();
        speaker.unbindService();
        System.out.println("unbound: " + !recognizer.isBind() + ", " + !speaker.isBind());
    }
}
