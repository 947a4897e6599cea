/*
 * Restyles the debug text columns that Forge passes to the Text overlay event, extends them with
 * its own lines, and draws them itself with a fade-and-slide animation. On each Text event it
 * recolors the native lines and appends player, network and target sections. When the two columns
 * would collide it trims both, caches the result, draws it and empties the event's lists. The Post
 * handler runs for the ALL element, notices when f_92063_ turns off, and replays the cached
 * columns with a falling progress for 250 ms. Both handlers share the timing fields, so one
 * instance must receive both events for the closing animation to play.
 */
package com.sellerel.debugcanvas.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DebugOverlay118 {
    /**
     * Length of both the opening and closing animation, and also the longest gap between drawn
     * frames that still counts as the same appearance.
     */
    private static final long ANIMATION_DURATION_MS = 250L;
    /**
     * Reset whenever the overlay was not drawn within the previous 250 ms, so every reopening
     * replays the opening animation.
     */
    private long appearanceStartedAt;
    private long closingStartedAt;
    private boolean wasDebugEnabled;
    private long lastRenderTime;
    /**
     * Last drawn columns, empty until the first Text event; the Post handler replays them only
     * while the left one is non-empty.
     */
    private List<String> cachedLeft = new ArrayList<>();
    private List<String> cachedRight = new ArrayList<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRenderOverlayText(final RenderGameOverlayEvent.Text event) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Only while the debug screen (F3) is shown with a player and world loaded
        if (!minecraft.f_91066_.f_92063_ || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

        final long now = System.currentTimeMillis();

        // A first frame, or a frame after a pause longer than the animation, starts a new
        // appearance; consecutive frames keep the original start time.
        if (!wasDebugEnabled || now - lastRenderTime > ANIMATION_DURATION_MS)
            appearanceStartedAt = now;

        lastRenderTime = now;
        wasDebugEnabled = true;

        // Only the native lines are decorated, so the header treatment applies to their first line
        // and never to the appended sections.
        List<String> left = decorateNative(event.getLeft(), true);
        List<String> right = decorateNative(event.getRight(), false);
        appendPlayerDetails(minecraft, left);
        appendNetworkAndTarget(minecraft, right);

        // Check width and fallback if needed
        Font font = minecraft.f_91062_;
        int screenWidth = minecraft.m_91268_().m_85445_();
        // The 12 pixels are a minimum gap between columns, e.g. widths 200 and 150 on a 320-wide
        // screen give 362 > 320, so both columns are compacted.
        if (widest(font, left) + widest(font, right) + 12 > screenWidth) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // Cache computed output for the closing animation
        cachedLeft = new ArrayList<>(left);
        cachedRight = new ArrayList<>(right);

        // Linear global progress, e.g. 125 ms after the start gives 0.5; per-line delay and easing
        // are applied later in drawAnimatedColumns.
        final float progress = clamp((now - appearanceStartedAt) / (float) ANIMATION_DURATION_MS);
        drawAnimatedColumns(event.getMatrixStack(), font, screenWidth, left, right, progress);

        // Clear the native lines so Forge does not draw them again
        event.getLeft().clear();
        event.getRight().clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderOverlayPost(final RenderGameOverlayEvent.Post event) {
        // Filtering on ALL limits the closing replay to one draw per frame instead of one per
        // overlay element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        long now = System.currentTimeMillis();

        // Runs only on the first frame after the flag turns off, so closingStartedAt marks that
        // moment and is not pushed forward afterwards.
        if (wasDebugEnabled && !minecraft.f_91066_.f_92063_) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }

        if (!minecraft.f_91066_.f_92063_ && !cachedLeft.isEmpty()) {
            long elapsed = now - closingStartedAt;
            if (elapsed < ANIMATION_DURATION_MS) {
                float closeProgress = clamp(elapsed / (float) ANIMATION_DURATION_MS);
                // Progress falls from 1 to 0 with easing, e.g. elapsed 125 ms gives 0.5, eased
                // 0.875, so progress is 0.125 and most of the fade happens early.
                float progress = 1.0f - easeOutCubic(closeProgress);
                Font font = minecraft.f_91062_;
                int screenWidth = minecraft.m_91268_().m_85445_();
                drawAnimatedColumns(event.getMatrixStack(), font, screenWidth, cachedLeft, cachedRight, progress);
            }
        }
    }

    private static List<String> decorateNative(final List<String> nativeLines, final boolean leftColumn) {
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            final String plain = withoutFormatting(nativeLines.get(i));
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

    private static String cleanHeader(final String text) {
        // Collapses a path segment repeated right after itself, matched case-insensitively, so
        // "/abc/abc" becomes "/abc".
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    /**
     * The first matching keyword group picks the color, so order matters: "Chunk: ..." is green
     * even though it also contains "c:".
     */
    private static String decorateNativeLine(String line, final boolean leftColumn) {
        final String lower = line.toLowerCase(Locale.ROOT).trim();
        ChatFormatting valueColor = ChatFormatting.WHITE;
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = ChatFormatting.GREEN;
        } else if (containsAny(
                lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood", "copper", "amethyst",
                "deepslate", "caves", "peaks", "slopes", "meadow", "grove")) {
            valueColor = ChatFormatting.AQUA;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = ChatFormatting.GOLD;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = ChatFormatting.YELLOW;
        }

        // Server lines are never split at a colon and keep one color for the whole line.
        if (lower.contains("server")) {
            if (lower.contains("\"forge\"") || lower.contains("forge server")) {
                // Removes "forge" with optional quotes and trailing spaces, so "\"forge\" server"
                // becomes "Integrated server".
                line = line.replaceAll("(?i)\"?forge\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return valueColor + line;
        }

        final int colon = line.indexOf(':');
        // Splits only when a colon appears within the first 24 characters and not at index 0, e.g.
        // "XYZ: 1 / 2 / 3" gives a gray "XYZ: " label and a green value.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    /**
     * Reads f_91074_ without a null check, which relies on the guard in onRenderOverlayText.
     */
    private void appendPlayerDetails(final Minecraft minecraft, final List<String> lines) {
        lines.add(section("PLAYER"));
        lines.add(label("Health: ") + healthColor(minecraft.f_91074_.m_21223_()) + format(minecraft.f_91074_.m_21223_()) + muted(" / ") + value(format(minecraft.f_91074_.m_21233_())) + muted("  food ") + value(Integer.toString(minecraft.f_91074_.m_36324_().m_38702_())) + muted("  armor ") + value(Integer.toString(minecraft.f_91074_.m_21230_())));
        // Per-tick position change times 20, so a change of 0.1 between the current and previous
        // position shows as 2.00.
        lines.add(label("Speed: ") + value(format(horizontalSpeed(minecraft) * 20.0D)) + muted(" blocks/s  vertical ") + value(format((minecraft.f_91074_.m_20186_() - minecraft.f_91074_.f_19791_) * 20.0D)));
        lines.add(label("State: ") + value(playerMode(minecraft)) + muted("  ") + value(minecraft.f_91074_.m_20096_() ? "on ground" : "airborne") + muted("  effects ") + value(Integer.toString(minecraft.f_91074_.m_21220_().size())));
    }

    private void appendNetworkAndTarget(final Minecraft minecraft, final List<String> lines) {
        // Without a connection or a matching PlayerInfo the network line is omitted rather than
        // shown as empty.
        final PlayerInfo info = minecraft.m_91403_() == null ? null : minecraft.m_91403_().m_104949_(minecraft.f_91074_.m_142081_());
        if (info != null) {
            final int ping = info.m_105330_();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        final HitResult hit = minecraft.f_91077_;
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) {
            lines.add(muted("No target in reach"));
            return;
        }

        if (hit instanceof final BlockHitResult blockHit) {
            final BlockPos pos = blockHit.m_82425_();
            if (pos == null || minecraft.f_91073_ == null) {
                lines.add(muted("No target in reach"));
                return;
            }

            final BlockState state = minecraft.f_91073_.m_8055_(pos);
            final Block block = state.m_60734_();
            final ResourceLocation regName = block.getRegistryName();
            // Falls back to the display name when the block has no registry name.
            final String name = regName == null ? block.m_49954_().getString() : regName.toString();
            lines.add(label("Block: ") + highlight(block.m_49954_().getString()) + muted("  ") + value(name));
            lines.add(label("At: ") + value(pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()));
        } else if (hit instanceof final EntityHitResult entityHit) {
            final Entity entity = entityHit.m_82443_();
            if (entity == null) {
                lines.add(muted("No target in reach"));
                return;
            }
            lines.add(label("Entity: ") + highlight(entity.m_5446_().getString()));
            lines.add(label("Distance: ") + value(format(minecraft.f_91074_.m_20270_(entity))) + muted(" blocks"));
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    /**
     * Keeps the first line (the header) and only lines with key words; "-- player --" matches the
     * lowercased PLAYER section line.
     */
    private static List<String> compactLeft(final List<String> source) {
        final List<String> result = new ArrayList<>();
        for (String line : source) {
            final String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Keeps the first five lines unconditionally, then only network and target related lines.
     */
    private static List<String> compactRight(final List<String> source) {
        final List<String> result = new ArrayList<>();
        for (String line : source) {
            final String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Rows are 10 pixels apart starting at y 2, and colors are white with alpha in the top byte;
     * e.g. a line progress of 0.5 gives alpha 128 and a slide of round(0.125 * 10) = 1.
     */
    private static void drawAnimatedColumns(final PoseStack poseStack, final Font font, final int screenWidth, final List<String> left, final List<String> right, final float progress) {
        for (int i = 0; i < left.size(); i++) {
            final String line = left.get(i);
            final float lineProgress = lineProgress(progress, i);
            final int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            final int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            font.m_92750_(poseStack, line, 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        for (int i = 0; i < right.size(); i++) {
            final String line = right.get(i);
            final float lineProgress = lineProgress(progress, i);
            final int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            final int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Right-aligned with a 2-pixel margin, sliding in from the left as the left column
            // slides in from the right.
            float x = screenWidth - font.m_92895_(line) - 2.0F - slide;
            font.m_92750_(poseStack, line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        int startY = 4;
        // The 82-pixel widget goes 10 pixels left of the right column; e.g. screen 320 and right
        // width 150 give x 78, which is under a left width of 100 + 12, so the widget moves to x
        // 236 below the right column.
        int widgetX = screenWidth - widest(font, right) - 82 - 10;
        if (widgetX < widest(font, left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }

        // The widgets fade with the global progress, not with any line's delayed progress.
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.renderHardwareWidgets(poseStack, font, widgetX, startY, widgetAlpha, progress);
    }

    /**
     * Returns 0 for an empty list.
     */
    private static int widest(final Font font, final List<String> lines) {
        int width = 0;
        for (String line : lines) width = Math.max(width, font.m_92895_(line));
        return width;
    }

    /**
     * Horizontal distance between the current and previous positions in x and z, ignoring the
     * vertical axis.
     */
    private static double horizontalSpeed(final Minecraft minecraft) {
        final double x = minecraft.f_91074_.m_20185_() - minecraft.f_91074_.f_19790_;
        final double z = minecraft.f_91074_.m_20189_() - minecraft.f_91074_.f_19792_;
        return Math.sqrt(x * x + z * z);
    }

    private static String playerMode(final Minecraft minecraft) {
        // Falls back to "unknown" when either f_91072_ or its m_105295_ result is null.
        return minecraft.f_91072_ == null || minecraft.f_91072_.m_105295_() == null ? "unknown" : minecraft.f_91072_.m_105295_().m_46405_();
    }

    private static float lineProgress(final float globalProgress, final int lineIndex) {
        // Each line starts 0.01 later than the one above, and the division by 0.86 makes line 0
        // finish at global progress 0.86. Line 14 finishes exactly at 1.0, and the lines past it
        // start and finish with it.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.01F) / 0.86F);
    }

    /**
     * Fast start and slow finish, e.g. 0.5 maps to 1 - 0.125 = 0.875; 0 and 1 map to themselves.
     */
    private static float easeOutCubic(final float value) {
        final float remaining = 1.0F - value;
        return 1.0F - remaining * remaining * remaining;
    }

    private static float clamp(final float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static boolean containsAny(final String text, final String... values) {
        for (String value : values) {
            if (text.contains(value)) return true;
        }
        return false;
    }

    /**
     * All keyword tests in this class run on this stripped text, so formatting codes cannot break
     * a match.
     */
    private static String withoutFormatting(final String value) {
        return ChatFormatting.m_126649_(value);
    }

    private static String format(final double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(final String text) {
        // The empty string forces string concatenation of the two enum values.
        return (ChatFormatting.AQUA + "" + ChatFormatting.BOLD + text);
    }

    private static String section(final String text) {
        return (ChatFormatting.DARK_AQUA + "-- " + text + " --");
    }

    private static String label(final String text) {
        return (ChatFormatting.GRAY + text);
    }

    private static String value(final String text) {
        return (ChatFormatting.WHITE + text);
    }

    private static String muted(final String text) {
        return (ChatFormatting.DARK_GRAY + text);
    }

    private static String accent(final String text) {
        return (ChatFormatting.GOLD + text);
    }

    private static String highlight(final String text) {
        return (ChatFormatting.YELLOW + text);
    }

    private static String healthColor(final float health) {
        // Thresholds are exclusive, so 20 is green, 10 is yellow and exactly 6 is red.
        return health > 12.0F ? ChatFormatting.GREEN.toString() : health > 6.0F ? ChatFormatting.YELLOW.toString() : ChatFormatting.RED.toString();
    }

    private static String pingColor(final int ping) {
        // 89 is green, 90 to 179 are yellow, and 180 or more is red.
        return ping < 90 ? ChatFormatting.GREEN.toString() : ping < 180 ? ChatFormatting.YELLOW.toString() : ChatFormatting.RED.toString();
    }
}
