// Stand-in for Minecraft's debug screen (F3). Each frame while it is shown, it builds the game's
// own left and right lines from the stand-in world and draws them one column at a time, in the
// debug GUI scale. The heads of render and renderLines run the @Inject handlers that the loaded
// mixin configs put there (standin.Injections).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

import standin.Injections;

public class DebugScreenOverlay
{
    private static final String[] FACINGS = {"south", "west", "north", "east"};

    private final Minecraft minecraft;
    private boolean renderDebug;

    public DebugScreenOverlay(Minecraft minecraft)
    {
        this.minecraft = minecraft;
    }

    public boolean showDebugScreen()
    {
        return this.renderDebug;
    }

    /**
     * What F3 does.
     */
    public void toggleOverlay()
    {
        this.renderDebug = !this.renderDebug;
    }

    public void render(GuiGraphicsExtractor graphics)
    {
        if (Injections.cancelledAtHead(this, "render", graphics) || !this.renderDebug
            || this.minecraft.player == null || this.minecraft.level == null)
        {
            return;
        }

        // The debug screen may ask for a smaller GUI scale than the rest of the GUI; the columns
        // are then laid out across the wider space that scale leaves.
        Window window = this.minecraft.getWindow();
        int asked = this.minecraft.options.debugGuiScale().get();
        boolean unicode = this.minecraft.isEnforceUnicode();
        int scale = asked == -1 ? window.getGuiScale()
            : asked == 0 ? window.calculateScale(0, unicode) / 2 : window.calculateScale(asked, unicode);
        int width = graphics.guiWidth();
        graphics.pose().pushMatrix();
        if (scale > 0 && scale < window.getGuiScale())
        {
            graphics.pose().scale((float) scale / window.getGuiScale());
            width = window.getWidth() / scale;
        }
        renderLines(graphics, gameInformation(), true, width);
        renderLines(graphics, systemInformation(), false, width);
        graphics.pose().popMatrix();
    }

    private List<String> gameInformation()
    {
        LocalPlayer player = this.minecraft.player;
        List<String> lines = new ArrayList<>();
        lines.add("Minecraft " + Minecraft.VERSION + " (" + Minecraft.VERSION + "/" + this.minecraft.brand + ")");
        if (this.minecraft.getConnection() != null)
        {
            lines.add("\"" + this.minecraft.getConnection().serverBrand() + "\" server");
        }
        lines.add("");
        lines.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", player.getX(), player.getY(), player.getZ()));
        lines.add("Block: " + (int) Math.floor(player.getX()) + " " + (int) Math.floor(player.getY()) + " "
            + (int) Math.floor(player.getZ()));
        // Yaw 0 faces south and turns clockwise seen from above, a quarter turn per facing.
        lines.add("Facing: " + FACINGS[Math.floorMod(Math.round(player.getYRot() / 90.0F), 4)]);
        lines.add("Biome: " + this.minecraft.level.biome);
        return lines;
    }

    private List<String> systemInformation()
    {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
        long max = runtime.maxMemory() >> 20;
        Window window = this.minecraft.getWindow();
        List<String> lines = new ArrayList<>();
        lines.add("Java: " + System.getProperty("java.version"));
        lines.add("Mem: " + used * 100 / max + "% " + used + "/" + max + "MB");
        lines.add("Allocated: " + (runtime.totalMemory() >> 20) + "MB");
        lines.add("CPU: " + runtime.availableProcessors() + "x " + System.getProperty("os.arch"));
        lines.add("");
        lines.add("Display: " + window.getWidth() + "x" + window.getHeight());
        return lines;
    }

    /**
     * Draws one column on grey backings, 9 units a row: the left column from the left edge, the
     * right one against the right edge of the width it is laid out in.
     */
    private void renderLines(GuiGraphicsExtractor graphics, List<String> lines, boolean left, int width)
    {
        if (Injections.cancelledAtHead(this, "renderLines", graphics, lines, left, width))
        {
            return;
        }

        Font font = this.minecraft.font;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            if (line.isEmpty())
            {
                continue;
            }
            int lineWidth = font.width(line);
            int x = left ? 2 : width - 2 - lineWidth;
            int y = 2 + i * 9;
            graphics.fill(x - 1, y - 1, x + lineWidth + 1, y + 8, 0x90505050);
            graphics.text(font, line, x, y, 0xFFE0E0E0, false);
        }
    }
}
