/*
 * Draws a restyled two-column debug screen that fades and slides in when shown and replays itself
 * fading out after it is hidden. captureLeft stores the game's left lines, and
 * renderCapturedColumns then recolors both columns, appends player, network and target sections,
 * trims both columns when they would overlap, caches the result and draws it together with the
 * hardware widgets. renderClosingAnimation redraws those cached columns with falling progress for
 * 250 ms once the debug screen turns off. captureLeft should run before renderCapturedColumns in a
 * frame, because otherwise the left column is built from the previous capture.
 */
package com.sellerel.debugcanvas.client;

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

public final class DebugOverlay120 {
    /**
     * Sets the length of both the opening and the closing animation. It is also the longest gap
     * between rendered frames that still counts as one continuous display.
     */
    private static final long ANIMATION_DURATION_MS = 250L;
    public static final DebugOverlay120 INSTANCE = new DebugOverlay120();

    /**
     * Replaced on each captureLeft call and read by the next renderCapturedColumns.
     */
    private List<String> pendingLeft = new ArrayList<>();
    /**
     * Holds the last fully built columns so the closing animation can draw them after the game
     * stops supplying lines. It stays empty until the first render.
     */
    private List<String> cachedLeft = new ArrayList<>();
    private List<String> cachedRight = new ArrayList<>();
    private long appearanceStartedAt;
    private long lastRenderTime;
    /**
     * Set on each shown frame and cleared by renderClosingAnimation when the screen is hidden.
     * That true-to-false change is what starts the closing animation.
     */
    private boolean wasDebugEnabled;
    private long closingStartedAt;

    public void captureLeft(List<String> nativeLeft) {
        // Copies the list, so later changes to the caller's list do not reach the next render.
        pendingLeft = new ArrayList<>(nativeLeft);
    }

    public void renderCapturedColumns(GuiGraphicsExtractor guiGraphics, List<String> nativeRight) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns before any state changes, so a hidden screen leaves the caches intact for the
        // closing animation.
        if (!minecraft.getDebugOverlay().showDebugScreen() || minecraft.player == null || minecraft.level == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Restarts the opening animation when the screen has just turned on or frames stopped for
        // more than 250 ms. For example, a 300 ms gap between renders counts as reopening.
        if (!wasDebugEnabled || now - lastRenderTime > ANIMATION_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        wasDebugEnabled = true;

        // Uses whatever captureLeft stored last, which may come from an earlier frame.
        List<String> left = decorateNative(pendingLeft, true);
        List<String> right = decorateNative(nativeRight, false);
        // The extra sections are appended after decoration, so they keep their own colors and
        // never take the header styling given to index 0.
        appendPlayerDetails(minecraft, left);
        appendNetworkAndTarget(minecraft, right);

        Font font = minecraft.font;
        int screenWidth = guiGraphics.guiWidth();
        // Twelve pixels is the minimum gap between the columns. For example, widths of 200 and 190
        // on a 400 px screen give 402, so both columns are cut down to their key lines.
        if (widest(font, left) + widest(font, right) + 12 > screenWidth) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        cachedLeft = new ArrayList<>(left);
        cachedRight = new ArrayList<>(right);

        // Runs linearly from 0 to 1 over 250 ms, so 125 ms after the start it is 0.5. Easing is
        // applied per line inside drawAnimatedColumns.
        float progress = clamp((now - appearanceStartedAt) / (float) ANIMATION_DURATION_MS);
        drawAnimatedColumns(guiGraphics, font, screenWidth, left, right, progress);
    }

    public void renderClosingAnimation(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // Fires once per hide: it records the moment the screen was turned off.
        if (wasDebugEnabled && !minecraft.getDebugOverlay().showDebugScreen()) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }

        // Also skips drawing when no frame was ever rendered, since there is nothing to replay.
        if (minecraft.getDebugOverlay().showDebugScreen() || cachedLeft.isEmpty()) {
            return;
        }

        long elapsed = now - closingStartedAt;
        if (elapsed >= ANIMATION_DURATION_MS) {
            return;
        }

        float closeProgress = clamp(elapsed / (float) ANIMATION_DURATION_MS);
        // Eases and then inverts, so the columns lose most of their opacity early. For example,
        // 125 ms gives closeProgress 0.5, eased 0.875, and progress 0.125.
        float progress = 1.0F - easeOutCubic(closeProgress);
        Font font = minecraft.font;
        int screenWidth = graphics.guiWidth();
        drawAnimatedColumns(graphics, font, screenWidth, cachedLeft, cachedRight, progress);
    }

    private static List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            // Strips the game's own color codes, so keyword matching sees plain text and the new
            // colors are not overridden.
            String plain = withoutFormatting(nativeLines.get(i));
            if (plain.trim().isEmpty()) {
                result.add("");
            } else if (i == 0) {
                String cleaned = cleanHeader(plain);
                result.add(header(cleaned) + muted("  |  ") + accent("DebugCanvas"));
            } else {
                result.add(decorateNativeLine(plain, leftColumn));
            }
        }
        return result;
    }

    private static String cleanHeader(String text) {
        // Collapses a path segment that repeats itself, ignoring case, so "/ab/ab" becomes "/ab".
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    private static String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        ChatFormatting valueColor = ChatFormatting.WHITE;
        // The first matching group wins, so the order of these checks sets priority; a line with
        // both "chunk:" and "light" turns green. The gold group applies only to the right column.
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = ChatFormatting.GREEN;
        } else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood", "deep dark", "mangrove", "sculk", "ancient city")) {
            valueColor = ChatFormatting.AQUA;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = ChatFormatting.GOLD;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = ChatFormatting.YELLOW;
        }

        // Server lines skip the label split. Their quotes are removed, and a quoted forge brand is
        // replaced with "Integrated ".
        if (lower.contains("server")) {
            if (lower.contains("\"forge\"") || lower.contains("forge server")) {
                line = line.replaceAll("(?i)\"?forge\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return valueColor + line;
        }

        // Treats a colon within the first 24 characters as the end of a label, and any later
        // colons stay in the value. For example, "Mem: 40%" becomes a gray "Mem: " followed by a
        // colored "40%". A colon at index 0 is not split.
        int colon = line.indexOf(':');
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    private void appendPlayerDetails(Minecraft minecraft, List<String> lines) {
        if (minecraft.player == null) {
            return;
        }

        lines.add(section("PLAYER"));
        lines.add(label("Health: ") + healthColor(minecraft.player.getHealth()) + format(minecraft.player.getHealth())
                + muted(" / ") + value(format(minecraft.player.getMaxHealth()))
                + muted("  food ") + value(Integer.toString(minecraft.player.getFoodData().getFoodLevel()))
                + muted("  armor ") + value(Integer.toString(minecraft.player.getArmorValue())));
        // Multiplies movement since the previous tick by 20 ticks per second, so 0.2 blocks per
        // tick shows as 4.00. The vertical value keeps its sign.
        lines.add(label("Speed: ") + value(format(horizontalSpeed(minecraft) * 20.0)) + muted(" blocks/s  vertical ")
                + value(format((minecraft.player.getY() - minecraft.player.yOld) * 20.0)));
        lines.add(label("State: ") + value(playerMode(minecraft)) + muted("  ")
                + value(minecraft.player.onGround() ? "on ground" : "airborne") + muted("  effects ")
                + value(Integer.toString(minecraft.player.getActiveEffects().size())));
    }

    private void appendNetworkAndTarget(Minecraft minecraft, List<String> lines) {
        if (minecraft.player == null) {
            return;
        }

        // The network line is added only when both a connection and this player's list entry
        // exist; otherwise it is left out.
        PlayerInfo info = minecraft.getConnection() == null
                ? null
                : minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
        if (info != null) {
            int ping = info.getLatency();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        HitResult hit = minecraft.hitResult;
        // Every branch adds at least one line under the TARGET header. A miss, a null position,
        // level or entity, or any other hit type all show "No target in reach".
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            lines.add(muted("No target in reach"));
        } else if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            if (pos == null || minecraft.level == null) {
                lines.add(muted("No target in reach"));
            } else {
                BlockState state = minecraft.level.getBlockState(pos);
                Block block = state.getBlock();
                String name = block.getName().getString();
                lines.add(label("Block: ") + highlight(name) + muted("  ") + value(block.getDescriptionId()));
                lines.add(label("At: ") + value(pos.getX() + " " + pos.getY() + " " + pos.getZ()));
            }
        } else if (hit instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.getEntity();
            if (entity == null) {
                lines.add(muted("No target in reach"));
            } else {
                lines.add(label("Entity: ") + highlight(entity.getDisplayName().getString()));
                lines.add(label("Distance: ") + value(format(minecraft.player.distanceTo(entity)))
                        + muted(" blocks"));
            }
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    private static List<String> compactLeft(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // Always keeps the first line, the title, and then only lines with these key words.
            // "-- player --" matches the section() header.
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --",
                    "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    private static List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // Keeps the first five lines whatever they say, then only the network and target
            // lines.
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:", "entity:",
                    "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    private static void drawAnimatedColumns(
            GuiGraphicsExtractor graphics,
            Font font,
            int screenWidth,
            List<String> left,
            List<String> right,
            float progress
    ) {
        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // Alpha never drops below 4. For example, a line at progress 0.5 gets alpha 128 and a
            // slide of round(0.125 × 10) = 1 px.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Rows are 10 px apart starting at y 2. Left lines start 10 px to the right and settle
            // at x 2.
            graphics.text(font, left.get(i), 2 + slide, 2 + i * 10, (alpha << 24) | 0x00FFFFFF, true);
        }

        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Right-aligns each line with a 2 px margin. The slide starts it 10 px left of its
            // final place.
            float x = screenWidth - font.width(line) - 2.0F - slide;
            graphics.text(font, line, Math.round(x), 2 + i * 10, (alpha << 24) | 0x00FFFFFF, true);
        }

        // Place the widgets beside the right column, or below it when the columns leave no room.
        int startY = 4;
        // Puts the widgets 10 px left of the right column, and moves them only if they would come
        // within 12 px of the left column's widest line. Below the right column, five lines give
        // startY 58.
        int widgetX = screenWidth - widest(font, right) - HardwareWidgetRenderer.WIDGET_WIDTH - 10;
        if (widgetX < widest(font, left) + 12) {
            widgetX = screenWidth - HardwareWidgetRenderer.WIDGET_WIDTH - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        // The widgets fade with the overall progress rather than a per-line value.
        int alpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.renderHardwareWidgets(graphics, font, widgetX, startY, alpha, progress);
    }

    private static int widest(Font font, List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
        }
        return width;
    }

    private static double horizontalSpeed(Minecraft minecraft) {
        if (minecraft.player == null) {
            return 0.0;
        }
        double x = minecraft.player.getX() - minecraft.player.xOld;
        double z = minecraft.player.getZ() - minecraft.player.zOld;
        return Math.sqrt(x * x + z * z);
    }

    private static String playerMode(Minecraft minecraft) {
        if (minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() != null) {
            return minecraft.gameMode.getPlayerMode().getName();
        }
        return "unknown";
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Line i lags by 0.01·i and is full at 0.86 + 0.01·i. Line 10 starts at 0.10 and is full
        // at 0.96; a line past index 14 starts with line 14, so it is full when progress reaches 1.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.01F) / 0.86F);
    }

    private static float easeOutCubic(float value) {
        // Computes 1 − (1 − v)³, so 0.5 maps to 0.875: fast at first, slow at the end.
        float remaining = 1.0F - value;
        return 1.0F - remaining * remaining * remaining;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static String withoutFormatting(String value) {
        return ChatFormatting.stripFormatting(value);
    }

    private static String format(double value) {
        // Always prints two decimals with a "." separator, whatever the system locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        return "" + ChatFormatting.AQUA + ChatFormatting.BOLD + text;
    }

    private static String section(String text) {
        return "" + ChatFormatting.DARK_AQUA + "-- " + text + " --";
    }

    private static String label(String text) {
        return "" + ChatFormatting.GRAY + text;
    }

    private static String value(String text) {
        return "" + ChatFormatting.WHITE + text;
    }

    private static String muted(String text) {
        return "" + ChatFormatting.DARK_GRAY + text;
    }

    private static String accent(String text) {
        return "" + ChatFormatting.GOLD + text;
    }

    private static String highlight(String text) {
        return "" + ChatFormatting.YELLOW + text;
    }

    private static String healthColor(float health) {
        // Above 12 is green, above 6 up to 12 is yellow, and 6 or less is red, so exactly 12.0
        // shows yellow.
        return health > 12.0F
                ? ChatFormatting.GREEN.toString()
                : health > 6.0F ? ChatFormatting.YELLOW.toString() : ChatFormatting.RED.toString();
    }

    private static String pingColor(int ping) {
        // Below 90 ms is green, 90 to 179 is yellow, and 180 or more is red.
        return ping < 90
                ? ChatFormatting.GREEN.toString()
                : ping < 180 ? ChatFormatting.YELLOW.toString() : ChatFormatting.RED.toString();
    }
}
