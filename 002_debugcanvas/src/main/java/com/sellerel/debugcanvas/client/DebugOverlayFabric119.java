/*
 * Draws two text columns on screen with a fade-and-slide animation. render rebuilds the columns on
 * each call from the supplied native lines, adds player and target rows, shortens both columns
 * when together they are too wide for the screen, and caches the result. renderClosingAnimation
 * replays the cached columns backwards for 250 ms after client.field_1690.field_1866 turns false.
 * Both entry points share static timing state, so a gap of more than 250 ms between render calls
 * restarts the opening animation. Colours come from class_124 constants prefixed to each string.
 */
package com.sellerel.debugcanvas.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_640;

/**
 * All state is static, so every caller shares one overlay and its animation.
 */
public final class DebugOverlayFabric119 {
    /**
     * Length of both the opening and the closing animation, in milliseconds.
     */
    private static final long ANIMATION_DURATION_MS = 250L;

    /**
     * Start time of the current opening animation; opening progress is measured from here.
     */
    private static long appearanceStartedAt = 0L;
    /**
     * Set on the first call that sees client.field_1690.field_1866 false after render ran; closing
     * progress counts from here.
     */
    private static long closingStartedAt = 0L;
    /**
     * Time of the previous render call, used to detect a pause long enough to restart the opening
     * animation.
     */
    private static long lastRenderTime = 0L;
    /**
     * Set by render and cleared by renderClosingAnimation, so each switch-off starts the closing
     * animation once.
     */
    private static boolean wasDebugEnabled = false;
    /**
     * Copies of the last drawn columns for the closing animation; empty until render first runs,
     * which suppresses any closing draw.
     */
    private static List<String> cachedLeft = new ArrayList<>();
    private static List<String> cachedRight = new ArrayList<>();

    /**
     * Builds new decorated lists from nativeLeft and nativeRight and appends to those, not to the
     * native lists.
     */
    public static void render(class_4587 matrices, class_310 client, class_327 textRenderer, List<String> nativeLeft, List<String> nativeRight) {
        if (client.field_1724 == null || client.field_1687 == null) return;

        long now = System.currentTimeMillis();
        // Restarts the opening animation when coming back from closed or after a pause longer than
        // the animation, e.g. a 300 ms gap.
        if (!wasDebugEnabled || now - lastRenderTime > ANIMATION_DURATION_MS) appearanceStartedAt = now;
        lastRenderTime = now;
        wasDebugEnabled = true;

        List<String> left = decorateNative(nativeLeft, true);
        List<String> right = decorateNative(nativeRight, false);
        appendPlayerDetails(client, left);
        appendNetworkAndTarget(client, right);

        int screenWidth = client.method_22683().method_4486();
        // The 12 pixels keep a gap between the columns; if both widest lines plus the gap exceed
        // the screen width, both columns are filtered down.
        if (widest(textRenderer, left) + widest(textRenderer, right) + 12 > screenWidth) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // Copied so the closing animation still has the lines after render stops being called.
        cachedLeft = new ArrayList<>(left);
        cachedRight = new ArrayList<>(right);
        // For example 125 ms after the start gives 0.5; clamp holds it at 1 once the animation has
        // finished.
        float progress = clamp((now - appearanceStartedAt) / (float) ANIMATION_DURATION_MS);
        drawAnimatedColumns(matrices, textRenderer, screenWidth, left, right, progress);
    }

    /**
     * Has to be called even while the overlay is off, since only this method notices the
     * switch-off and starts the closing timer.
     */
    public static void renderClosingAnimation(class_4587 matrices) {
        class_310 client = class_310.method_1551();
        long now = System.currentTimeMillis();
        if (wasDebugEnabled && !client.field_1690.field_1866) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }
        // Draws nothing while the overlay is still on or before any columns have been cached.
        if (client.field_1690.field_1866 || cachedLeft.isEmpty()) return;
        long elapsed = now - closingStartedAt;
        if (elapsed >= ANIMATION_DURATION_MS) return;
        float closeProgress = clamp(elapsed / (float) ANIMATION_DURATION_MS);
        // Inverted and eased so the columns start fully shown and fade quickest at first: at half
        // the elapsed time, 1 - 0.875 gives progress 0.125.
        float progress = 1.0F - easeOutCubic(closeProgress);
        drawAnimatedColumns(matrices, client.field_1772, client.method_22683().method_4486(), cachedLeft, cachedRight, progress);
    }

    /**
     * Removes existing formatting and recolours every line; the first line becomes a header tagged
     * DebugCanvas, and blank lines stay empty so row spacing is kept.
     */
    private static List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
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

    /**
     * Collapses a directly repeated path segment, ignoring case, e.g. "/abc/abc" becomes "/abc".
     */
    private static String cleanHeader(String text) {
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    /**
     * Keyword groups are tested in order and the first match wins, so "Client Light: 15" takes the
     * second group's colour although it also contains "t:". The memory group only applies in the
     * right column.
     */
    private static String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        class_124 valueColor = class_124.field_1068;
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) valueColor = class_124.field_1060;
        else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood", "deep dark", "mangrove", "sculk", "ancient city")) valueColor = class_124.field_1075;
        else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) valueColor = class_124.field_1065;
        else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) valueColor = class_124.field_1054;

        // Lines mentioning server skip the label split and get one colour; quotes are removed, and
        // a quoted fabric name is replaced by "Integrated ".
        if (lower.contains("server")) {
            if (lower.contains("\"fabric\"") || lower.contains("fabric server")) {
                line = line.replaceAll("(?i)\"?fabric\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return valueColor + line;
        }

        int colon = line.indexOf(':');
        // Only a colon at index 1 to 23 ends a label, so "Facing: north" splits into label and
        // value while a colon far into the text leaves the line whole.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    /**
     * Speeds multiply the change from the previous position fields by 20 to give the
     * blocks-per-second figure shown, e.g. a change of 0.1 shows as 2.00.
     */
    private static void appendPlayerDetails(class_310 client, List<String> lines) {
        if (client.field_1724 == null) return;
        lines.add(section("PLAYER"));
        lines.add(label("Health: ") + healthColor(client.field_1724.method_6032()) + format(client.field_1724.method_6032()) + muted(" / ") + value(format(client.field_1724.method_6063())) + muted("  food ") + value(Integer.toString(client.field_1724.method_7344().method_7586())) + muted("  armor ") + value(Integer.toString(client.field_1724.method_6096())));
        lines.add(label("Speed: ") + value(format(horizontalSpeed(client) * 20.0D)) + muted(" blocks/s  vertical ") + value(format((client.field_1724.method_23318() - client.field_1724.field_6036) * 20.0D)));
        lines.add(label("State: ") + value(playerMode(client)) + muted("  ") + value(client.field_1724.method_24828() ? "on ground" : "airborne") + muted("  effects ") + value(Integer.toString(client.field_1724.method_6026().size())));
    }

    private static void appendNetworkAndTarget(class_310 client, List<String> lines) {
        if (client.field_1724 == null) return;
        // Ping is only shown when client.method_1562() exists and has an entry for the id from
        // method_5667.
        class_640 entry = client.method_1562() == null ? null : client.method_1562().method_2871(client.field_1724.method_5667());
        if (entry != null) {
            int ping = entry.method_2959();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        class_239 hit = client.field_1765;
        // A hit whose type is field_1333 is reported the same way as a null hit.
        if (hit == null || hit.method_17783() == class_239.class_240.field_1333) {
            lines.add(muted("No target in reach"));
            return;
        }

        // Block hits read the state at the hit position from client.field_1687 and show its name,
        // its method_9539 key and coordinates; entity hits show name and distance.
        if (hit instanceof class_3965 blockHit) {
            class_2338 pos = blockHit.method_17777();
            if (pos == null || client.field_1687 == null) {
                lines.add(muted("No target in reach"));
                return;
            }
            class_2680 state = client.field_1687.method_8320(pos);
            class_2248 block = state.method_26204();
            String name = block.method_9518().getString();
            lines.add(label("Block: ") + highlight(name) + muted("  ") + value(block.method_9539()));
            lines.add(label("At: ") + value(pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()));
        } else if (hit instanceof class_3966 entityHit) {
            class_1297 entity = entityHit.method_17782();
            if (entity != null) {
                lines.add(label("Entity: ") + highlight(entity.method_5476().getString()));
                lines.add(label("Distance: ") + value(format(client.field_1724.method_5739(entity))) + muted(" blocks"));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    /**
     * Keeps the first line, normally the header, and rows whose unformatted, lowercased text has
     * one of the keywords.
     */
    private static List<String> compactLeft(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) result.add(line);
        }
        return result;
    }

    /**
     * Keeps the first five lines unconditionally, after that only network and target rows.
     */
    private static List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:", "entity:", "distance:", "looking at:")) result.add(line);
        }
        return result;
    }

    /**
     * Rows are 10 pixels apart from y = 2; as each row's own progress rises it fades in and slides
     * 10 pixels outward to its screen edge.
     */
    private static void drawAnimatedColumns(class_4587 matrices, class_327 textRenderer, int screenWidth, List<String> left, List<String> right, float progress) {
        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // Alpha never drops below 4, e.g. progress 0 gives 4, not 0; it fills the top byte of
            // a white colour.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            textRenderer.method_1720(matrices, left.get(i), 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            float x = screenWidth - textRenderer.method_1727(line) - 2.0F - slide;
            textRenderer.method_1720(matrices, line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        // Widgets start 6 pixels below the last right row, e.g. 12 rows give y = 128, in a
        // 156-pixel-wide area against the right edge, fading with the overall progress.
        int startY = 2 + (right.size() * 10) + 6;
        int widgetX = screenWidth - 156 - 2;
        int alpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.renderHardwareWidgets(matrices, textRenderer, widgetX, startY, alpha, progress);
    }

    /**
     * Largest rendered width of any line, or 0 for an empty list.
     */
    private static int widest(class_327 textRenderer, List<String> lines) {
        int width = 0;
        for (String line : lines) width = Math.max(width, textRenderer.method_1727(line));
        return width;
    }

    /**
     * Horizontal distance moved since the previous position fields, ignoring height; 0 when
     * client.field_1724 is null.
     */
    private static double horizontalSpeed(class_310 client) {
        if (client.field_1724 == null) return 0.0D;
        double x = client.field_1724.method_23317() - client.field_1724.field_6014;
        double z = client.field_1724.method_23321() - client.field_1724.field_5969;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Returns "unknown" if field_1761 or its method_2920 result is null.
     */
    private static String playerMode(class_310 client) {
        if (client.field_1761 == null || client.field_1761.method_2920() == null) return "unknown";
        return client.field_1761.method_2920().method_8381();
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each row starts 0.01 later, and the division by 0.86 lets row 0 finish at 0.86. Row 14
        // finishes exactly at 1.0. Rows past 14 start with row 14, so they too reach full opacity
        // and zero slide.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.010F) / 0.86F);
    }

    /**
     * Fast at first and slow near the end: 0 maps to 0, 0.5 to 0.875 and 1 to 1.
     */
    private static float easeOutCubic(float value) {
        float remaining = 1.0F - value;
        return 1.0F - remaining * remaining * remaining;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Case-sensitive substring test, so callers pass lowercased text.
     */
    private static boolean containsAny(String text, String... values) {
        for (String value : values) if (text.contains(value)) return true;
        return false;
    }

    private static String withoutFormatting(String value) {
        return class_124.method_539(value);
    }

    /**
     * Always two decimals with a dot whatever the default locale, e.g. 3.14159 gives "3.14".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The leading empty string makes + build a String, since class_124 constants cannot be added
     * to each other directly.
     */
    private static String header(String text) { return "" + class_124.field_1075 + class_124.field_1067 + text; }
    private static String section(String text) { return "" + class_124.field_1062 + "-- " + text + " --"; }
    private static String label(String text) { return "" + class_124.field_1080 + text; }
    private static String value(String text) { return "" + class_124.field_1068 + text; }
    private static String muted(String text) { return "" + class_124.field_1063 + text; }
    private static String accent(String text) { return "" + class_124.field_1065 + text; }
    private static String highlight(String text) { return "" + class_124.field_1054 + text; }
    /**
     * Above 12 takes the first colour, above 6 up to 12 the second, 6 or less the third; e.g. 6.5
     * takes the second.
     */
    private static String healthColor(float health) { return health > 12.0F ? class_124.field_1060.toString() : health > 6.0F ? class_124.field_1054.toString() : class_124.field_1061.toString(); }
    /**
     * Under 90 ms takes the first colour, under 180 the second, otherwise the third; e.g. 120
     * takes the second.
     */
    private static String pingColor(int ping) { return ping < 90 ? class_124.field_1060.toString() : ping < 180 ? class_124.field_1054.toString() : class_124.field_1061.toString(); }
}
