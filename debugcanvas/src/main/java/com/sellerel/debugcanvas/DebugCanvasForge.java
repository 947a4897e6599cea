/*
 * Registers the mod with Forge under its id; the constructor does nothing.
 */
package com.sellerel.debugcanvas;

import net.minecraftforge.fml.common.Mod;

@Mod(DebugCanvasForge.MOD_ID)
public final class DebugCanvasForge
{
    public static final String MOD_ID = "debugcanvas";

    public DebugCanvasForge()
    {
    }
}
