/*
 * One grammar slot: a name, an optional flag and a word list that only grows through
 * addWordsArray. It is parcelled in the order name, flag, words. getWordList hands out the live
 * list.
 */
package com.drarolin.robot.sdk.voice.grammar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One place in a grammar: the words that may stand there, and whether it may be left out.
 */
public class Slot implements Parcelable {
    private final String name;
    /**
     * Not final, because both callers and CREATOR set the flag after construction.
     */
    private boolean isOptional;
    private final List<String> wordList = new ArrayList<>();

    public Slot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOptional(boolean optional) {
        isOptional = optional;
    }

    public void addWordsArray(String[] words) {
        wordList.addAll(Arrays.asList(words));
    }

    public List<String> getWordList() {
        return wordList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The flag travels as an int, 1 for true and 0 for false; the reader treats any non-zero
        // value as true.
        dest.writeInt(isOptional ? 1 : 0);
        dest.writeStringList(wordList);
    }

    public static final Creator<Slot> CREATOR = new Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel in) {
            Slot slot = new Slot(in.readString());
            slot.setOptional(in.readInt() != 0);
            // readStringList appends to the existing list, which is still empty here, so the slot
            // ends up holding exactly the parcelled words.
            in.readStringList(slot.wordList);
            return slot;
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
}
