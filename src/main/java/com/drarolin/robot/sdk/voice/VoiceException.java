/*
 * A checked exception from the managers, thrown for calls made before binding and for speaking
 * while already speaking.
 */
package com.drarolin.robot.sdk.voice;

public class VoiceException extends Exception {
    public VoiceException(String message) {
        super(message);
    }

    public VoiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
