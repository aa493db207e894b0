/*
 * Carries the angle of a heard wakeup across a binder as a Parcelable. The int angle is the only
 * value written and the only one read back, so the two sides stay in step.
 */
package com.drarolin.robot.sdk.voice.recognition;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A wakeup the service heard: the direction it came from, as an angle.
 */
public class WakeupResult implements Parcelable {
    private final int angle;

    public WakeupResult(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(angle);
    }

    public static final Creator<WakeupResult> CREATOR = new Creator<WakeupResult>() {
        @Override
        public WakeupResult createFromParcel(Parcel in) {
            return new WakeupResult(in.readInt());
        }

        @Override
        public WakeupResult[] newArray(int size) {
            return new WakeupResult[size];
        }
    };
}
