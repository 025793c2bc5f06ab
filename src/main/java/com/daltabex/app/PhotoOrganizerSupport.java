/*
 * Validates and deduplicates photo ids for a delete request, maps a deletion consent outcome to an
 * error code, formats a photo time as a UTC ISO-8601 string, and picks a power-of-two downsampling
 * factor for an image. Delete ids are trimmed, digit-checked and range-checked through parseId,
 * then held to their canonical form before the batch limit applies.
 */
package com.daltabex.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class PhotoOrganizerSupport {
    static final int MAX_DELETE_BATCH = 500;

    private PhotoOrganizerSupport() {
    }

    static List<String> normalizeDeleteIds(List<?> rawIds) {
        if (rawIds == null) {
            throw new IllegalArgumentException("Photo ids are required.");
        }

        // LinkedHashSet drops repeats but keeps first-seen order, so ["5", " 5", "7"] returns
        // ["5", "7"].
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (Object value : rawIds) {
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("Photo ids must be strings.");
            }
            String id = ((String) value).trim();
            if (id.isEmpty()) {
                continue;
            }
            long numericId = parseId(id);
            // Long.toString gives the canonical form, so "007" parses to 7 but fails this equality
            // and is rejected.
            if (!id.equals(Long.toString(numericId))) {
                throw new IllegalArgumentException("Non-canonical photo id.");
            }
            seen.add(id);
        }
        // The limit counts distinct non-blank ids and is checked only after the whole list passes
        // validation.
        if (seen.size() > MAX_DELETE_BATCH) {
            throw new BatchTooLargeException();
        }
        return new ArrayList<>(seen);
    }

    static String deletionConsentError(boolean approved, boolean launchFailed) {
        // A launch failure outranks approval, so (true, true) gives DELETE_FAILED; null means
        // deletion may proceed.
        if (launchFailed) {
            return "DELETE_FAILED";
        }
        return approved ? null : "CANCELLED";
    }

    static long parseId(String value) {
        if (value == null || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid photo id");
        }
        // The regex admits only digits, so parseLong can fail here only when the value exceeds
        // Long.MAX_VALUE.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid photo id", error);
        }
    }

    static String createdAt(long takenMillis, long addedSeconds) {
        // A taken time of zero or less falls back to the added seconds times 1000, and negative
        // added seconds clamp to the epoch.
        long millis = takenMillis > 0L ? takenMillis : Math.max(0L, addedSeconds) * 1_000L;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    static int sampleSize(int width, int height, int targetSize) {
        if (width <= 0 || height <= 0 || targetSize <= 0) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }
        // Example: 4000x3000 with target 1000 gives 4000, then 2000, then 1000, which is not above
        // target, so 4 is returned.
        int sampleSize = 1;
        // Doubling stops before the sample size could overflow an int.
        while (Math.max(width, height) / sampleSize > targetSize && sampleSize <= Integer.MAX_VALUE / 2) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    static final class BatchTooLargeException extends IllegalArgumentException {
        BatchTooLargeException() {
            super("Delete at most " + MAX_DELETE_BATCH + " photos at once.");
        }
    }
}
