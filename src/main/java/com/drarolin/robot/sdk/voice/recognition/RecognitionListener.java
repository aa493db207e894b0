/*
 * Receives a recognition run's start, each result and any error; the answer to a result is
 * returned to the service.
 */
package com.drarolin.robot.sdk.voice.recognition;

public interface RecognitionListener {
    void onRecognitionStart();

    /**
     * @return the answer passed back to the service
     */
    boolean onRecognitionResult(RecognitionResult recognitionResult);

    boolean onRecognitionError(String error);
}
