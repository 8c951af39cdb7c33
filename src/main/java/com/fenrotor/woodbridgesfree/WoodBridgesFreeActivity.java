/*
 * Android entry point that boots the WoodBridges libGDX game when the activity is created, giving
 * it an Android-backed network object.
 */
package com.fenrotor.woodbridgesfree;

import android.os.Bundle;

import app.bridge.WoodBridges;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidNet;

public class WoodBridgesFreeActivity extends AndroidApplication {
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // The same default configuration object is passed both to the network backend and to
        // initialize.
        initialize( new WoodBridges(new AndroidNet(this, config)), config );
    }
}
