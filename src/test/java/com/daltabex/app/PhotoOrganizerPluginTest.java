package com.daltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Base64;

import device.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoOrganizerPluginTest {
    private static final String PROMPT = "(photo access prompt: all, selected or deny)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void launch() throws Exception {
        host = new Host();
    }

    /**
     * Parses only the last line Host returns and drops earlier ones, so it fails with a JSON error
     * when that line is a prompt note rather than an answer.
     */
    private JSONObject answer(String line) throws Exception {
        List<String> lines = host.input(line);
        return new JSONObject(lines.get(lines.size() - 1));
    }

    /**
     * Adds a bare row with no file behind it. Taken is in milliseconds and may be null, added is
     * in seconds, and rows get ids 1, 2, 3 in insertion order.
     */
    private void insert(String name, Long taken, long added) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Answers all to the prompt that the listing opens, and discards that listing's answer.
     */
    private void grantAll() throws Exception {
        host.input("PhotoOrganizer.listPhotos {}");
        host.input("all");
    }

    private String photoIds() throws Exception {
        JSONArray photos = answer("PhotoOrganizer.listPhotos {}").getJSONArray("photos");
        StringBuilder ids = new StringBuilder();
        for (int index = 0; index < photos.length(); index += 1) {
            ids.append(photos.getJSONObject(index).getString("id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void launchedAppAnswersThroughTheBridgeUntilDestroyed() throws Exception {
        // Answered at once: had the call opened the prompt instead, the last line would be the
        // prompt note and would not parse.
        assertEquals("INVALID_ID", answer("PhotoOrganizer.getPhoto {}").getString("code"));
        grantAll();
        host.destroy();
        // handleOnDestroy has stopped the worker, so the call cannot be queued.
        assertThrows(IllegalStateException.class, () -> host.input("PhotoOrganizer.getPhoto {\"id\":\"1\"}"));
    }

    @Test
    public void listPhotosAfterGrantIsNewestFirst() throws Exception {
        // Row 3, added at 200 s, reads 00:03:20. Row 2 uses taken, 5000 ms, reads 00:00:05 and
        // gets the name Photo. Row 1 reads 00:01:40. The order 3, 2, 1 matches date added
        // descending with the higher id first on a tie, and does not match createdAt.
        insert("a.jpg", null, 100);
        insert(null, 5_000L, 200);
        insert("c.jpg", null, 200);
        // The first listing only opens the prompt and stays pending until a choice is typed.
        assertEquals(List.of(PROMPT), host.input("PhotoOrganizer.listPhotos {}"));
        JSONObject listing = answer("all");
        assertEquals(false, listing.getBoolean("limited"));
        assertEquals(
            "[{\"id\":\"3\",\"name\":\"c.jpg\",\"createdAt\":\"1970-01-01T00:03:20.000Z\"},"
                + "{\"id\":\"2\",\"name\":\"Photo\",\"createdAt\":\"1970-01-01T00:00:05.000Z\"},"
                + "{\"id\":\"1\",\"name\":\"a.jpg\",\"createdAt\":\"1970-01-01T00:01:40.000Z\"}]",
            listing.getJSONArray("photos").toString()
        );
        assertEquals(listing.toString(), answer("PhotoOrganizer.listPhotos {}").toString());
    }

    @Test
    public void listPhotosPromptAnswers() throws Exception {
        host.input("PhotoOrganizer.listPhotos {}");
        // A second listing while the prompt is open is rejected at once, while the first stays
        // pending.
        assertEquals("PERMISSION_REQUEST_IN_PROGRESS", answer("PhotoOrganizer.listPhotos {}").getString("code"));
        assertEquals("PERMISSION_DENIED", answer("deny").getString("code"));
        // The denial is not remembered, so this prompts again. Selected, which Host grants as the
        // user-selected permission alone, gives a limited listing.
        assertEquals(List.of(PROMPT), host.input("PhotoOrganizer.listPhotos {}"));
        assertEquals(true, answer("selected").getBoolean("limited"));
    }

    @Test
    public void getPhotoTurnsAndBoundsTheJpeg() throws Exception {
        // The expected 500 by 1000 fits this 2000 by 1000 image halved, then turned a quarter so
        // that width and height swap.
        File photo = folder.newFile("big.jpg");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Files.write(folder.newFile("broken.jpg").toPath(), "not an image".getBytes());
        // Sorted by name, big.jpg gets id 1 and broken.jpg gets id 2. Both pass the extension
        // check, so the broken file is listed but fails to decode.
        host.addImages(folder.getRoot());
        grantAll();

        String url = answer("PhotoOrganizer.getPhoto {\"id\":\"1\"}").getString("url");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(500, decoded.getWidth());
        assertEquals(1000, decoded.getHeight());
        assertEquals("PHOTO_LOAD_FAILED", answer("PhotoOrganizer.getPhoto {\"id\":\"2\"}").getString("code"));
        assertEquals("PHOTO_NOT_FOUND", answer("PhotoOrganizer.getPhoto {\"id\":\"3\"}").getString("code"));
    }

    @Test
    public void deletePhotosAfterConfirmation() throws Exception {
        insert("a.jpg", null, 100);
        insert("b.jpg", null, 200);
        grantAll();
        assertEquals("2 1", photoIds());
        // One unknown id rejects the whole request before any confirmation opens, since the last
        // line is this rejection.
        assertEquals("PHOTO_NOT_FOUND", answer("PhotoOrganizer.deletePhotos {\"ids\":[\"1\",\"9\"]}").getString("code"));

        host.input("PhotoOrganizer.deletePhotos {\"ids\":[\"1\",\"2\"]}");
        assertEquals("CANCELLED", answer("no").getString("code"));
        assertEquals("2 1", photoIds());

        assertEquals(List.of("(delete confirmation: yes or no)"), host.input("PhotoOrganizer.deletePhotos {\"ids\":[\"1\",\"2\"]}"));
        assertEquals("[\"1\",\"2\"]", answer("yes").getJSONArray("deletedIds").toString());
        assertEquals("", photoIds());
    }
}
