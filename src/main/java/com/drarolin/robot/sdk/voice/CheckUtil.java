/*
 * Matches every word of a slot against one whole-string pattern, either English letters or Han
 * characters, to decide whether the slot fits that language. A slot with no words fits neither
 * language.
 */
package com.drarolin.robot.sdk.voice;

import com.drarolin.robot.sdk.voice.grammar.Slot;

import java.util.List;

/**
 * Checks that a grammar slot's words suit the recognition language.
 */
final class CheckUtil {
    /**
     * Letters, apostrophes and spaces, so "it's me" matches but "hello2" does not.
     */
    private static final String EN_WORD = "[A-Za-z' ]+";
    /**
     * Han characters only, with no spaces or Latin letters mixed in.
     */
    private static final String CN_WORD = "\\p{IsHan}+";

    private CheckUtil() {
    }

    static boolean isEnSlot(Slot slot) {
        return isSlotOf(slot, EN_WORD);
    }

    static boolean isCnSlot(Slot slot) {
        return isSlotOf(slot, CN_WORD);
    }

    private static boolean isSlotOf(Slot slot, String wordPattern) {
        List<String> words = slot.getWordList();
        if (words.isEmpty()) {
            return false;
        }
        for (String word : words) {
            if (!word.matches(wordPattern)) {
                return false;
            }
        }
        return true;
    }
}
