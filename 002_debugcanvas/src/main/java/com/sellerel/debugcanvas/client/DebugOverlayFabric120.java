/*
 * Restyles two columns of text lines, appends player, ping and target lines, and draws them with a
 * staggered fade-and-slide animation plus hardware widgets. Each render call decorates the raw
 * lines, appends the extra ones, trims both columns when they cannot fit side by side, caches the
 * result and draws it. renderClosingAnimation replays that cache in reverse for 250 ms once the
 * check on client.method_53526().method_53536() turns false. Both entry points share the static
 * timing fields, so nothing closes until render has run at least once.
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
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_640;

public final class DebugOverlayFabric120 {
    /**
     * One duration serves the opening, the closing, and the gap after which a new render call
     * counts as a fresh opening.
     */
    private static final long ANIMATION_DURATION_MS = 250L;

    private static long appearanceStartedAt;
    private static long closingStartedAt;
    private static long lastRenderTime;
    /**
     * Set by every render call and cleared by renderClosingAnimation; that flip is what starts the
     * closing timer.
     */
    private static boolean wasDebugEnabled;
    /**
     * Copies of the last drawn columns, replayed while closing; they stay empty until the first
     * render.
     */
    private static List<String> cachedLeft = new ArrayList<>();
    private static List<String> cachedRight = new ArrayList<>();

    public static void render(class_332 context, class_310 client, class_327 textRenderer, List<String> rawLeft, List<String> rawRight) {
        // Nothing is drawn or cached unless both client.field_1724 and client.field_1687 are
        // present.
        if (client.field_1724 == null || client.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // A gap of more than 250 ms between calls counts as a reopening, so the fade-in replays;
        // calls at 1000 and 1400 ms restart it at 1400.
        if (!wasDebugEnabled || now - lastRenderTime > ANIMATION_DURATION_MS) appearanceStartedAt = now;
        lastRenderTime = now;
        wasDebugEnabled = true;

        List<String> left = decorateNative(rawLeft, true);
        List<String> right = decorateNative(rawRight, false);
        appendPlayerDetails(client, left);
        appendNetworkAndTarget(client, right);

        int screenWidth = client.method_22683().method_4486();
        // 12 px are kept between the columns; if both widest lines plus that exceed the screen
        // width, each column is cut to its key lines.
        if (widest(textRenderer, left) + widest(textRenderer, right) + 12 > screenWidth) {
            left = compactLeft(left);
            right = compactRight(right);
        }
        // Stored as copies, so the closing animation draws exactly these lines.
        cachedLeft = new ArrayList<>(left);
        cachedRight = new ArrayList<>(right);
        // For example, 100 ms into the opening gives progress 0.4; from 250 ms on it stays at 1.
        float progress = clamp((now - appearanceStartedAt) / (float) ANIMATION_DURATION_MS);
        drawAnimatedColumns(context, textRenderer, screenWidth, left, right, progress);
    }

    public static void renderClosingAnimation(class_332 context) {
        class_310 client = class_310.method_1551();
        long now = System.currentTimeMillis();
        // Only the first call after render that sees the check false records the start, so the
        // timer is set once per close.
        if (wasDebugEnabled && !client.method_53526().method_53536()) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }
        // Nothing to draw while the check is still true or before render has cached anything.
        if (client.method_53526().method_53536() || cachedLeft.isEmpty()) return;
        long elapsed = now - closingStartedAt;
        if (elapsed >= ANIMATION_DURATION_MS) return;
        float closeProgress = clamp(elapsed / (float) ANIMATION_DURATION_MS);
        // The eased value is inverted, so lines fade fast at first: at 125 ms closeProgress is
        // 0.5, easing gives 0.875 and progress is 0.125.
        float progress = 1.0f - easeOutCubic(closeProgress);
        class_327 textRenderer = client.field_1772;
        int screenWidth = client.method_22683().method_4486();
        drawAnimatedColumns(context, textRenderer, screenWidth, cachedLeft, cachedRight, progress);
    }

    /**
     * The first line, the header, is always kept; after it only lines whose plain lowercase text
     * holds a keyword survive, which drops the State line.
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
     * The first five lines are kept unconditionally; later ones only if they hold a network or
     * target keyword.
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
     * Each line has its own progress; alpha is floored at 4 so it never reaches 0, and the slide
     * shrinks from 10 px to 0. A line at 0.5 gets alpha 128 and slide round(1.25) = 1.
     */
    private static void drawAnimatedColumns(class_332 context, class_327 textRenderer, int screenWidth, List<String> left, List<String> right, float progress) {
        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0f)));
            int slide = Math.round((1.0f - easeOutCubic(lineProgress)) * 10.0f);
            // Left lines start shifted right and settle at x 2, one every 10 px from y 2.
            context.method_27535(textRenderer, class_2561.method_43470(left.get(i)), 2 + slide, 2 + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0f)));
            int slide = Math.round((1.0f - easeOutCubic(lineProgress)) * 10.0f);
            // Right lines end 2 px from the right edge; subtracting the slide starts them further
            // left so they move toward the edge.
            float x = screenWidth - textRenderer.method_1727(line) - 2.0f - slide;
            context.method_27535(textRenderer, class_2561.method_43470(line), Math.round(x), 2 + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        int startY = 4;
        int widgetX = screenWidth - widest(textRenderer, right) - 82 - 10;
        int leftWidth = widest(textRenderer, left);
        // Not enough room beside the right column: place the widgets below it
        if (widgetX < leftWidth + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        // The widgets follow the overall progress rather than a per-line one.
        int alpha = Math.max(4, Math.min(255, Math.round(progress * 255.0f)));
        HardwareWidgetRenderer.renderHardwareWidgets(context, textRenderer, widgetX, startY, alpha, progress);
    }

    /**
     * Blank lines stay as empty strings so spacing survives; the first line becomes a header with
     * the name appended, but a blank first line gets no header.
     */
    private static List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            String plain = withoutFormatting(nativeLines.get(i));
            if (plain.trim().isEmpty()) { result.add(""); continue; }
            if (i == 0) {
                String cleaned = cleanHeader(plain);
                result.add(header(cleaned) + muted("  |  ") + accent(DebugCanvasFabric.NAME));
            } else {
                result.add(decorateNativeLine(plain, leftColumn));
            }
        }
        return result;
    }

    private static String cleanHeader(String text) {
        // Collapses a path segment repeated right after itself: '/a_1/a_1' becomes '/a_1'.
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    /**
     * The first keyword group that matches picks the value color, so a line holding both 'xyz' and
     * 'fps' gets the first group's color. The third group applies only to the right column, and
     * keywords match as substrings anywhere in the line.
     */
    private static String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        class_124 valueColor = class_124.field_1068;
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) valueColor = class_124.field_1060;
        else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood", "deep dark", "mangrove", "sculk", "ancient city")) valueColor = class_124.field_1075;
        else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) valueColor = class_124.field_1065;
        else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) valueColor = class_124.field_1054;
        // Lines mentioning 'server' skip the label split: a quoted or 'fabric server' name becomes
        // 'Integrated ', otherwise only the quotes are removed.
        if (lower.contains("server")) {
            if (lower.contains("\"fabric\"") || lower.contains("fabric server")) line = line.replaceAll("(?i)\"?fabric\"?\\s*", "Integrated ");
            else line = line.replace("\"", "");
            return valueColor + line;
        }
        int colon = line.indexOf(':');
        // Only a colon at index 1 to 23 splits label from value, so 'Foo: 12' becomes label 'Foo:
        // ' then '12' in the value color.
        if (colon > 0 && colon < 24) return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        return valueColor + line;
    }

    private static void appendPlayerDetails(class_310 client, List<String> lines) {
        if (client.field_1724 == null) return;
        lines.add(section("PLAYER"));
        lines.add(label("Health: ") + healthColor(client.field_1724.method_6032()) + format(client.field_1724.method_6032()) + muted(" / ") + value(format(client.field_1724.method_6063())) + muted("  food ") + value(Integer.toString(client.field_1724.method_7344().method_7586())) + muted("  armor ") + value(Integer.toString(client.field_1724.method_6096())));
        // Both speeds are multiplied by 20 to match the blocks/s label.
        lines.add(label("Speed: ") + value(format(horizontalSpeed(client) * 20.0)) + muted(" blocks/s  vertical ") + value(format(client.field_1724.method_18798().field_1351 * 20.0)));
        // The effects entry shows how many items the returned collection holds, not the items
        // themselves.
        lines.add(label("State: ") + value(playerMode(client)) + muted("  ") + value(client.field_1724.method_24828() ? "on ground" : "airborne") + muted("  effects ") + value(Integer.toString(client.field_1724.method_6026().size())));
    }

    private static void appendNetworkAndTarget(class_310 client, List<String> lines) {
        if (client.field_1724 == null) return;
        // The Network line appears only when client.method_1562() exists and has an entry for this
        // player's id.
        class_640 entry = client.method_1562() == null ? null : client.method_1562().method_2871(client.field_1724.method_5667());
        if (entry != null) { int ping = entry.method_2959(); lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms")); }
        lines.add(section("TARGET"));
        class_239 hit = client.field_1765;
        // A missing hit, or one of type field_1333, ends the column with a placeholder.
        if (hit == null || hit.method_17783() == class_239.class_240.field_1333) { lines.add(muted("No target in reach")); return; }
        if (hit instanceof class_3965 blockHit) {
            class_2338 pos = blockHit.method_17777();
            if (pos == null || client.field_1687 == null) { lines.add(muted("No target in reach")); return; }
            class_2680 state = client.field_1687.method_8320(pos);
            class_2248 block = state.method_26204();
            String name = block.method_9518().getString();
            lines.add(label("Block: ") + highlight(name) + muted("  ") + value(block.method_63499()));
            lines.add(label("At: ") + value(pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()));
        } else if (hit instanceof class_3966 entityHit) {
            class_1297 entity = entityHit.method_17782();
            if (entity == null) { lines.add(muted("No target in reach")); return; }
            lines.add(label("Entity: ") + highlight(entity.method_5476().getString()));
            lines.add(label("Distance: ") + value(format(client.field_1724.method_5739(entity))) + muted(" blocks"));
        } else lines.add(muted("No target in reach"));
    }

    private static double horizontalSpeed(class_310 client) {
        // Falls back to 0 when client.field_1724 is missing.
        if (client.field_1724 == null) return 0.0;
        return client.field_1724.method_18798().method_37267();
    }

    private static String playerMode(class_310 client) {
        // Falls back to 'unknown'; otherwise shows the lowercase constant name.
        if (client.field_1761 == null || client.field_1761.method_2920() == null) return "unknown";
        return client.field_1761.method_2920().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Pixel width of the widest line, or 0 for an empty list.
     */
    private static int widest(class_327 textRenderer, List<String> lines) {
        int width = 0;
        for (String line : lines) width = Math.max(width, textRenderer.method_1727(line));
        return width;
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.01 later than the one above and takes 0.86 of the span; line 14
        // reaches 1 exactly at progress 1.0, and so do the lines past 14, which start with it.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.010f) / 0.860f);
    }

    /**
     * Fast start, slow finish: 0.5 maps to 0.875, while 0 and 1 stay unchanged.
     */
    private static float easeOutCubic(float value) {
        float remaining = 1.0f - value;
        return 1.0f - remaining * remaining * remaining;
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static boolean containsAny(String text, String... values) {
        for (String value : values) if (text.contains(value)) return true;
        return false;
    }

    private static String withoutFormatting(String text) {
        // Removes two-character section-sign codes in either case; null becomes an empty string.
        return text == null ? "" : text.replaceAll("(?i)§[0-9a-fk-or]", "");
    }

    private static String header(String text) { return "" + class_124.field_1054 + class_124.field_1067 + text; }
    private static String accent(String text) { return "" + class_124.field_1075 + class_124.field_1067 + text; }
    /**
     * Once formatting is stripped and the text lowercased, this reads '-- player --' for PLAYER,
     * which compactLeft keeps.
     */
    private static String section(String text) { return "" + class_124.field_1063 + "-- " + class_124.field_1080 + class_124.field_1067 + text + class_124.field_1063 + " --"; }
    private static String label(String text) { return "" + class_124.field_1080 + text; }
    private static String value(String text) { return "" + class_124.field_1068 + text; }
    private static String highlight(String text) { return "" + class_124.field_1060 + text; }
    private static String muted(String text) { return "" + class_124.field_1063 + text; }
    /**
     * Limits are exclusive: 59 ms gets the first color, 60 the second, 120 the third.
     */
    private static class_124 pingColor(int ping) { if (ping < 60) return class_124.field_1060; if (ping < 120) return class_124.field_1054; return class_124.field_1061; }
    /**
     * Exactly 14 health gets the second color and exactly 6 the third, since both tests are
     * strict.
     */
    private static class_124 healthColor(float health) { if (health > 14.0f) return class_124.field_1060; if (health > 6.0f) return class_124.field_1054; return class_124.field_1061; }
    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the user's locale.
     */
    private static String format(double value) { return String.format(Locale.ROOT, "%.2f", value); }
}
