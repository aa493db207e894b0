/*
 * Receives the start, the finish, or an error with its reason for each spoken text; every call
 * names that text.
 */
package com.drarolin.robot.sdk.voice.tts;

public interface TtsListener {
    void onSpeechStarted(String text);

    void onSpeechFinished(String text);

    void onSpeechError(String text, String error);
}
