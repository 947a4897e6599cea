package com.sellerel.debugcanvas;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * NeoForge mod entry point for Debug Canvas.
 * Only loaded on Dist.CLIENT.
 */
@Mod(value = DebugCanvasNeoForge.MOD_ID, dist = Dist.CLIENT)
public final class DebugCanvasNeoForge {

    public static final String MOD_ID = "debugcanvas";
}
