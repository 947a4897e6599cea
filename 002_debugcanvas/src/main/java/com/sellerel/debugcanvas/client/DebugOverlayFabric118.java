/*
 * Builds a two-column text overlay from the caller's left and right line lists, draws it, and
 * slides its lines in over 250 ms. Each line is restyled with class_124 prefixes, and player and
 * target rows are added. render runs while client.field_1690.field_1866 is set and keeps the final
 * columns in cachedLeft and cachedRight. renderClosingAnimation plays the same animation in
 * reverse from that cache once the flag clears. The two methods share the static timestamps and
 * wasDebugEnabled. drawAnimatedColumns passes the same progress to HardwareWidgetRenderer, so its
 * widgets fade together with the text.
 */
package com.sellerel.debugcanvas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_640;

public final class DebugOverlayFabric118 {
    /**
     * Length of both the opening and closing animation, and also the longest gap between render
     * calls that still continues the current appearance.
     */
    private static final long ANIMATION_DURATION_MS = 250L;

    /**
     * Reset by render when the flag was off before or when more than 250 ms passed since the last
     * frame.
     */
    private static long appearanceStartedAt;
    /**
     * Set only by renderClosingAnimation, on the first call that sees the flag cleared while
     * wasDebugEnabled is still true.
     */
    private static long closingStartedAt;
    private static long lastRenderTime;
    private static boolean wasDebugEnabled;
    /**
     * Copies of the last columns render drew; while empty, renderClosingAnimation draws nothing.
     */
    private static List<String> cachedLeft = new ArrayList<>();
    private static List<String> cachedRight = new ArrayList<>();

    public static void render(class_4587 matrices, class_310 client, class_327 renderer, List<String> nativeLeft, List<String> nativeRight) {
        if (!client.field_1690.field_1866 || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Frames arriving within 250 ms keep one animation running; a pause of, say, 300 ms
        // replays the slide-in from the start.
        if (!wasDebugEnabled || now - lastRenderTime > ANIMATION_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        wasDebugEnabled = true;

        List<String> left = decorateNative(nativeLeft, true);
        List<String> right = decorateNative(nativeRight, false);
        appendPlayerDetails(client, left);
        appendNetworkAndTarget(client, right);

        class_1041 window = client.method_22683();
        // The 12 adds a gap between the columns; if both widest lines plus that gap overflow
        // method_4486, both columns are cut down to their key rows.
        if (widest(renderer, left) + widest(renderer, right) + 12 > window.method_4486()) {
            left = compactLeft(left);
            right = compactRight(right);
        }
        cachedLeft = new ArrayList<>(left);
        cachedRight = new ArrayList<>(right);

        // At 125 ms after appearanceStartedAt this gives 0.5; after 250 ms it stays at 1.
        float progress = clamp((now - appearanceStartedAt) / (float) ANIMATION_DURATION_MS);
        drawAnimatedColumns(matrices, renderer, window.method_4486(), left, right, progress);
    }


    public static void renderClosingAnimation(class_4587 matrices, class_310 client, class_327 renderer) {
        long now = System.currentTimeMillis();
        // Clearing wasDebugEnabled here also makes the next render call restart the appearance
        // timer.
        if (wasDebugEnabled && !client.field_1690.field_1866) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }
        if (client.field_1690.field_1866 || cachedLeft.isEmpty()) {
            return;
        }

        long elapsed = now - closingStartedAt;
        if (elapsed >= ANIMATION_DURATION_MS) {
            return;
        }

        float closeProgress = clamp(elapsed / (float) ANIMATION_DURATION_MS);
        // Eases the close so the columns fade out quickly: at 125 ms closeProgress is 0.5, easing
        // gives 0.875, and the drawn progress is 0.125.
        float progress = 1.0F - easeOutCubic(closeProgress);
        class_1041 window = client.method_22683();
        drawAnimatedColumns(matrices, renderer, window.method_4486(), cachedLeft, cachedRight, progress);
    }

    /**
     * Keyword matching runs on the text stripped of class_124 codes. Blank lines stay as "" so the
     * rows keep their spacing. Index 0 becomes the header with the DebugCanvas tag, and every
     * other line goes through decorateNativeLine.
     */
    private static List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            String plain = withoutFormatting(nativeLines.get(i));
            if (plain.trim().isEmpty()) {
                result.add("");
                continue;
            }

            if (i == 0) {
                String cleaned = cleanHeader(plain);
                result.add(header(cleaned) + muted("  |  ") + accent("DebugCanvas"));
                continue;
            }

            result.add(decorateNativeLine(plain, leftColumn));
        }
        return result;
    }

    // Collapses a repeated path segment such as "/fabric/fabric" into "/fabric".
    private static String cleanHeader(String text) {
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    /**
     * The first matching keyword group picks the value color, so the short keys in the last group
     * ("c:", "t:") only apply to lines no earlier group claimed. For example, "XYZ: 1 2 3" matches
     * the first group and becomes label("XYZ: ") plus field_1060 plus "1 2 3".
     */
    private static String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        class_124 valueColor = class_124.field_1068;

        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = class_124.field_1060;
        } else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood", "copper", "amethyst", "deepslate", "caves", "peaks", "slopes", "meadow", "grove")) {
            valueColor = class_124.field_1075;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = class_124.field_1065;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = class_124.field_1054;
        }

        // Server lines are never split at a colon. A quoted "fabric" becomes "Integrated ", so
        // "\"fabric\" server" reads "Integrated server"; other server lines just lose their
        // quotes.
        if (lower.contains("server")) {
            if (lower.contains("\"fabric\"") || lower.contains("fabric server")) {
                line = line.replaceAll("(?i)\"?fabric\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return valueColor + line;
        }

        int colon = line.indexOf(':');
        // Splits only when the colon is at index 1 to 23, so a colon late in a long line does not
        // turn its first part into a label.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }

        return valueColor + line;
    }

    private static void appendPlayerDetails(class_310 client, List<String> lines) {
        lines.add(section("PLAYER"));
        // method_6032 is read twice: once to choose the color through healthColor and once for the
        // value printed with two decimals.
        lines.add(label("Health: ") + healthColor(client.field_1724.method_6032()) + format(client.field_1724.method_6032()) + muted(" / ") + value(format(client.field_1724.method_6063())) + muted("  food ") + value(Integer.toString(client.field_1724.method_7344().method_7586())) + muted("  armor ") + value(Integer.toString(client.field_1724.method_6096())));
        // Both figures are the change from the previous position values scaled by 20 to match the
        // blocks/s label.
        lines.add(label("Speed: ") + value(format(horizontalSpeed(client) * 20.0)) + muted(" blocks/s  vertical ") + value(format((client.field_1724.method_23318() - client.field_1724.field_6036) * 20.0)));
        lines.add(label("State: ") + value(playerMode(client)) + muted("  ") + value(client.field_1724.method_24828() ? "on ground" : "airborne") + muted("  effects ") + value(Integer.toString(client.field_1724.method_6026().size())));
    }

    private static void appendNetworkAndTarget(class_310 client, List<String> lines) {
        // The Network row is left out when method_1562 is null or has no entry for this player's
        // method_5667.
        class_640 info = client.method_1562() == null ? null : client.method_1562().method_2871(client.field_1724.method_5667());
        if (info != null) {
            int ping = info.method_2959();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        class_239 hit = client.field_1765;
        // Each path that cannot name a block or entity ends the column with the same muted "No
        // target in reach" row.
        if (hit == null || hit.method_17783() == class_239.class_240.field_1333) {
            lines.add(muted("No target in reach"));
            return;
        }

        if (hit instanceof class_3965 blockHit) {
            class_2338 pos = blockHit.method_17777();
            if (pos == null) {
                lines.add(muted("No target in reach"));
                return;
            }
            class_2680 state = client.field_1687.method_8320(pos);
            class_2248 block = state.method_26204();
            class_2960 id = class_2378.field_11146.method_10221(block);
            // Uses the registry id when there is one and falls back to the display name when
            // method_10221 returns null.
            String name = id == null ? block.method_9518().getString() : id.toString();
            lines.add(label("Block: ") + highlight(block.method_9518().getString()) + muted("  ") + value(name));
            lines.add(label("At: ") + value(pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()));
        } else if (hit instanceof class_3966 entityHit) {
            class_1297 entity = entityHit.method_17782();
            if (entity == null) {
                lines.add(muted("No target in reach"));
                return;
            }
            lines.add(label("Entity: ") + highlight(entity.method_5476().getString()));
            lines.add(label("Distance: ") + value(format(client.field_1724.method_5739(entity))) + muted(" blocks"));
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    /**
     * Always keeps the first line, the header, plus rows whose plain lowercase text holds a key;
     * the State row is one of those dropped.
     */
    private static List<String> compactLeft(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    private static List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // The first five lines stay whatever they contain; after that only network and target
            // rows survive.
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Each line gets its own delayed progress from lineProgress. Alpha is held in 4..255 and
     * placed in the top byte over white. The line is shifted by up to 10 px, left lines toward the
     * right and right lines toward the left, and settles as progress reaches 1. Rows sit 10 px
     * apart from y = 2.
     */
    private static void drawAnimatedColumns(class_4587 matrices, class_327 renderer, int screenWidth, List<String> left, List<String> right, float progress) {
        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            renderer.method_1720(matrices, left.get(i), 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            float x = (float) (screenWidth - renderer.method_1727(line) - 2.0F - slide);
            renderer.method_1720(matrices, line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        // Place the hardware widgets beside the right column, or below it when space is short.
        int startY = 4;
        // 82 is the widget width used here and 10 the gap. If that x would come within 12 px of
        // the left column, the widgets move to the right edge below the right column; with 12
        // right lines startY becomes 2 + 120 + 6 = 128.
        int widgetX = screenWidth - widest(renderer, right) - 82 - 10;
        if (widgetX < widest(renderer, left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.renderHardwareWidgets(matrices, renderer, widgetX, startY, widgetAlpha, progress);
        // Resets the shader color to opaque white after the widget drawing.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Measures lines with their class_124 codes included, and returns 0 for an empty list.
     */
    private static int widest(class_327 renderer, List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, renderer.method_1727(line));
        }
        return width;
    }

    /**
     * Distance moved on x and z since the previous position values, ignoring y.
     */
    private static double horizontalSpeed(class_310 client) {
        double x = client.field_1724.method_23317() - client.field_1724.field_6014;
        double z = client.field_1724.method_23321() - client.field_1724.field_5969;
        return Math.sqrt(x * x + z * z);
    }

    private static String playerMode(class_310 client) {
        // Returns "unknown" when field_1761 or its method_2920 result is null.
        if (client.field_1761 == null || client.field_1761.method_2920() == null) {
            return "unknown";
        }
        return client.field_1761.method_2920().method_8381();
    }


    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.01 later than the one above, and dividing by 0.86 stretches it to
        // finish early. Line 0 is full at progress 0.86 and line 14 at exactly 1.0. The lines past
        // 14 start with line 14 and become fully opaque with it.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.01F) / 0.86F);
    }

    /**
     * Rises fast and flattens near 1: 0.5 maps to 0.875, 0 to 0 and 1 to 1.
     */
    private static float easeOutCubic(float value) {
        float remaining = 1.0F - value;
        return 1.0F - remaining * remaining * remaining;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Plain case-sensitive substring test, so callers lowercase the text first.
     */
    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static String withoutFormatting(String value) {
        return class_124.method_539(value);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the system locale, e.g. 19.5 prints as
     * "19.50".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Each style helper puts class_124 codes in front of the text; header adds a second one after
     * field_1075.
     */
    private static String header(String text) {
        return class_124.field_1075.toString() + class_124.field_1067 + text;
    }

    private static String section(String text) {
        return class_124.field_1062.toString() + "-- " + text + " --";
    }

    private static String label(String text) {
        return class_124.field_1080.toString() + text;
    }

    private static String value(String text) {
        return class_124.field_1068.toString() + text;
    }

    private static String muted(String text) {
        return class_124.field_1063.toString() + text;
    }

    private static String accent(String text) {
        return class_124.field_1065.toString() + text;
    }

    private static String highlight(String text) {
        return class_124.field_1054.toString() + text;
    }

    private static String healthColor(float health) {
        // Above 12 gives field_1060, above 6 up to 12 gives field_1054, and 6 or less gives
        // field_1061; for example 12.0 picks field_1054.
        return health > 12 ? class_124.field_1060.toString() : health > 6 ? class_124.field_1054.toString() : class_124.field_1061.toString();
    }

    private static String pingColor(int ping) {
        // Under 90 ms gives field_1060, 90 to 179 gives field_1054, and 180 or more gives
        // field_1061.
        return ping < 90 ? class_124.field_1060.toString() : ping < 180 ? class_124.field_1054.toString() : class_124.field_1061.toString();
    }
}
