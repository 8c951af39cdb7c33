package com.fenrotor.woodbridgesfree;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.fenrotor.woodbridges.WoodBridges;

public class WoodBridgesFreeActivity extends AndroidApplication {
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        // Android requires the superclass onCreate to run before initialize starts the game.
        super.onCreate( savedInstanceState );
        initialize( new WoodBridges(true), false );
    }
}
