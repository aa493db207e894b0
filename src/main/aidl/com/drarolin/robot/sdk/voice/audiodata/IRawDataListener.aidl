package com.drarolin.robot.sdk.voice.audiodata;

interface IRawDataListener {
    void onRawData(in byte[] rawData, int length);
}
