/*
 * Pins down, with plain JUnit and no Android runtime, the rules the plugin's support code applies
 * to dates, ids, image scaling and delete requests, feeding edge values and checking the exact
 * text, number or exception.
 */
package com.daltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PhotoOrganizerSupportTest {
    @Test
    public void createdAtPrefersTakenThenAdded() {
        // Taken is in milliseconds and added in seconds. A zero taken falls back to added, so
        // 1_700_000_000 s gives the same instant ending in .000, and a negative added gives the
        // epoch.
        assertEquals("2023-11-14T22:13:20.123Z", PhotoOrganizerSupport.createdAt(1_700_000_000_123L, 5L));
        assertEquals("2023-11-14T22:13:20.000Z", PhotoOrganizerSupport.createdAt(0L, 1_700_000_000L));
        assertEquals("1970-01-01T00:00:00.000Z", PhotoOrganizerSupport.createdAt(0L, -5L));
    }

    @Test
    public void parseIdTakesPlainDigitsOnly() {
        assertEquals(42L, PhotoOrganizerSupport.parseId("42"));
        // Rejected in turn: missing, empty, signed, a trailing letter, and one past
        // Long.MAX_VALUE.
        for (String bad : new String[] {null, "", "+1", "-1", "1a", "9223372036854775808"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> PhotoOrganizerSupport.parseId(bad));
        }
    }

    @Test
    public void sampleSizeDoublesUntilWithinTarget() {
        assertEquals(1, PhotoOrganizerSupport.sampleSize(1600, 900, 1600));
        // 4000 over 2 is 2000, still above 1000; 4000 over 4 is 1000, within the target, so the
        // result is 4.
        assertEquals(4, PhotoOrganizerSupport.sampleSize(4000, 3000, 1000));
        assertThrows(IllegalArgumentException.class, () -> PhotoOrganizerSupport.sampleSize(0, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> PhotoOrganizerSupport.sampleSize(10, 10, 0));
    }

    @Test
    public void normalizeDeleteIdsMergesAndChecks() {
        assertEquals(Arrays.asList("1", "2"), PhotoOrganizerSupport.normalizeDeleteIds(Arrays.asList(" 1 ", "", "1", "2")));
        assertThrows(IllegalArgumentException.class, () -> PhotoOrganizerSupport.normalizeDeleteIds(Arrays.asList("007")));
        assertThrows(IllegalArgumentException.class, () -> PhotoOrganizerSupport.normalizeDeleteIds(Arrays.asList(7)));
        List<String> ids = new ArrayList<>();
        for (int id = 1; id <= 600; id += 1) {
            // The values cycle 2 to 500, then 1, then 2 to 101 again: 600 entries but 500
            // distinct, so the cap counts ids after duplicates merge.
            ids.add(Integer.toString(id % 500 + 1));
        }
        assertEquals(500, PhotoOrganizerSupport.normalizeDeleteIds(ids).size());
        ids.add("501");
        assertThrows(PhotoOrganizerSupport.BatchTooLargeException.class, () -> PhotoOrganizerSupport.normalizeDeleteIds(ids));
    }

    @Test
    public void deletionConsentErrorTellsLaunchFailureFromCancel() {
        // With a false first argument, the second argument chooses DELETE_FAILED over CANCELLED.
        assertNull(PhotoOrganizerSupport.deletionConsentError(true, false));
        assertEquals("CANCELLED", PhotoOrganizerSupport.deletionConsentError(false, false));
        assertEquals("DELETE_FAILED", PhotoOrganizerSupport.deletionConsentError(false, true));
    }
}
