/*
 * Client-side Fabric entry point holding the mod's identifier and display name; its initialization
 * hook does no work.
 */
package com.sellerel.debugcanvas;

import net.fabricmc.api.ClientModInitializer;

public final class DebugCanvas implements ClientModInitializer {
	public static final String MOD_ID = "debugcanvas";
	public static final String NAME = "DebugCanvas";

	@Override
	public void onInitializeClient() {
	}

}
