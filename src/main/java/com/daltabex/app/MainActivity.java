/*
 * Hosts the Capacitor bridge, registering the photo plugin before super.onCreate builds the bridge
 * that exposes it.
 */
package com.daltabex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PhotoOrganizerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
