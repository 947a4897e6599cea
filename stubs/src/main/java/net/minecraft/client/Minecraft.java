// Stand-in for Minecraft's client: the one instance, its window, options, font, world and
// debug screen, and the frame that draws the debug screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

public class Minecraft
{
    public static final String VERSION = "26.1";

    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    /**
     * The client's brand, as the loader that runs it names it: "fabric", "forge" or "neoforge".
     */
    public final String brand;
    private final Window window;
    private final DebugScreenOverlay debugOverlay;

    public Minecraft(Window window, String brand)
    {
        instance = this;
        this.window = window;
        this.brand = brand;
        this.debugOverlay = new DebugScreenOverlay(this);
    }

    public static Minecraft getInstance()
    {
        return instance;
    }

    public Window getWindow()
    {
        return this.window;
    }

    public DebugScreenOverlay getDebugOverlay()
    {
        return this.debugOverlay;
    }

    public ClientPacketListener getConnection()
    {
        return this.player == null ? null : this.player.connection;
    }

    public boolean isEnforceUnicode()
    {
        return this.options.forceUnicodeFont().get();
    }

    /**
     * Draws one frame of the GUI, of which only the debug screen is stood in for, and returns what
     * it drew.
     */
    public GuiGraphicsExtractor renderFrame()
    {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this.window.getGuiScaledWidth());
        this.debugOverlay.render(graphics);
        return graphics;
    }
}
