package com.drarolin.robot.sdk.voice;

import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;

interface ISpeaker {
    Version getVersion();
    void registerWatcher(IBinder watcher, String packageName);
    void unregisterWatcher(String packageName);
    int getLanguage();
    void speak(String text, ITtsListener ttsListener);
    void stopSpeak();
}
