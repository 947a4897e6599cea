/*
 * Draws the debug text as two columns of color-coded lines that fade and slide in over 250 ms when
 * shown, and fade back out after it is hidden. onDebugText rebuilds both columns every frame from
 * the event's native lines plus extra player, network and target lines. It compacts them when they
 * would overlap, draws them, caches them and empties the event's lists. onRenderGuiOverlayPost
 * runs after the chat panel overlay, spots the change from shown to hidden through the shared
 * wasDebugEnabled flag, and replays the cached lines with falling progress. Both handlers share
 * drawAnimatedColumns, which staggers each line's timing and places hardware widgets under the
 * right column.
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
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Replaces the vanilla debug text with animated, color-coded columns.
 */
public final class DebugOverlay119 {

    /**
     * Length of both the opening and closing animations in milliseconds; progress values are
     * elapsed time divided by this.
     */
    private static final long ANIM_MS = 250L;

    // Debug open/close lifecycle
    private long  appearanceStartedAt;   // first frame debug is visible
    /**
     * Set when onRenderGuiOverlayPost sees debug go from shown to hidden; the close-out animation
     * runs while now minus this is below ANIM_MS.
     */
    private long  closingStartedAt;      // debug just closed
    /**
     * Starts at 0, so the first frame always sees a gap above ANIM_MS and restarts the opening
     * animation.
     */
    private long  lastRenderTime;        // last frame debug was actually drawn
    /**
     * Set by onDebugText and cleared by onRenderGuiOverlayPost; together they use it to catch the
     * moment debug turns off exactly once.
     */
    private boolean wasDebugEnabled;

    // Cached lines, used to render the closing animation after debug is turned off.
    private List<String> cachedLeft  = new ArrayList<>();
    /**
     * Both lists stay filled after closing; the close-out check relies on elapsed time, not on
     * clearing them.
     */
    private List<String> cachedRight = new ArrayList<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before touching any state unless mc.f_91066_.f_92063_ is true and f_91074_ and
        // f_91073_ are non-null, so skipped frames don't refresh lastRenderTime.
        if (!mc.f_91066_.f_92063_ || mc.f_91074_ == null || mc.f_91073_ == null) return;

        long now = System.currentTimeMillis();
        if (!wasDebugEnabled) { appearanceStartedAt = now; }
        // If the debug screen was closed and reopened, the gap will be long;
        // restart the animation so it plays each time F3 is toggled.
        if (now - lastRenderTime > ANIM_MS) { appearanceStartedAt = now; }
        // Must come after the gap check above; updating it first would make the gap always zero.
        lastRenderTime = now;
        wasDebugEnabled = true;

        // Decoration runs on the native lines before extras are appended, so the header rule for
        // index 0 applies only to the first native line.
        List<String> left  = decorateNative(event.getLeft(), true);
        List<String> right = decorateNative(event.getRight(), false);
        appendPlayerDetails(mc, left);
        appendNetworkAndTarget(mc, right);

        Font font        = mc.f_91062_;
        int  screenWidth = mc.m_91268_().m_85445_();
        // 12 pixels is the minimum gap between columns; e.g. widest left 200 + widest right 180 +
        // 12 = 392 exceeds a 380-wide screen, so both columns are compacted.
        if (widest(font, left) + widest(font, right) + 12 > screenWidth) {
            left  = compactLeft(left);
            right = compactRight(right);
        }

        // Cache for the closing animation
        cachedLeft  = new ArrayList<>(left);
        // Copies, so the close-out animation keeps this frame's lines after later frames reassign
        // left and right.
        cachedRight = new ArrayList<>(right);

        // Opening progress is linear in time, and easing is applied per line inside
        // drawAnimatedColumns; at 125 ms progress is 0.5.
        float progress = clamp((now - appearanceStartedAt) / (float) ANIM_MS);
        drawAnimatedColumns(event.getPoseStack(), font, screenWidth, left, right, progress);
        // Emptied after drawing, so the event's lists carry no lines onward.
        event.getLeft().clear();
        event.getRight().clear();
    }

    // ── Chat-panel post event: detects debug being turned off and draws the close-out animation ──

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderGuiOverlayPost(RenderGuiOverlayEvent.Post event) {
        // Acts once per frame, only after the chat panel overlay, which gives a hook that still
        // fires while debug is hidden.
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();

        // True only on the first hidden frame after a shown one, which stamps the start of the
        // close-out.
        if (wasDebugEnabled && !mc.f_91066_.f_92063_) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }

        // Draw the close-out animation using cached lines
        if (!mc.f_91066_.f_92063_ && !cachedLeft.isEmpty()) {
            long  closeElapsed = now - closingStartedAt;
            if (closeElapsed < ANIM_MS) {
                float closeProgress = clamp(closeElapsed / (float) ANIM_MS);
                // Reverses the opening: at 125 ms closeProgress is 0.5 and easeOutCubic gives
                // 0.875, so progress is 0.125 and the lines are mostly faded; past 250 ms nothing
                // is drawn.
                float progress      = 1.0f - easeOutCubic(closeProgress);
                Font  font          = mc.f_91062_;
                int   screenWidth   = mc.m_91268_().m_85445_();
                drawAnimatedColumns(event.getPoseStack(), font, screenWidth,
                        cachedLeft, cachedRight, progress);
            }
        }
    }

    // ── Content builders ─────────────────────────────────────────────────────

    private static List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        // Blank native lines stay as blank entries, so the vertical spacing of the native groups
        // is kept.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            String plain = withoutFormatting(nativeLines.get(i));
            if (plain.trim().isEmpty()) {
                result.add("");
            } else if (i == 0) {
                String cleaned = cleanHeader(plain);
                // The first native line becomes a bold header followed by a gold tag.
                result.add(header(cleaned) + muted("  |  ") + accent("DebugCanvas"));
            } else {
                result.add(decorateNativeLine(plain, leftColumn));
            }
        }
        return result;
    }

    private static String cleanHeader(String text) {
        // Collapses a repeated path segment, so "/x/x" becomes "/x".
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    private static String decorateNativeLine(String line, boolean leftColumn) {
        // The value color comes from the first matching keyword group, checked in order, so a line
        // holding both "xyz" and "fps" is green; the gold group applies only to the right column,
        // and lines with no match stay white.
        String lower      = line.toLowerCase(Locale.ROOT).trim();
        ChatFormatting vc = ChatFormatting.WHITE;
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            vc = ChatFormatting.GREEN;
        } else if (containsAny(lower, "biome", "light", "local difficulty", "fluid",
                "sounds", "mood", "deep dark", "mangrove", "sculk", "ancient city")) {
            vc = ChatFormatting.AQUA;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            vc = ChatFormatting.GOLD;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            // Loose keys such as "c:" and "tx" match many lines, so this group is checked last.
            vc = ChatFormatting.YELLOW;
        }
        // Server lines skip the label split and get the whole line in the chosen color; a quoted
        // forge name is replaced, e.g. '"forge" server' becomes 'Integrated server', otherwise
        // every double quote is removed.
        if (lower.contains("server")) {
            if (lower.contains("\"forge\"") || lower.contains("forge server")) {
                line = line.replaceAll("(?i)\"?forge\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return vc + line;
        }
        int colon = line.indexOf(':');
        // The text up to a colon at index 1 to 23 becomes a gray label, e.g. "XYZ: 1 2 3" gives
        // label "XYZ: " then the color and "1 2 3"; a colon at 0 or past 23 leaves the line whole.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + vc + line.substring(colon + 1).trim();
        }
        return vc + line;
    }

    private void appendPlayerDetails(Minecraft mc, List<String> lines) {
        // Adds a PLAYER section with three lines, and does nothing when f_91074_ is null.
        if (mc.f_91074_ == null) return;
        lines.add(section("PLAYER"));
        lines.add(label("Health: ")
                + healthColor(mc.f_91074_.m_21223_()) + format(mc.f_91074_.m_21223_())
                + muted(" / ") + value(format(mc.f_91074_.m_21233_()))
                + muted("  food ") + value(Integer.toString(mc.f_91074_.m_36324_().m_38702_()))
                + muted("  armor ") + value(Integer.toString(mc.f_91074_.m_21230_())));
        // Both speeds are scaled by 20 to give the blocks/s figures shown.
        lines.add(label("Speed: ")
                + value(format(horizontalSpeed(mc) * 20.0))
                + muted(" blocks/s  vertical ")
                + value(format((mc.f_91074_.m_20186_() - mc.f_91074_.f_19791_) * 20.0)));
        lines.add(label("State: ")
                + value(playerMode(mc)) + muted("  ")
                + value(mc.f_91074_.m_20096_() ? "on ground" : "airborne")
                + muted("  effects ")
                + value(Integer.toString(mc.f_91074_.m_21220_().size())));
    }

    private void appendNetworkAndTarget(Minecraft mc, List<String> lines) {
        if (mc.f_91074_ == null) return;
        // The Network line appears only when a PlayerInfo is found for the m_20148_() of f_91074_;
        // the TARGET section is always added.
        PlayerInfo nc = mc.m_91403_() == null ? null
                : mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
        if (nc != null) {
            int ping = nc.m_105330_();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }
        lines.add(section("TARGET"));
        HitResult hit = mc.f_91077_;
        // Four paths end in the same "No target in reach" line: a null or MISS hit, a missing
        // position or level, a null entity, or a hit of another type.
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) {
            lines.add(muted("No target in reach"));
        } else if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.m_82425_();
            if (pos == null || mc.f_91073_ == null) {
                lines.add(muted("No target in reach"));
            } else {
                BlockState state = mc.f_91073_.m_8055_(pos);
                Block      block = state.m_60734_();
                ResourceLocation regName = ForgeRegistries.BLOCKS.getKey(block);
                // Falls back to the display name when the registry has no key, so the second value
                // is never null.
                String     name  = regName == null ? block.m_49954_().getString() : regName.toString();
                lines.add(label("Block: ") + highlight(block.m_49954_().getString()) + muted("  ") + value(name));
                lines.add(label("At: ") + value(pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()));
            }
        } else if (hit instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.m_82443_();
            if (entity != null) {
                lines.add(label("Entity: ") + highlight(entity.m_5446_().getString()));
                lines.add(label("Distance: ") + value(format(mc.f_91074_.m_20270_(entity))) + muted(" blocks"));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    // ── Layout helpers ───────────────────────────────────────────────────────

    private static List<String> compactLeft(List<String> source) {
        // Keeps the first line (the header) and lines naming fps, position, facing, biome, the
        // PLAYER section, health or speed, dropping the rest; an empty source gives an empty list.
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty()
                    || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    private static List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // Keeps the first five lines whatever they hold, then only network and target lines.
            if (result.size() < 5
                    || containsAny(plain, "network:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private static void drawAnimatedColumns(PoseStack poseStack, Font font, int screenWidth,
                                            List<String> left, List<String> right, float progress) {
        // Lines sit 10 pixels apart from y = 2, each with alpha and slide from its own staggered
        // progress; at line progress 0.5, alpha is round(127.5) = 128 and slide is round((1 -
        // 0.875) * 10) = 1 pixel.
        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // The floor of 4 keeps faded text faded, since Font draws a color whose alpha is below
            // 4 as fully opaque.
            int   alpha        = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0f)));
            int   slide        = Math.round((1.0f - easeOutCubic(lineProgress)) * 10.0f);
            // Left lines start up to 10 pixels right of x = 2 and slide left into place.
            font.m_92750_(poseStack, left.get(i), 2 + slide, 2 + (i * 10), (alpha << 24) | 0x00FFFFFF);
        }
        for (int i = 0; i < right.size(); i++) {
            String line       = right.get(i);
            float  lineProgress = lineProgress(progress, i);
            int    alpha        = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0f)));
            int    slide        = Math.round((1.0f - easeOutCubic(lineProgress)) * 10.0f);
            // Right lines are right-aligned 2 pixels from the edge and slide in from up to 10
            // pixels further left.
            float  x            = screenWidth - font.m_92895_(line) - 2 - slide;
            font.m_92750_(poseStack, line, x, 2 + (i * 10), (alpha << 24) | 0x00FFFFFF);
        }

        // Hardware widgets, placed below the right column text.
        int startY  = 2 + (right.size() * 10) + 6;
        // Widgets start 6 pixels below the last right line, e.g. 12 right lines give y = 2 + 120 +
        // 6 = 128, and are right-aligned for a 156-pixel width; their alpha follows global
        // progress with no per-line stagger.
        int widgetX = screenWidth - 156 - 2;
        int alpha   = Math.max(4, Math.min(255, Math.round(progress * 255.0f)));
        HardwareWidgetRenderer.renderHardwareWidgets(poseStack, font, widgetX, startY, alpha, progress);
    }

    // ── Utilities ────────────────────────────────────────────────────────────

    private static int widest(Font font, List<String> lines) {
        // Returns 0 for an empty list, so an empty column adds nothing to the overlap check.
        int width = 0;
        for (String line : lines) width = Math.max(width, font.m_92895_(line));
        return width;
    }

    private static double horizontalSpeed(Minecraft mc) {
        // Returns 0 when f_91074_ is null, otherwise the Euclidean length of the x and z
        // differences.
        if (mc.f_91074_ == null) return 0.0;
        double x = mc.f_91074_.m_20185_() - mc.f_91074_.f_19790_;
        double z = mc.f_91074_.m_20189_() - mc.f_91074_.f_19792_;
        return Math.sqrt(x * x + z * z);
    }

    private static String playerMode(Minecraft mc) {
        // Falls back to "unknown" when f_91072_ or its m_105295_() is null.
        if (mc.f_91072_ != null && mc.f_91072_.m_105295_() != null) {
            return mc.f_91072_.m_105295_().m_46405_();
        }
        return "unknown";
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.010 later than the one above and runs over 0.86 of the global span,
        // so line 0 finishes at 0.86 and line 14 at 1.0. At global 0.5, line 10 is at (0.5 - 0.1)
        // / 0.86 ≈ 0.47. Lines past 14 start with line 14, so they too finish at 1.0.
        return clamp((globalProgress - (Math.min(lineIndex, 14) * 0.010f)) / 0.86f);
    }

    private static float easeOutCubic(float value) {
        // Fast start, slow finish: 0.5 maps to 0.875, while 0 stays 0 and 1 stays 1.
        float remaining = 1.0f - value;
        return 1.0f - (remaining * remaining * remaining);
    }

    /**
     * Pins any value into 0 to 1, so progress that is negative before a line's start reads as 0.
     */
    private static float clamp(float value) { return Math.max(0.0f, Math.min(1.0f, value)); }

    private static boolean containsAny(String text, String... values) {
        // Stops at the first match; with no values it returns false.
        for (String value : values) if (text.contains(value)) return true;
        return false;
    }

    private static String withoutFormatting(String value) { return ChatFormatting.m_126649_(value); }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 19.5 becomes "19.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Each helper prefixes a formatting code; the leading empty string makes the ChatFormatting
     * values join as strings.
     */
    private static String header(String text)  { return "" + ChatFormatting.AQUA      + ChatFormatting.BOLD + text; }
    private static String section(String text)  { return "" + ChatFormatting.DARK_AQUA  + "-- " + text + " --"; }
    private static String label(String text)    { return "" + ChatFormatting.GRAY       + text; }
    private static String value(String text)    { return "" + ChatFormatting.WHITE      + text; }
    private static String muted(String text)    { return "" + ChatFormatting.DARK_GRAY  + text; }
    private static String accent(String text)   { return "" + ChatFormatting.GOLD       + text; }
    private static String highlight(String text){ return "" + ChatFormatting.YELLOW     + text; }
    private static String healthColor(float h)  {
        // Thresholds are exclusive, so 12.0 is yellow and 6.0 is red.
        return h > 12.0f ? ChatFormatting.GREEN.toString()
                : h > 6.0f ? ChatFormatting.YELLOW.toString()
                : ChatFormatting.RED.toString();
    }
    private static String pingColor(int ping) {
        // 89 ms is green, 90 to 179 yellow, and 180 or more red.
        return ping < 90 ? ChatFormatting.GREEN.toString()
                : ping < 180 ? ChatFormatting.YELLOW.toString()
                : ChatFormatting.RED.toString();
    }
}
