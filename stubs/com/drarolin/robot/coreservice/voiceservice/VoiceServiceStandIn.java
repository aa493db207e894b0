/*
 * Stand-in for the robot's voice service, which runs on the robot and is not rebuilt here. Its two
 * components' binders are handed to bindService by Robolectric. Test class path only.
 */
package com.drarolin.robot.coreservice.voiceservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.IRecognizer;
import com.drarolin.robot.sdk.voice.ISpeaker;
import com.drarolin.robot.sdk.voice.audiodata.IRawDataListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.recognition.IRecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.IWakeupListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class VoiceServiceStandIn {
    private static final String PACKAGE = "com.drarolin.robot.coreservice.voiceservice";
    static final long MILLIS_PER_WORD = 80;

    private VoiceServiceStandIn() {
    }

    /** Makes bindService to either component connect to the given binders, as on the robot. */
    public static void install(Recognition recognition, Speech speech) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        serve(application, PACKAGE + ".RecognitionService", recognition);
        serve(application, PACKAGE + ".TextToSpeechService", speech);
    }

    private static void serve(ShadowApplication application, String className, IBinder binder) {
        Intent intent = new Intent().setClassName(PACKAGE, className);
        application.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    public static class Recognition extends IRecognizer.Stub {
        public Version version = new Version("STABLE", "0.5.16", 500016, 500000);
        public final Map<String, IBinder> watchers = new ConcurrentHashMap<>();
        public int language;
        public boolean beamForming;
        public boolean recognizing;
        public boolean listening;
        public boolean disconnected;
        public final List<GrammarConstraint> grammars = new ArrayList<>();
        private IWakeupListener wakeupListener;
        private IRecognitionListener recognitionListener;
        private IRawDataListener rawDataListener;

        /** The robot hears text from the given direction; returns the app's answer to the result. */
        public boolean hear(int angle, String text) throws RemoteException {
            wakeupListener.onWakeupResult(new WakeupResult(angle));
            recognitionListener.onRecognitionStart();
            return recognitionListener.onRecognitionResult(new RecognitionResult(text));
        }

        /** The microphones pick up raw audio. */
        public void feed(byte[] audio) throws RemoteException {
            rawDataListener.onRawData(audio, audio.length);
        }

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public void registerWatcher(IBinder watcher, String packageName) {
            watchers.put(packageName, watcher);
        }

        @Override
        public void unregisterWatcher(String packageName) {
            watchers.remove(packageName);
        }

        @Override
        public int getLanguage() {
            return language;
        }

        @Override
        public void beamForming(boolean isOpen) {
            beamForming = isOpen;
        }

        @Override
        public void addGrammarConstraint(GrammarConstraint grammarConstraint) {
            grammars.add(grammarConstraint);
        }

        @Override
        public void removeGrammarConstraint(GrammarConstraint grammarConstraint) {
            grammars.remove(grammarConstraint);
        }

        /** The listeners are kept after a stop, so a late callback can still be sent. */
        @Override
        public void startRecognition(IWakeupListener wakeup, IRecognitionListener recognition)
                throws RemoteException {
            wakeupListener = wakeup;
            recognitionListener = recognition;
            recognizing = true;
            wakeup.onStandby();
        }

        @Override
        public void stopRecognition() {
            recognizing = false;
        }

        @Override
        public void startBeamFormingListen(IRawDataListener listener) {
            rawDataListener = listener;
            listening = true;
        }

        @Override
        public void stopBeamFormingListen() {
            listening = false;
        }

        @Override
        public void disconnectService() {
            disconnected = true;
        }
    }

    public static class Speech extends ISpeaker.Stub {
        public Version version = new Version("STABLE", "0.5.16", 500016, 500000);
        public final Map<String, IBinder> watchers = new ConcurrentHashMap<>();
        public int language;
        private Thread voice;

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public void registerWatcher(IBinder watcher, String packageName) {
            watchers.put(packageName, watcher);
        }

        @Override
        public void unregisterWatcher(String packageName) {
            watchers.remove(packageName);
        }

        @Override
        public int getLanguage() {
            return language;
        }

        /** Speaks on its own thread, a moment per word; a stop ends it with onSpeechError. */
        @Override
        public synchronized void speak(String text, ITtsListener listener) {
            voice = new Thread(() -> {
                try {
                    listener.onSpeechStarted(text);
                    try {
                        Thread.sleep(MILLIS_PER_WORD * text.split("\\s+").length);
                    } catch (InterruptedException stopped) {
                        listener.onSpeechError(text, "stopped");
                        return;
                    }
                    listener.onSpeechFinished(text);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
            voice.start();
        }

        @Override
        public synchronized void stopSpeak() {
            if (voice != null) {
                voice.interrupt();
            }
        }
    }
}
