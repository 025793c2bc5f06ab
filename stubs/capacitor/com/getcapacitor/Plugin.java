// Stand-in for Capacitor's Plugin base class: only the members that this app's plugin calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Plugin {
    private static final String INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST";

    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** GRANTED when the app holds every permission of the alias. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Reports DENIED for any permission not held, where Capacitor gives PROMPT for one
                // not yet asked.
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) {
            permissions.addAll(Arrays.asList(permissionStrings(alias)));
        }
        int requestCode = bridge.register(result -> invokeCallback(callbackName, call));
        getActivity().requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    /** Intent-sender requests launch as AndroidX's StartIntentSenderForResult contract does. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        int requestCode = bridge.register(result -> invokeCallback(callbackName, call, result));
        if (!INTENT_SENDER_REQUEST.equals(intent.getAction())) {
            getActivity().startActivityForResult(intent, requestCode);
            return;
        }
        IntentSenderRequest request = intent.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
        try {
            getActivity().startIntentSenderForResult(
                request.getIntentSender(),
                requestCode,
                request.getFillInIntent(),
                request.getFlagsMask(),
                request.getFlagsValues(),
                0
            );
        } catch (IntentSender.SendIntentException exception) {
            Intent data = new Intent(INTENT_SENDER_REQUEST)
                .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception);
            bridge.onResult(requestCode, new ActivityResult(Activity.RESULT_CANCELED, data));
        }
    }

    protected void handleOnDestroy() {
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        return new String[0];
    }

    private void invokeCallback(String callbackName, Object... arguments) {
        try {
            // Calls the first declared method with that name, with no check for the
            // @ActivityCallback or @PermissionCallback that Capacitor requires, and does nothing
            // when none matches.
            for (Method method : getClass().getDeclaredMethods()) {
                if (method.getName().equals(callbackName)) {
                    method.setAccessible(true);
                    method.invoke(this, arguments);
                    return;
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
