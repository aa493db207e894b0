/*
 * Holds one side's release channel, name, numeric code and the lowest code it accepts from the
 * other side, and crosses binders as a Parcelable. check compares two such records in both
 * directions. When either side is too old, it throws VersionMismatchException with a message built
 * from both toString texts.
 */
package com.drarolin.robot.sdk.base.version;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A side's version: its code, and the lowest code of the other side that it still works with.
 */
public class Version implements Parcelable {
    private final String channel;
    private final String name;
    private final int code;
    private final int min;

    public Version(String channel, String name, int code, int min) {
        this.channel = channel;
        this.name = name;
        this.code = code;
        this.min = min;
    }

    /**
     * The two sides are compatible when each one's code is at least the other one's min.
     */
    public void check(String what, Version other) throws VersionMismatchException {
        // Example: this side at 500016 with min 500000, against another at 400000 with min 400000,
        // fails because 400000 < 500000.
        if (code < other.min || other.code < min) {
            throw new VersionMismatchException(what + " " + this + " is not compatible with " + other);
        }
    }

    @Override
    public String toString() {
        return channel + " " + name + " (code " + code + ", min " + min + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order in which CREATOR reads the fields back.
        dest.writeString(channel);
        dest.writeString(name);
        dest.writeInt(code);
        dest.writeInt(min);
    }

    public static final Creator<Version> CREATOR = new Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order:
            // channel, name, code, min.
            return new Version(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
