/*
 * Tests the rules beneath the managers without binding any service: Version.check in both
 * directions, CheckUtil's language patterns and the Parcel round trip of a grammar. It runs under
 * Robolectric because Parcel needs the Android runtime.
 */
package com.drarolin.robot.sdk.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.base.version.VersionMismatchException;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Every slot made here is named s, which the parcel test later checks.
     */
    private static Slot slot(String... words) {
        Slot slot = new Slot("s");
        slot.addWordsArray(words);
        return slot;
    }

    @Test
    public void versionsMatchOnlyWhenEachCodeReachesTheOthersMin() throws Exception {
        // This side has code 500016 and min 500000. Against 600000 with min 500010 both conditions
        // hold, since 500016 ≥ 500010 and 600000 ≥ 500000.
        Version sdk = new Version("STABLE", "0.5.16", 500016, 500000);
        sdk.check("VersionInfo", new Version("STABLE", "0.6.0", 600000, 500010));
        // 400000 is below this side's min of 500000. The message must name both the checked item
        // and the other side's version name.
        VersionMismatchException serviceTooOld = assertThrows(VersionMismatchException.class,
                () -> sdk.check("VersionInfo", new Version("STABLE", "0.4.0", 400000, 400000)));
        assertTrue(serviceTooOld.getMessage(), serviceTooOld.getMessage().contains("VersionInfo"));
        assertTrue(serviceTooOld.getMessage(), serviceTooOld.getMessage().contains("0.4.0"));
        // Here the other side's min of 600000 exceeds this side's code of 500016, so the check
        // fails from the other direction.
        assertThrows(VersionMismatchException.class,
                () -> sdk.check("VersionInfo", new Version("STABLE", "0.7.0", 700000, 600000)));
    }

    @Test
    public void slotWordsMustSuitTheLanguage() {
        // The apostrophe and space let "it's me" through; the digit in hello2 and any Han
        // character fail the English pattern.
        assertTrue(CheckUtil.isEnSlot(slot("hello", "good morning", "it's me")));
        assertFalse(CheckUtil.isEnSlot(slot("hello", "hello2")));
        assertFalse(CheckUtil.isEnSlot(slot("你好")));
        assertTrue(CheckUtil.isCnSlot(slot("你好", "早上好")));
        assertFalse(CheckUtil.isCnSlot(slot("你好", "hello")));
        // A space between Han characters breaks the Han pattern, and a slot with no words fits no
        // language.
        assertFalse(CheckUtil.isCnSlot(slot("你 好")));
        assertFalse(CheckUtil.isEnSlot(slot()));
        assertFalse(CheckUtil.isCnSlot(slot()));
    }

    @Test
    public void grammarConstraintSurvivesParcel() {
        Slot optional = slot("robot", "friend");
        optional.setOptional(true);
        GrammarConstraint grammar = new GrammarConstraint("greeting", List.of(slot("hello"), optional));
        Parcel parcel = Parcel.obtain();
        grammar.writeToParcel(parcel, 0);
        // The bytes are taken before reading so that the copy can later be compared byte for byte.
        byte[] written = parcel.marshall();
        // Writing leaves the position at the end, so it must go back to 0 before CREATOR can read.
        parcel.setDataPosition(0);
        GrammarConstraint copy = GrammarConstraint.CREATOR.createFromParcel(parcel);

        assertEquals(2, copy.getSlotList().size());
        assertEquals("s", copy.getSlotList().get(1).getName());
        assertEquals(List.of("robot", "friend"), copy.getSlotList().get(1).getWordList());
        // The optional flag has no getter. Writing the copy again and comparing the bytes is what
        // proves that the flag and every other field survived.
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        assertArrayEquals(written, again.marshall());
    }
}
