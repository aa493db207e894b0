/*
 * Receives each chunk of raw audio as a byte array together with its length.
 */
package com.drarolin.robot.sdk.voice.audiodata;

public interface RawDataListener {
    void onRawData(byte[] rawData, int length);
}
