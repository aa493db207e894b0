/*
 * Bundles a grammar name with its ordered slots so that it can pass to the service in a Parcel.
 * The slots are written as a typed list and rebuilt through Slot.CREATOR, so Slot's own parcel
 * format decides those bytes. The list is stored and returned as given, not copied, so a caller's
 * later changes show through.
 */
package com.drarolin.robot.sdk.voice.grammar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A named grammar: the slots that an utterance fills, in order.
 */
public class GrammarConstraint implements Parcelable {
    private final String name;
    private final List<Slot> slotList;

    public GrammarConstraint(String name, List<Slot> slotList) {
        this.name = name;
        this.slotList = slotList;
    }

    public List<Slot> getSlotList() {
        return slotList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(slotList);
    }

    public static final Creator<GrammarConstraint> CREATOR = new Creator<GrammarConstraint>() {
        @Override
        public GrammarConstraint createFromParcel(Parcel in) {
            return new GrammarConstraint(in.readString(), in.createTypedArrayList(Slot.CREATOR));
        }

        @Override
        public GrammarConstraint[] newArray(int size) {
            return new GrammarConstraint[size];
        }
    };
}
