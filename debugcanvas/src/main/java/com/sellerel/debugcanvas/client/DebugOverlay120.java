/*
 * Restyles the game's debug screen text and draws it with a staggered slide-and-fade animation,
 * adding player, network and target lines and hardware widgets. A caller first hands over the left
 * column with captureLeft, then calls renderCapturedColumns with the right column on each frame
 * the debug screen is shown. That call recolors both columns, appends the extra sections, compacts
 * them when they would overlap, caches the result and draws it. Once the screen is hidden,
 * renderClosingAnimation replays the cached columns fading out for 250 ms, using timing state kept
 * in the shared instance.
 */
package com.sellerel.debugcanvas.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class DebugOverlay120
{
    /**
     * Holds the animation and cache state that both render calls read across frames.
     */
    public static final DebugOverlay120 INSTANCE = new DebugOverlay120();

    /**
     * Length of both the opening and the closing animation, and also the frame gap after which the
     * opening animation restarts.
     */
    private static final long ANIMATION_DURATION_MS = 250L;

    /**
     * Columns as last drawn, already decorated and compacted; the closing animation replays these
     * after drawing stops.
     */
    private List<String> cachedLeft = new ArrayList<>();
    private List<String> cachedRight = new ArrayList<>();
    /**
     * Left column waiting for the next renderCapturedColumns call, stored as a copy of the
     * caller's list.
     */
    private List<String> pendingLeft = new ArrayList<>();
    /**
     * Start of the current opening animation; progress is measured from here.
     */
    private long appearanceStartedAt;
    private long closingStartedAt;
    private long lastRenderTime;
    /**
     * True from the first drawn frame until renderClosingAnimation sees the screen hidden and
     * starts the close timer.
     */
    private boolean wasDebugEnabled;
    private int lastScreenWidth;

    public void captureLeft(List<String> nativeLeft)
    {
        this.pendingLeft = new ArrayList<>(nativeLeft);
    }

    public void renderCapturedColumns(GuiGraphicsExtractor guiGraphics, List<String> nativeRight, int screenWidth)
    {
        Minecraft minecraft = Minecraft.getInstance();
        // Without the debug screen, a player or a level nothing is drawn, and the cached columns
        // stay as they were for the closing animation.
        if (!minecraft.getDebugOverlay().showDebugScreen() || minecraft.player == null || minecraft.level == null)
        {
            return;
        }

        long now = System.currentTimeMillis();
        // Restarts the opening animation on the first frame after a close, or after a gap of more
        // than 250 ms, e.g. a frame at 1000 ms after one at 700 ms.
        if (!this.wasDebugEnabled || now - this.lastRenderTime > ANIMATION_DURATION_MS)
        {
            this.appearanceStartedAt = now;
        }
        this.lastRenderTime = now;
        this.wasDebugEnabled = true;

        // Decoration runs before the extra sections are appended, so those keep their own colors
        // and only the first native line becomes the header.
        List<String> left = decorateNative(this.pendingLeft, true);
        List<String> right = decorateNative(nativeRight, false);
        appendPlayerDetails(minecraft, left);
        appendNetworkAndTarget(minecraft, right);

        Font font = minecraft.font;
        this.lastScreenWidth = screenWidth;
        // Compacts when the widest lines plus a 12 px gap exceed the width, e.g. 200 + 180 + 12 =
        // 392 > 384.
        if (widest(font, left) + widest(font, right) + 12 > screenWidth)
        {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // Copies are kept because the closing animation runs after this method stops being called.
        this.cachedLeft = new ArrayList<>(left);
        this.cachedRight = new ArrayList<>(right);

        // Linear progress over 250 ms, e.g. 125 ms after the start gives 0.5.
        float progress = clamp((now - this.appearanceStartedAt) / (float) ANIMATION_DURATION_MS);
        drawAnimatedColumns(guiGraphics, font, screenWidth, left, right, progress);
    }

    public void renderClosingAnimation(GuiGraphicsExtractor guiGraphics)
    {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.currentTimeMillis();

        // Detects the switch from shown to hidden itself, so the close timer starts at the first
        // call that sees the screen hidden.
        if (this.wasDebugEnabled && !minecraft.getDebugOverlay().showDebugScreen())
        {
            this.wasDebugEnabled = false;
            this.closingStartedAt = now;
        }

        // Nothing fades while the screen is still shown, or before any columns were ever drawn.
        if (minecraft.getDebugOverlay().showDebugScreen() || this.cachedLeft.isEmpty())
        {
            return;
        }

        long elapsed = now - this.closingStartedAt;
        // After 250 ms the fade is over and nothing is drawn until the overlay opens again.
        if (elapsed >= ANIMATION_DURATION_MS)
        {
            return;
        }

        float closeProgress = clamp(elapsed / (float) ANIMATION_DURATION_MS);
        // Progress runs from 1 down to 0 with ease-out, e.g. 125 ms elapsed gives 0.5, eased to
        // 0.875, so progress 0.125.
        float progress = 1.0F - easeOutCubic(closeProgress);
        Font font = minecraft.font;
        // Replay the debug GUI scaling so the cached columns fade out in the
        // same coordinate space they were drawn in.
        guiGraphics.pose().pushMatrix();
        // The finally pops the matrix even when drawing throws, keeping the pose stack balanced.
        try
        {
            int screenWidth = applyDebugGuiScale(minecraft, guiGraphics);
            drawAnimatedColumns(guiGraphics, font, screenWidth, this.cachedLeft, this.cachedRight, progress);
        }
        finally
        {
            guiGraphics.pose().popMatrix();
        }
    }

    /**
     * Resolves the debug GUI scale option: -1 keeps the normal scale, 0 takes half the largest
     * scale the window allows (integer division, e.g. 5 gives 2), and other values go through the
     * window's scale calculation.
     */
    private static int applyDebugGuiScale(Minecraft minecraft, GuiGraphicsExtractor guiGraphics)
    {
        Window window = minecraft.getWindow();
        int standardGuiScale = window.getGuiScale();
        int debugGuiScale = minecraft.options.debugGuiScale().get();
        if (debugGuiScale == -1)
        {
            debugGuiScale = standardGuiScale;
        }
        else if (debugGuiScale == 0)
        {
            int maxGuiScale = window.calculateScale(0, minecraft.isEnforceUnicode());
            debugGuiScale = maxGuiScale / 2;
        }
        else
        {
            debugGuiScale = window.calculateScale(debugGuiScale, minecraft.isEnforceUnicode());
        }

        // Only a positive scale below the normal one shrinks the pose; e.g. normal 4 and debug 2
        // scale by 0.5 and return 1920 / 2 = 960 for a 1920 px window, otherwise the normal GUI
        // width is returned.
        if (debugGuiScale < standardGuiScale && debugGuiScale > 0)
        {
            float scale = (float) debugGuiScale / standardGuiScale;
            guiGraphics.pose().scale(scale, scale);
            return window.getWidth() / debugGuiScale;
        }

        return guiGraphics.guiWidth();
    }

    /**
     * Returns one line per input line, so indexes still match: blank lines become empty, index 0
     * becomes the bold header (with a suffix only on the left column), and the rest go through
     * decorateNativeLine.
     */
    private static List<String> decorateNative(List<String> nativeLines, boolean leftColumn)
    {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++)
        {
            String line = withoutFormatting(nativeLines.get(i));
            if (line.trim().isEmpty())
            {
                result.add("");
            }
            else if (i == 0)
            {
                line = cleanHeader(line);
                line = header(line);
                if (leftColumn)
                {
                    line += muted("  |  ") + accent("DebugCanvas");
                }
                result.add(line);
            }
            else
            {
                result.add(decorateNativeLine(line, leftColumn));
            }
        }
        return result;
    }

    private static String cleanHeader(String text)
    {
        // Collapses a path segment repeated right after itself, e.g. "/vanilla/vanilla" becomes
        // "/vanilla".
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    /**
     * Picks the value color from the first keyword group that matches the lowercased line, in
     * order: position, environment, system info (right column only), performance. Keys match
     * anywhere in the line and earlier groups win, e.g. a line with both "biome" and "fps" is
     * aqua.
     */
    private static String decorateNativeLine(String line, boolean leftColumn)
    {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        ChatFormatting valueColor = ChatFormatting.WHITE;
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking"))
        {
            valueColor = ChatFormatting.GREEN;
        }
        else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood",
            "deep dark", "mangrove", "sculk", "ancient city"))
        {
            valueColor = ChatFormatting.AQUA;
        }
        else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:"))
        {
            valueColor = ChatFormatting.GOLD;
        }
        else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:",
            "t:", "server", "tx", "rx"))
        {
            valueColor = ChatFormatting.YELLOW;
        }
        // Server lines skip the label split: a quoted Forge name becomes "Integrated ", otherwise
        // only the quotes are removed.
        if (lower.contains("server"))
        {
            line = lower.contains("\"forge\"") || lower.contains("forge server")
                ? line.replaceAll("(?i)\"?forge\"?\\s*", "Integrated ")
                : line.replace("\"", "");
            return valueColor + line;
        }

        // Splits off a label only when the colon is past index 0 and before index 24, e.g. "Block:
        // 1 2 3" becomes gray "Block: " and a colored "1 2 3".
        int colon = line.indexOf(':');
        if (colon > 0 && colon < 24)
        {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    /**
     * Adds a three-line PLAYER section; speeds are per-tick position changes times 20 ticks per
     * second, e.g. a 0.2 block move shows 4.00 blocks/s.
     */
    private void appendPlayerDetails(Minecraft minecraft, List<String> lines)
    {
        if (minecraft.player == null)
        {
            return;
        }

        lines.add(section("PLAYER"));
        lines.add(label("Health: ") + healthColor(minecraft.player.getHealth())
            + format(minecraft.player.getHealth()) + muted(" / ") + value(format(minecraft.player.getMaxHealth()))
            + muted("  food ") + value(Integer.toString(minecraft.player.getFoodData().getFoodLevel()))
            + muted("  armor ") + value(Integer.toString(minecraft.player.getArmorValue())));
        lines.add(label("Speed: ") + value(format(horizontalSpeed(minecraft) * 20.0))
            + muted(" blocks/s  vertical ") + value(format((minecraft.player.getY() - minecraft.player.yOld) * 20.0)));
        lines.add(label("State: ") + value(playerMode(minecraft)) + muted("  ")
            + value(minecraft.player.onGround() ? "on ground" : "airborne") + muted("  effects ")
            + value(Integer.toString(minecraft.player.getActiveEffects().size())));
    }

    /**
     * Adds a ping line only when the connection has an entry for this player, then a TARGET
     * section with block or entity details, or "No target in reach" for a null, missed or other
     * kind of hit.
     */
    private void appendNetworkAndTarget(Minecraft minecraft, List<String> lines)
    {
        if (minecraft.player == null)
        {
            return;
        }

        PlayerInfo info = minecraft.getConnection() == null ? null
            : minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
        if (info != null)
        {
            int ping = info.getLatency();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        HitResult hit = minecraft.hitResult;
        if (hit == null || hit.getType() == HitResult.Type.MISS)
        {
            lines.add(muted("No target in reach"));
        }
        else if (hit instanceof BlockHitResult blockHit)
        {
            BlockPos pos = blockHit.getBlockPos();
            if (pos != null && minecraft.level != null)
            {
                BlockState state = minecraft.level.getBlockState(pos);
                Block block = state.getBlock();
                String name = block.getName().getString();
                lines.add(label("Block: ") + highlight(name) + muted("  ") + value(block.getDescriptionId()));
                lines.add(label("At: ") + value(pos.getX() + " " + pos.getY() + " " + pos.getZ()));
            }
            else
            {
                lines.add(muted("No target in reach"));
            }
        }
        else if (hit instanceof EntityHitResult entityHit)
        {
            Entity entity = entityHit.getEntity();
            if (entity != null)
            {
                lines.add(label("Entity: ") + highlight(entity.getDisplayName().getString()));
                lines.add(label("Distance: ") + value(format(minecraft.player.distanceTo(entity)))
                    + muted(" blocks"));
            }
            else
            {
                lines.add(muted("No target in reach"));
            }
        }
        else
        {
            lines.add(muted("No target in reach"));
        }
    }

    /**
     * Keeps the first line, which is the header, plus lines whose plain text holds one of a few
     * keys, in their original order; the PLAYER section line survives through its "-- player --"
     * text.
     */
    private static List<String> compactLeft(List<String> source)
    {
        List<String> result = new ArrayList<>();
        for (String line : source)
        {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:"))
            {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Keeps the first five lines no matter what, then only network, target, block, entity,
     * distance and looking-at lines.
     */
    private static List<String> compactRight(List<String> source)
    {
        List<String> result = new ArrayList<>();
        for (String line : source)
        {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:",
                "entity:", "distance:", "looking at:"))
            {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Draws both columns at 10 px per line from y = 2, each line with its own staggered progress.
     * Left lines slide from x = 12 to x = 2, and right lines start 10 px further from the right
     * edge than their final spot.
     */
    private static void drawAnimatedColumns(GuiGraphicsExtractor guiGraphics, Font font, int screenWidth,
                                            List<String> left, List<String> right, float progress)
    {
        for (int i = 0; i < left.size(); i++)
        {
            float lineProgress = lineProgress(progress, i);
            // Alpha never drops below 4; e.g. line progress 0.5 gives alpha 128 and slide round((1
            // - 0.875) * 10) = 1.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Alpha goes in the top byte of a white base color; color codes inside the string set
            // the visible colors.
            guiGraphics.text(font, left.get(i), 2 + slide, 2 + i * 10, (alpha << 24) | 0x00FFFFFF, true);
        }

        for (int i = 0; i < right.size(); i++)
        {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            float x = screenWidth - font.width(line) - 2.0F - slide;
            guiGraphics.text(font, line, Math.round(x), 2 + i * 10, (alpha << 24) | 0x00FFFFFF, true);
        }

        // Hardware widgets go left of the right column; if that would overlap the
        // left column, they move below the right column instead.
        int widgetX = screenWidth - widest(font, right) - HardwareWidgetRenderer.WIDGET_WIDTH - 10;
        int startY = 4;
        // E.g. screen 400, right column 150 and widget 82 give 400 - 150 - 82 - 10 = 158; a left
        // column 160 wide needs 172, so the widgets move to x = 316 below the right column.
        if (widgetX < widest(font, left) + 12)
        {
            widgetX = screenWidth - HardwareWidgetRenderer.WIDGET_WIDTH - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        // Widgets follow the overall progress, not a per-line stagger.
        int alpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.renderHardwareWidgets(guiGraphics, font, widgetX, startY, alpha, progress);
    }

    private static int widest(Font font, List<String> lines)
    {
        int width = 0;
        for (String line : lines)
        {
            width = Math.max(width, font.width(line));
        }
        return width;
    }

    /**
     * Horizontal distance moved since the previous tick position; 0 without a player.
     */
    private static double horizontalSpeed(Minecraft minecraft)
    {
        if (minecraft.player == null)
        {
            return 0.0D;
        }

        double x = minecraft.player.getX() - minecraft.player.xOld;
        double z = minecraft.player.getZ() - minecraft.player.zOld;
        return Math.sqrt(x * x + z * z);
    }

    private static String playerMode(Minecraft minecraft)
    {
        if (minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() != null)
        {
            return minecraft.gameMode.getPlayerMode().getName();
        }
        return "unknown";
    }

    /**
     * Each line starts 0.01 later than the one above and is complete at 0.86 plus its delay. Line
     * 0 finishes at 0.86 and line 10 at 0.96. Lines past index 14 start with line 14, so every
     * line is complete at progress 1.
     */
    private static float lineProgress(float globalProgress, int lineIndex)
    {
        float stagger = 0.010F;
        return clamp((globalProgress - Math.min(lineIndex, 14) * stagger) / 0.86F);
    }

    /**
     * Computes 1 - (1 - v)^3, which rises fast and then levels off, e.g. 0.5 gives 0.875; expects
     * v in 0..1.
     */
    private static float easeOutCubic(float value)
    {
        float remaining = 1.0F - value;
        return 1.0F - remaining * remaining * remaining;
    }

    private static float clamp(float value)
    {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static boolean containsAny(String text, String... values)
    {
        for (String value : values)
        {
            if (text.contains(value))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyword checks run on this plain text so that color codes do not break the matches.
     */
    private static String withoutFormatting(String value)
    {
        return ChatFormatting.stripFormatting(value);
    }

    /**
     * Two decimals with a dot whatever the user's locale, e.g. 4.0 gives "4.00".
     */
    private static String format(double value)
    {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The leading "" makes each + a String concatenation of the formatting codes and the text.
     */
    private static String header(String text)
    {
        return "" + ChatFormatting.AQUA + ChatFormatting.BOLD + text;
    }

    private static String section(String text)
    {
        return "" + ChatFormatting.DARK_AQUA + "-- " + text + " --";
    }

    private static String label(String text)
    {
        return "" + ChatFormatting.GRAY + text;
    }

    private static String value(String text)
    {
        return "" + ChatFormatting.WHITE + text;
    }

    private static String muted(String text)
    {
        return "" + ChatFormatting.DARK_GRAY + text;
    }

    private static String accent(String text)
    {
        return "" + ChatFormatting.GOLD + text;
    }

    private static String highlight(String text)
    {
        return "" + ChatFormatting.YELLOW + text;
    }

    /**
     * Above 12 is green, above 6 yellow, else red; exactly 12.0 is yellow.
     */
    private static String healthColor(float health)
    {
        return health > 12.0F ? ChatFormatting.GREEN.toString()
            : health > 6.0F ? ChatFormatting.YELLOW.toString() : ChatFormatting.RED.toString();
    }

    /**
     * Below 90 ms is green, below 180 yellow, else red; exactly 90 is yellow.
     */
    private static String pingColor(int ping)
    {
        return ping < 90 ? ChatFormatting.GREEN.toString()
            : ping < 180 ? ChatFormatting.YELLOW.toString() : ChatFormatting.RED.toString();
    }
}
