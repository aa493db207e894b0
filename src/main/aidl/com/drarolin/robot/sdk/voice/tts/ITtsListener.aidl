package com.drarolin.robot.sdk.voice.tts;

interface ITtsListener {
    void onSpeechStarted(String text);
    void onSpeechFinished(String text);
    void onSpeechError(String text, String error);
}
