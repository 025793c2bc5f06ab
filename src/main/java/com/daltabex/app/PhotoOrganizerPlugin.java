/*
 * Gives the web layer three calls over the device's MediaStore images: list the visible photos,
 * load one as a downscaled JPEG data URL turned upright by its EXIF orientation, and delete a
 * batch after the system's own confirmation dialog. Queries, decoding and checks run on the single
 * worker thread, while permission dialogs and the confirmation launch are posted to the UI thread.
 * Two atomic flags allow one open permission request and one open deletion at a time, and each
 * path that ends such a flow clears its flag. Deletion writes the normalized ids back into the
 * call's data so the activity callback can read them again and confirm that every image is gone
 * before resolving. Access counts as granted when the full image permission for the running
 * Android version holds, or, from Android 14, user-selected photo access.
 */
package com.daltabex.app;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each alias maps to a permission used on certain Android versions: READ_EXTERNAL_STORAGE before
 * 13, READ_MEDIA_IMAGES from 13, and the user-selected permission from 14; fullAccess and
 * selectedAccess choose which alias to check.
 */
@CapacitorPlugin(
    name = "PhotoOrganizer",
    permissions = {
        @Permission(
            alias = "legacyImages",
            strings = Manifest.permission.READ_EXTERNAL_STORAGE
        ),
        @Permission(
            alias = "images",
            strings = Manifest.permission.READ_MEDIA_IMAGES
        ),
        @Permission(
            alias = "selectedImages",
            strings = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
        )
    }
)
public class PhotoOrganizerPlugin extends Plugin {
    // Longest side, in pixels, of the bitmap getPhoto returns; it drives both the decode sample
    // size and the final exact scale.
    private static final int MAX_DIMENSION = 1600;
    // Quoted in the batch-too-large message and checked again when deletePhotosResult restores the
    // batch.
    private static final int MAX_DELETE_BATCH = 500;

    // A single thread, so queries and decodes from different calls run one at a time in the order
    // submitted; it is shut down in handleOnDestroy.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // True while a permission dialog started by listPhotos is open; cleared in
    // photoPermissionResult or when the request cannot be started.
    private final AtomicBoolean permissionRequestPending = new AtomicBoolean(false);
    // True from the moment deletePhotos accepts a batch until that flow ends in a rejection or in
    // deletePhotosResult's verification.
    private final AtomicBoolean deletionPending = new AtomicBoolean(false);

    @PluginMethod
    public void deletePhotos(PluginCall call) {
        // Null means the ids key could not be read as an array.
        JSArray requestedIds = call.getArray("ids");
        if (requestedIds == null) {
            call.reject("Photo ids must be an array of strings.", "INVALID_IDS");
            return;
        }

        final List<String> ids;
        try {
            // The batch-size failure is told apart by exception type, so the caller gets
            // BATCH_TOO_LARGE rather than INVALID_IDS.
            ids = PhotoOrganizerSupport.normalizeDeleteIds(requestedIds.toList());
        } catch (PhotoOrganizerSupport.BatchTooLargeException exception) {
            call.reject(
                "Delete at most " + MAX_DELETE_BATCH + " photos at once.",
                "BATCH_TOO_LARGE",
                exception
            );
            return;
        } catch (Exception exception) {
            call.reject("Valid MediaStore photo ids are required.", "INVALID_IDS", exception);
            return;
        }

        // An empty list resolves with an empty deletedIds array, before any version or permission
        // check or dialog.
        if (ids.isEmpty()) {
            JSObject result = new JSObject();
            result.put("deletedIds", new JSArray());
            call.resolve(result);
            return;
        }

        // MediaStore.createDeleteRequest exists only from API 30, so older devices are rejected
        // before any work is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject(
                "System-confirmed batch photo deletion requires Android 11 or later.",
                "UNSUPPORTED"
            );
            return;
        }

        // Deletion never prompts for permission; only listPhotos does.
        if (!fullAccess() && !selectedAccess()) {
            call.reject(
                "Photo access is not granted. Call listPhotos explicitly to request access.",
                "PERMISSION_DENIED"
            );
            return;
        }

        // compareAndSet claims the flag atomically; from here on every exit path must reset it, or
        // all later deletions are refused with DELETE_IN_PROGRESS.
        if (!deletionPending.compareAndSet(false, true)) {
            call.reject("A photo deletion confirmation is already open.", "DELETE_IN_PROGRESS");
            return;
        }

        // Each existence check is a ContentResolver query, so the checks run on the worker thread.
        worker.execute(() -> {
            try {
                List<Uri> imageUris = new ArrayList<>();
                // Every id must resolve to an existing image: one missing id rejects the whole
                // batch before the system dialog appears, and a non-image row or bad id throws
                // into the generic catch.
                for (String id : ids) {
                    Uri imageUri = imageUri(id);
                    if (!imageExists(imageUri)) {
                        deletionPending.set(false);
                        call.reject(
                            "One or more photos are missing or are no longer accessible.",
                            "PHOTO_NOT_FOUND"
                        );
                        return;
                    }
                    imageUris.add(imageUri);
                }

                // The returned PendingIntent opens the system's confirmation UI; files are removed
                // only if the user approves there.
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(
                    getContext().getContentResolver(),
                    imageUris
                );
                // These strings are the AndroidX intent-sender contract constants; the activity
                // result registry sees this action and launches the wrapped IntentSender instead
                // of starting an activity.
                Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST");
                intent.putExtra(
                    "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST",
                    new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build()
                );

                // deletePhotosResult receives only the saved call, so the normalized ids are
                // stored under the same "ids" key for it to read back.
                call.getData().put("ids", new JSArray(ids));
                // The result launch is posted to the UI thread; a failure there must clear the
                // flag itself, as the worker's catch blocks have already returned.
                getActivity().runOnUiThread(() -> {
                    try {
                        // The string names the @ActivityCallback method that receives the outcome.
                        startActivityForResult(call, intent, "deletePhotosResult");
                    } catch (Exception startException) {
                        deletionPending.set(false);
                        call.reject(
                            "Unable to open system deletion confirmation.",
                            "DELETE_FAILED",
                            startException
                        );
                    }
                });
            } catch (SecurityException exception) {
                // A SecurityException here comes before the system was asked for anything, so
                // nothing was deleted.
                deletionPending.set(false);
                call.reject(
                    "Photo access was revoked. No deletion was requested.",
                    "PERMISSION_DENIED",
                    exception
                );
            } catch (Exception exception) {
                deletionPending.set(false);
                call.reject("Unable to prepare photo deletion.", "DELETE_FAILED", exception);
            }
        });
    }

    // For example, "42" becomes the images collection URI with 42 appended; parseId failures
    // propagate to the caller's catch.
    private Uri imageUri(String rawId) {
        return ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            PhotoOrganizerSupport.parseId(rawId)
        );
    }

    // Returns false only when the query yields no row; a null cursor or a non-image row throws
    // instead, so callers treat those as errors rather than as absence.
    private boolean imageExists(Uri imageUri) {
        try (
            Cursor cursor = getContext().getContentResolver().query(
                imageUri,
                new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.MIME_TYPE
                },
                null,
                null,
                null
            )
        ) {
            if (cursor == null) {
                throw new IllegalStateException("MediaStore did not return an image cursor.");
            }
            if (!cursor.moveToFirst()) {
                return false;
            }
            // Index 1 is MIME_TYPE, following the projection order.
            String mimeType = cursor.getString(1);
            if (mimeType == null || !mimeType.startsWith("image/")) {
                throw new IllegalArgumentException("Target is not an image.");
            }
            return true;
        }
    }

    // Receives the saved call once the system confirmation closes; with no call to answer, only
    // the flag is cleared.
    @ActivityCallback
    private void deletePhotosResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            deletionPending.set(false);
            return;
        }

        Intent resultData = result.getData();
        // The AndroidX contract puts SEND_INTENT_EXCEPTION into the result data when the
        // IntentSender could not be launched, which separates a launch failure from a user cancel.
        boolean launchFailed = resultData != null &&
            resultData.hasExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION");
        // A null error means the flow may go on; any other value becomes the rejection code.
        String error = PhotoOrganizerSupport.deletionConsentError(
            result.getResultCode() == Activity.RESULT_OK,
            launchFailed
        );
        if (error != null) {
            deletionPending.set(false);
            call.reject(
                launchFailed
                    ? "Unable to open system deletion confirmation."
                    : "Photo deletion was cancelled.",
                error
            );
            return;
        }

        // The flag stays set until the finally block, so no new deletion can start while this one
        // is being verified.
        worker.execute(() -> {
            try {
                // Checked again because access can be revoked while the dialog was open.
                if (!fullAccess() && !selectedAccess()) {
                    throw new SecurityException("Photo access was revoked.");
                }
                JSArray requestedIds = call.getArray("ids");
                // Rejects call data whose ids were lost or whose size is outside 1 to
                // MAX_DELETE_BATCH.
                if (requestedIds == null || requestedIds.length() == 0 || requestedIds.length() > MAX_DELETE_BATCH) {
                    throw new IllegalStateException("Deletion batch could not be restored.");
                }
                // RESULT_OK is not taken on trust: if any id still resolves to an image, the whole
                // call is rejected and no partial list of deleted ids is returned.
                for (int index = 0; index < requestedIds.length(); index += 1) {
                    if (imageExists(imageUri(requestedIds.getString(index)))) {
                        call.reject(
                            "MediaStore did not confirm deletion of the entire batch.",
                            "DELETE_FAILED"
                        );
                        return;
                    }
                }
                JSObject responseData = new JSObject();
                // Echoes the restored ids, all of which were just checked as absent.
                responseData.put("deletedIds", requestedIds);
                call.resolve(responseData);
            } catch (SecurityException exception) {
                call.reject(
                    "Photo access was revoked before deletion could be verified.",
                    "PERMISSION_DENIED",
                    exception
                );
            } catch (Exception exception) {
                call.reject("Unable to verify photo deletion.", "DELETE_FAILED", exception);
            } finally {
                // Runs on every outcome of verification, including the early return after a failed
                // check.
                deletionPending.set(false);
            }
        });
    }

    private boolean fullAccess() {
        // From Android 13 (TIRAMISU) image access is READ_MEDIA_IMAGES; before that it is the
        // legacy storage permission.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "images" : "legacyImages";
        return getPermissionState(alias) == PermissionState.GRANTED;
    }

    private boolean selectedAccess() {
        // The user-selected permission exists only from Android 14, so on older versions this is
        // false without asking Capacitor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            getPermissionState("selectedImages") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void listPhotos(PluginCall call) {
        // With access already held, the photos are listed without any prompt.
        if (fullAccess() || selectedAccess()) {
            enumeratePhotos(call);
            return;
        }

        // Only one permission dialog at a time; a concurrent call gets
        // PERMISSION_REQUEST_IN_PROGRESS.
        if (!permissionRequestPending.compareAndSet(false, true)) {
            call.reject(
                "A photo permission request is already open.",
                "PERMISSION_REQUEST_IN_PROGRESS"
            );
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                String[] aliases;
                // On Android 14 and later both aliases are requested together, so either a full or
                // a selected grant satisfies the check in the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    aliases = new String[] { "images", "selectedImages" };
                } else {
                    aliases = new String[] {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "images" : "legacyImages"
                    };
                }
                // The outcome arrives in photoPermissionResult along with this same call.
                requestPermissionForAliases(aliases, call, "photoPermissionResult");
            } catch (Exception exception) {
                permissionRequestPending.set(false);
                call.reject(
                    "Unable to request photo permission.",
                    "PERMISSION_REQUEST_FAILED",
                    exception
                );
            }
        });
    }

    @PermissionCallback
    private void photoPermissionResult(PluginCall call) {
        // Cleared before the check, so after a denial a new request can be made.
        permissionRequestPending.set(false);
        if (fullAccess() || selectedAccess()) {
            enumeratePhotos(call);
        } else {
            call.reject(
                "Photo access was denied or cancelled. Allow photo access in Settings to continue.",
                "PERMISSION_DENIED"
            );
        }
    }

    private void enumeratePhotos(PluginCall call) {
        worker.execute(() -> {
            try {
                // True only when selected access holds without full access, telling the caller
                // that the list is a subset the user chose.
                boolean limitedAccess = !fullAccess() && selectedAccess();
                JSArray photos = new JSArray();
                String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_ADDED
                };
                // Newest added first; _ID DESC breaks ties among rows that share the same
                // DATE_ADDED second, so the order stays stable.
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC, " +
                    MediaStore.Images.Media._ID + " DESC";

                try (
                    Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        sortOrder
                    )
                ) {
                    if (cursor == null) {
                        throw new IllegalStateException("MediaStore did not return a photo cursor.");
                    }

                    // Column indexes follow the projection: 0 id, 1 name, 2 date taken, 3 date
                    // added.
                    while (cursor.moveToNext()) {
                        long mediaId = cursor.getLong(0);
                        String displayName = cursor.getString(1);
                        // NULL dates are passed to createdAt as 0; DATE_TAKEN is read as
                        // milliseconds and DATE_ADDED as seconds.
                        long dateTakenMillis = 0;
                        if (!cursor.isNull(2)) {
                            dateTakenMillis = cursor.getLong(2);
                        }
                        long dateAddedSeconds = 0;
                        if (!cursor.isNull(3)) {
                            dateAddedSeconds = cursor.getLong(3);
                        }

                        JSObject photo = new JSObject();
                        // Sent as a string, the form that deletePhotos and getPhoto parse back.
                        photo.put("id", Long.toString(mediaId));
                        // A null or empty name is shown as "Photo".
                        photo.put(
                            "name",
                            displayName == null || displayName.isEmpty()
                                ? "Photo"
                                : displayName
                        );
                        photo.put(
                            "createdAt",
                            PhotoOrganizerSupport.createdAt(dateTakenMillis, dateAddedSeconds)
                        );
                        photos.put(photo);
                    }
                }

                JSObject response = new JSObject();
                response.put("photos", photos);
                response.put("limited", limitedAccess);
                call.resolve(response);
            } catch (SecurityException exception) {
                call.reject(
                    "Photo access was revoked. Request access again.",
                    "PERMISSION_DENIED",
                    exception
                );
            } catch (Exception exception) {
                call.reject("Unable to list accessible photos.", "PHOTO_LIST_FAILED", exception);
            }
        });
    }

    @PluginMethod
    public void getPhoto(PluginCall call) {
        long mediaId;
        try {
            // A missing id reaches parseId as null from getString; invalid input surfaces as
            // IllegalArgumentException.
            mediaId = PhotoOrganizerSupport.parseId(call.getString("id"));
        } catch (IllegalArgumentException exception) {
            call.reject("A valid photo id is required.", "INVALID_ID", exception);
            return;
        }

        if (!fullAccess() && !selectedAccess()) {
            call.reject(
                "Photo access is not granted. Call listPhotos explicitly to request access.",
                "PERMISSION_DENIED"
            );
            return;
        }

        worker.execute(() -> {
            // Holds the bitmap currently owned, so the finally block can recycle whatever is left
            // after success or after an error midway.
            Bitmap rotated = null;
            try {
                Uri imageUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mediaId
                );

                try (
                    Cursor cursor = getContext().getContentResolver().query(
                        imageUri,
                        new String[] { MediaStore.Images.Media._ID },
                        null,
                        null,
                        null
                    )
                ) {
                    // No row means this id is not visible to the app, which is reported as not
                    // found before any stream is opened.
                    if (cursor == null || !cursor.moveToFirst()) {
                        call.reject(
                            "This photo is missing or is no longer accessible.",
                            "PHOTO_NOT_FOUND"
                        );
                        return;
                    }
                }

                // The first pass reads only the dimensions and allocates no pixels; that stream is
                // used up, so decoding opens a new one.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream boundsInput = getContext().getContentResolver().openInputStream(imageUri)) {
                    if (boundsInput == null) {
                        throw new IllegalStateException("Photo stream is unavailable.");
                    }
                    BitmapFactory.decodeStream(boundsInput, null, bounds);
                }
                // Non-positive dimensions mean BitmapFactory could not read the image header.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IllegalStateException("Unsupported image format.");
                }

                BitmapFactory.Options decode = new BitmapFactory.Options();
                // Subsampling during decode keeps the first bitmap small; the exact fit to
                // MAX_DIMENSION happens later.
                decode.inSampleSize = PhotoOrganizerSupport.sampleSize(
                    bounds.outWidth,
                    bounds.outHeight,
                    MAX_DIMENSION
                );
                final Bitmap decoded;
                try (InputStream photoInput = getContext().getContentResolver().openInputStream(imageUri)) {
                    if (photoInput == null) {
                        throw new IllegalStateException("Photo stream is unavailable.");
                    }
                    decoded = BitmapFactory.decodeStream(photoInput, null, decode);
                }
                if (decoded == null) {
                    throw new IllegalStateException("Unable to decode this photo.");
                }
                rotated = decoded;

                // EXIF is read from a third fresh stream; if it cannot be read, ORIENTATION_NORMAL
                // is kept.
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try (InputStream exifInput = getContext().getContentResolver().openInputStream(imageUri)) {
                    if (exifInput != null) {
                        orientation = new ExifInterface(exifInput)
                            .getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL
                            );
                    }
                } catch (IOException ignored) {
                    // Unreadable EXIF data leaves the photo as decoded.
                }

                // Each EXIF orientation maps to the transform that shows the pixels upright, for
                // example ROTATE_90 rotates by 90 and TRANSPOSE rotates by 90 then mirrors; normal
                // or unknown values leave the identity matrix.
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(-90);
                        break;
                    default:
                        break;
                }
                // createBitmap can return the same object, so decoded is recycled only when a new
                // bitmap was made; rotated then owns the pixels.
                if (!matrix.isIdentity()) {
                    rotated = Bitmap.createBitmap(
                        decoded,
                        0,
                        0,
                        decoded.getWidth(),
                        decoded.getHeight(),
                        matrix,
                        true
                    );
                    if (rotated != decoded) {
                        decoded.recycle();
                    }
                }

                // Example: a 2000x1500 bitmap gives scale 1600/2000 = 0.8 and an output of
                // 1600x1200; Math.max(1, …) keeps a very thin image from rounding a side to zero.
                int maxSide = Math.max(rotated.getWidth(), rotated.getHeight());
                if (maxSide > MAX_DIMENSION) {
                    float scale = MAX_DIMENSION / (float) maxSide;
                    Bitmap scaled = Bitmap.createScaledBitmap(
                        rotated,
                        Math.max(1, Math.round(rotated.getWidth() * scale)),
                        Math.max(1, Math.round(rotated.getHeight() * scale)),
                        true
                    );
                    // The same ownership rule applies: the old bitmap is freed only if the scale
                    // produced a new one.
                    if (scaled != rotated) {
                        rotated.recycle();
                    }
                    rotated = scaled;
                }

                // Encoded as JPEG at quality 80; NO_WRAP keeps line breaks out of the base64 in
                // the data URL.
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (!rotated.compress(Bitmap.CompressFormat.JPEG, 80, output)) {
                        throw new IllegalStateException("Unable to encode photo.");
                    }
                    JSObject response = new JSObject();
                    response.put(
                        "url",
                        "data:image/jpeg;base64," +
                            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                    );
                    call.resolve(response);
                }
            } catch (SecurityException exception) {
                // SecurityException means access was revoked between the checks and the reads.
                call.reject(
                    "This photo is no longer accessible. Request access again.",
                    "PERMISSION_DENIED",
                    exception
                );
            } catch (FileNotFoundException exception) {
                // openInputStream reports a missing file with FileNotFoundException, caught before
                // the generic handler so it maps to PHOTO_NOT_FOUND.
                call.reject(
                    "This photo is missing or unavailable on this device.",
                    "PHOTO_NOT_FOUND",
                    exception
                );
            } catch (Exception exception) {
                call.reject("Unable to load this photo.", "PHOTO_LOAD_FAILED", exception);
            } finally {
                // Recycles whichever bitmap is still held; the isRecycled check avoids freeing one
                // that a transform step has already released.
                if (rotated != null && !rotated.isRecycled()) {
                    rotated.recycle();
                }
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        worker.shutdown();
        super.handleOnDestroy();
    }
}
