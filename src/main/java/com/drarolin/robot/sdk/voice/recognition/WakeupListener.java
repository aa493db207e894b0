package com.drarolin.robot.sdk.voice.recognition;

/**
 * Told when wakeup listening starts, when a wakeup arrives with its angle, or when wakeup fails.
 */
public interface WakeupListener {
    void onStandby();

    void onWakeupResult(WakeupResult wakeupResult);

    void onWakeupError(String error);
}
