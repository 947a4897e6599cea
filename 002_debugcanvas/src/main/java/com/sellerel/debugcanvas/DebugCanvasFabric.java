/*
 * Defines a client entry point that does nothing at startup, plus the name constant the overlay
 * header shows.
 */
package com.sellerel.debugcanvas;

import net.fabricmc.api.ClientModInitializer;

public final class DebugCanvasFabric implements ClientModInitializer {
    public static final String MOD_ID = "debugcanvas";
    public static final String NAME = "DebugCanvas";

    @Override
    public void onInitializeClient() {
    }
}
