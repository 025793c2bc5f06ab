// Stand-in for the device's system and the app's web side, for the start and the tests: it launches
// the app as Android does, with the media stand-in, sends the web side's calls through the bridge, and
// answers the permission prompt and the delete confirmation as the user chooses.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Host {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");

    private final ActivityController<? extends BridgeActivity> controller;
    private final BridgeActivity activity;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger unanswered = new AtomicInteger();
    private ShadowActivity.IntentForResult permissionPrompt;
    private ShadowActivity.IntentForResult deletePrompt;

    public Host() throws ClassNotFoundException {
        // As on a device, bytes that are no image do not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends BridgeActivity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(BridgeActivity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
    }

    /** Adds the folder's image files as the media scanner would: no date taken. */
    public void addImages(File folder) {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType != null && mimeType.startsWith("image/")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    /**
     * Takes one line: a call such as {@code PhotoOrganizer.listPhotos {}}, or the answer to the open
     * prompt ({@code all}, {@code selected} or {@code deny}; {@code yes} or {@code no}). Returns the
     * lines to show: each answer as JSON, and a note when a prompt opens.
     */
    public List<String> input(String line) throws Exception {
        Matcher call = CALL.matcher(line.trim());
        if (call.matches()) {
            JSObject options = new JSObject(call.group(3).isEmpty() ? "{}" : call.group(3));
            unanswered.incrementAndGet();
            activity.getBridge().callPluginMethod(call.group(1), call.group(2), options, (resolved, data) -> {
                output.add(data.toString());
                unanswered.decrementAndGet();
            });
        } else if (permissionPrompt != null && Arrays.asList("all", "selected", "deny").contains(line)) {
            answerPermissionPrompt(line);
        } else if (deletePrompt != null && Arrays.asList("yes", "no").contains(line)) {
            answerDeleteConfirmation(line.equals("yes"));
        } else {
            output.add("(no call and no open prompt: " + line + ")");
        }
        settle();
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    public void destroy() {
        controller.pause().stop().destroy();
    }

    private void answerPermissionPrompt(String choice) {
        String[] permissions = permissionPrompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int index = 0; index < permissions.length; index += 1) {
            if (choice.equals("all") ||
                choice.equals("selected") && permissions[index].equals("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[index]);
            } else {
                results[index] = PackageManager.PERMISSION_DENIED;
            }
        }
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ShadowActivity.IntentForResult prompt = permissionPrompt;
        permissionPrompt = null;
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
    }

    private void answerDeleteConfirmation(boolean approved) {
        ShadowActivity.IntentForResult prompt = deletePrompt;
        deletePrompt = null;
        if (approved) {
            ClipData uris = prompt.intent.getClipData();
            for (int index = 0; index < uris.getItemCount(); index += 1) {
                activity.getContentResolver().delete(uris.getItemAt(index).getUri(), null, null);
            }
        }
        shadowOf(activity).receiveResult(prompt.intent, approved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs the main looper until every call is answered but those waiting on an open prompt. */
    private void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Both prompts are activities that the app starts for a result, as on a device.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                permissionPrompt = started;
                output.add("(photo access prompt: all, selected or deny)");
            } else if (started != null) {
                deletePrompt = started;
                output.add("(delete confirmation: yes or no)");
            }
            Thread.sleep(5);
        } while (unanswered.get() > (permissionPrompt == null ? 0 : 1) + (deletePrompt == null ? 0 : 1)
            && System.currentTimeMillis() < deadline);
    }
}
