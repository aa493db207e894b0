/*
 * Wraps one recognised text so that it can cross a binder as a Parcelable. The text is the only
 * field, written and read back as a single string.
 */
package com.drarolin.robot.sdk.voice.recognition;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the service recognised, as text.
 */
public class RecognitionResult implements Parcelable {
    private final String text;

    public RecognitionResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<RecognitionResult> CREATOR = new Creator<RecognitionResult>() {
        @Override
        public RecognitionResult createFromParcel(Parcel in) {
            // A null text written with writeString reads back as null.
            return new RecognitionResult(in.readString());
        }

        @Override
        public RecognitionResult[] newArray(int size) {
            return new RecognitionResult[size];
        }
    };
}
