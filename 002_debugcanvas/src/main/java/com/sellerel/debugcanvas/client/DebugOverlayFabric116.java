/*
 * Builds and draws a two-column text overlay from the left and right line lists passed in on each
 * call. render returns early unless three client conditions hold, restarts a 300 ms fade-in when
 * more than 250 ms have passed since the previous call, restyles each incoming line with
 * formatting codes, and then appends player, network and target sections. If both columns together
 * would be wider than the window, each is cut down to key lines. drawAnimatedColumns fades and
 * slides every line in with a small per-line delay, then places HardwareWidgetRenderer beside or
 * below the right column. The two static timestamps are the only state kept between calls.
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

public final class DebugOverlayFabric116 {
    /**
     * Length of the fade-in: progress reaches 1 this many milliseconds after appearanceStartedAt.
     */
    private static final long APPEARANCE_DURATION_MS = 300L;
    private static long appearanceStartedAt;
    private static long lastRenderTime;

    public static void render(class_4587 matrices, class_310 client, class_327 font, List<String> rawLeft, List<String> rawRight) {
        if (!client.field_1690.field_1866 || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // A gap over 250 ms means the overlay was not drawn recently, so the fade restarts; while
        // calls keep coming, lastRenderTime stays fresh and appearanceStartedAt is left alone. On
        // the first call lastRenderTime is 0, so the fade always starts then.
        if (now - lastRenderTime > 250L) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;

        // Decoration runs before the appends, so the PLAYER and TARGET lines built afterwards keep
        // their own styling and are not restyled.
        List<String> left = decorateNative(rawLeft, true);
        List<String> right = decorateNative(rawRight, false);
        appendPlayerDetails(client, left);
        appendNetworkAndTarget(client, right);

        class_1041 window = client.method_22683();
        // Example: columns 200 and 150 px wide on a 350 px window give 362 > 350, so both columns
        // are compacted.
        if (widest(font, left) + widest(font, right) + 12 > window.method_4486()) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // Example: 150 ms after the start, progress is 150 / 300 = 0.5; after 300 ms it stays at
        // 1.
        float progress = clamp((now - appearanceStartedAt) / (float) APPEARANCE_DURATION_MS);
        drawAnimatedColumns(matrices, client, font, window, left, right, progress);
    }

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

    private static String cleanHeader(String text) {
        // Collapses a path segment repeated right after itself, ignoring case: "/abc/abc" becomes
        // "/abc".
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    private static String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        class_124 valueColor = class_124.field_1068;

        // Keyword groups are tested in order and the first match wins, so a line containing both
        // "xyz" and "fps" gets the first group's style. Short keys such as "c:" match anywhere in
        // the lowered line, not only at its start.
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = class_124.field_1060;
        } else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood", "nether", "crimson", "warped", "basalt", "soul")) {
            valueColor = class_124.field_1075;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = class_124.field_1065;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = class_124.field_1054;
        }

        // Server lines skip the label split and are styled as one piece. Example: a line with
        // "\"fabric\" server" has the quoted word and its trailing space replaced, giving
        // "Integrated server".
        if (lower.contains("server")) {
            if (lower.contains("\"fabric\"") || lower.contains("fabric server")) {
                line = line.replaceAll("(?i)\"?fabric\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return valueColor + line;
        }

        // Text up to and including the first colon becomes the label only when that colon sits at
        // index 1 to 23; e.g. "Biome: x" splits into "Biome: " and "x".
        int colon = line.indexOf(':');
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    /**
     * Every line reads client.field_1724, which render has already checked is non-null, so this
     * must only run after that check.
     */
    private static void appendPlayerDetails(class_310 client, List<String> lines) {
        lines.add(section("PLAYER"));
        lines.add(label("Health: ") + healthColor(client.field_1724.method_6032()) + format(client.field_1724.method_6032()) + muted(" / ") + value(format(client.field_1724.method_6063())) + muted("  food ") + value(Integer.toString(client.field_1724.method_7344().method_7586())) + muted("  armor ") + value(Integer.toString(client.field_1724.method_6096())));
        // Per-call position differences are scaled by 20 and shown as blocks/s; e.g. a horizontal
        // difference of 0.1 shows as 2.00.
        lines.add(label("Speed: ") + value(format(horizontalSpeed(client) * 20.0)) + muted(" blocks/s  vertical ") + value(format((client.field_1724.method_23318() - client.field_1724.field_6036) * 20.0)));
        lines.add(label("State: ") + value(playerMode(client)) + muted("  ") + value(client.field_1724.method_24828() ? "on ground" : "airborne") + muted("  effects ") + value(Integer.toString(client.field_1724.method_6026().size())));
    }

    private static void appendNetworkAndTarget(class_310 client, List<String> lines) {
        // The Network line is added only when method_1562 is non-null and returns an entry for the
        // player's id; otherwise the column goes straight to TARGET.
        class_640 info = client.method_1562() == null ? null : client.method_1562().method_2871(client.field_1724.method_5667());
        if (info != null) {
            int ping = info.method_2959();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        class_239 hit = client.field_1765;
        // Every branch that cannot name a block or entity adds the same fallback line, so TARGET
        // is always followed by at least one line.
        if (hit == null || hit.method_17783() == class_239.class_240.field_1333) {
            lines.add(muted("No target in reach"));
        } else if (hit instanceof class_3965) {
            class_3965 blockHit = (class_3965) hit;
            class_2338 pos = blockHit.method_17777();
            if (pos == null) {
                lines.add(muted("No target in reach"));
            } else {
                class_2680 state = client.field_1687.method_8320(pos);
                class_2248 block = state.method_26204();
                class_2960 regName = class_2378.field_11146.method_10221(block);
                // Uses the registry id when one is found and the display name otherwise, so the
                // second value never ends up null.
                String name = regName == null ? block.method_9518().getString() : regName.toString();
                lines.add(label("Block: ") + highlight(block.method_9518().getString()) + muted("  ") + value(name));
                lines.add(label("At: ") + value(pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()));
            }
        } else if (hit instanceof class_3966) {
            class_3966 entityHit = (class_3966) hit;
            class_1297 entity = entityHit.method_17782();
            if (entity == null) {
                lines.add(muted("No target in reach"));
            } else {
                lines.add(label("Entity: ") + highlight(entity.method_5476().getString()));
                lines.add(label("Distance: ") + value(format(client.field_1724.method_5739(entity))) + muted(" blocks"));
            }
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    /**
     * Keeps the first line and any line whose plain, lowered text contains a key, in their
     * original order; "-- player --" matches the section line built by section("PLAYER").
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
            // The first five lines are kept unconditionally; after that only network, target,
            // block, entity, distance and looking-at lines survive.
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    private static void drawAnimatedColumns(class_4587 matrices, class_310 client, class_327 font, class_1041 window, List<String> left, List<String> right, float progress) {
        int screenWidth = window.method_4486();

        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // Example: lineProgress 0.5 gives alpha 128 and slide round((1 - 0.875) * 10) = 1.
            // Alpha never drops below 4, even for a line whose fade has not begun.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Left lines start up to 10 px right of x = 2 and slide left into place, each 10 px
            // below the previous one.
            font.method_1720(matrices, left.get(i), 2 + slide, 2 + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Right lines are right-aligned 2 px from the edge and slide right into place as slide
            // falls to 0.
            float x = screenWidth - font.method_1727(line) - 2 - slide;
            font.method_1720(matrices, line, x, 2 + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        int startY = 4;
        // Puts the widget 82 px plus a 10 px gap to the left of the right column; if that would
        // come within 12 px of the left column, it moves to the right edge, 6 px below the last
        // right line.
        int widgetX = screenWidth - widest(font, right) - 82 - 10;
        if (widgetX < widest(font, left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.render(matrices, font, widgetX, startY, widgetAlpha, progress);
        // Resets the global render color to opaque white after the widget call, so drawing after
        // this method starts from that default.
        RenderSystem.color4f(1, 1, 1, 1);
    }

    /**
     * Pixel width of the widest line as measured by method_1727; an empty list gives 0.
     */
    private static int widest(class_327 font, List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.method_1727(line));
        }
        return width;
    }

    /**
     * Distance moved in X and Z only, so falling or jumping does not count toward it.
     */
    private static double horizontalSpeed(class_310 client) {
        double x = client.field_1724.method_23317() - client.field_1724.field_6014;
        double z = client.field_1724.method_23321() - client.field_1724.field_5969;
        return Math.sqrt((x * x) + (z * z));
    }

    /**
     * Falls back to "unknown" when field_1761 or its method_2920 result is null.
     */
    private static String playerMode(class_310 client) {
        return client.field_1761 != null && client.field_1761.method_2920() != null
                ? client.field_1761.method_2920().method_8381()
                : "unknown";
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.01 later, and its fade spans 0.86 of the global progress. Line 0 is
        // full at 0.86 and line 10 at 0.96. Lines past 14 start with line 14, so they are full at 1.
        return clamp((globalProgress - (Math.min(lineIndex, 14) * 0.010F)) / 0.860F);
    }

    /**
     * Fast start and slow finish: 0 gives 0, 0.5 gives 0.875, and 1 gives 1.
     */
    private static float easeOutCubic(float value) {
        float remaining = 1.0F - value;
        return 1.0F - (remaining * remaining * remaining);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Case-sensitive and stops at the first match, which is why callers lowercase the text first.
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
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale; e.g. 20 gives
     * "20.00".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        // The empty string makes + join the two formatting values as strings.
        return class_124.field_1075 + "" + class_124.field_1067 + text;
    }

    private static String section(String text) {
        return class_124.field_1062 + "-- " + text + " --";
    }

    private static String label(String text) {
        return class_124.field_1080 + text;
    }

    private static String value(String text) {
        return class_124.field_1068 + text;
    }

    private static String muted(String text) {
        return class_124.field_1063 + text;
    }

    private static String accent(String text) {
        return class_124.field_1065 + text;
    }

    private static String highlight(String text) {
        return class_124.field_1054 + text;
    }

    private static String healthColor(float health) {
        // Above 12 gets the first style, above 6 up to 12 the second, and 6 or below the third;
        // e.g. exactly 6.0 gets the third.
        return health > 12.0F ? class_124.field_1060.toString() : health > 6.0F ? class_124.field_1054.toString() : class_124.field_1061.toString();
    }

    private static String pingColor(int ping) {
        // Below 90 ms gets the first style, 90 to 179 the second, and 180 or more the third.
        return ping < 90 ? class_124.field_1060.toString() : ping < 180 ? class_124.field_1054.toString() : class_124.field_1061.toString();
    }
}
