/*
 * Builds and draws a two-column text overlay. It restyles two incoming lists of lines with
 * formatting codes, appends its own Player, Network and Target sections, trims both columns when
 * they would overlap, and fades and slides each line in. render is the entry point and returns
 * early unless field_1690.field_1866 is true and field_1724 and field_1687 are non-null; the
 * helpers then use both without further checks. Two static timestamps, shared across calls,
 * restart the fade whenever more than 250 ms passes between renders. After the text,
 * HardwareWidgetRenderer draws a widget beside or below the right column.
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
import net.minecraft.class_640;

public final class DebugOverlayFabric115 {
    private static final long APPEARANCE_DURATION_MS = 250L;
    /**
     * Start of the current fade-in. render resets it when the gap since lastRenderTime exceeds
     * APPEARANCE_DURATION_MS, so an overlay that stops being drawn animates again when it returns.
     */
    private static long appearanceStartedAt;
    /**
     * Wall-clock time of the previous render call, in milliseconds, compared with now to detect a
     * gap.
     */
    private static long lastRenderTime;

    public static void render(class_310 client, class_327 font, List<String> rawLeft, List<String> rawRight) {
        if (!client.field_1690.field_1866 || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // While frames arrive continuously the start stays fixed and progress climbs to 1; only a
        // gap longer than 250 ms restarts it.
        if (now - lastRenderTime > APPEARANCE_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        // decorateNative builds new lists, so the appends below never touch the caller's lists.
        List<String> left = decorateNative(rawLeft, true);
        List<String> right = decorateNative(rawRight, false);

        appendPlayerDetails(client, left);
        appendNetworkAndTarget(client, right);

        class_1041 window = client.method_22683();
        // Needs at least 12 pixels between the widest line of each column; if the total exceeds
        // the method_4486 width, both columns are reduced to their key lines.
        if (widest(font, left) + widest(font, right) + 12 > window.method_4486()) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // For example, 125 ms after the restart progress is 125 / 250 = 0.5, and from 250 ms on it
        // stays clamped at 1.
        float progress = clamp((now - appearanceStartedAt) / (float) APPEARANCE_DURATION_MS);
        drawAnimatedColumns(font, window, left, right, progress);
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

    // Collapses a repeated path segment such as "/fabric/fabric" into "/fabric".
    private static String cleanHeader(String text) {
        return text.replaceAll("(?i)/([a-z0-9_.-]+)/\\1", "/$1");
    }

    private static String decorateNativeLine(String line, boolean leftColumn) {
        // Keywords are matched on the lowercased, trimmed copy, but the original line is what gets
        // output.
        String lower = line.toLowerCase(Locale.ROOT).trim();
        class_124 valueColor = class_124.field_1068;
        // The first matching group wins, so a line holding both "xyz" and "fps" gets field_1060;
        // the memory group applies only to the right column.
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = class_124.field_1060;
        } else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "bee", "hive")) {
            valueColor = class_124.field_1075;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = class_124.field_1065;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = class_124.field_1054;
        }

        // Server lines skip label splitting. A quoted "fabric" or "fabric server" is replaced
        // case-insensitively, with optional quotes and trailing spaces, by "Integrated ";
        // otherwise quotes are just removed.
        if (lower.contains("server")) {
            if (lower.contains("\"fabric\"") || lower.contains("fabric server")) {
                line = line.replaceAll("(?i)\"?fabric\"?\\s*", "Integrated ");
            } else {
                line = line.replace("\"", "");
            }
            return valueColor + line;
        }

        int colon = line.indexOf(':');
        // A colon at index 1 to 23 marks a label, so "Biome: plains" becomes label("Biome: ") plus
        // the value color and "plains". A colon at index 0, at 24 or later, or no colon leaves the
        // line whole.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    /**
     * Adds a Player section after a blank separator line, reading every value from field_1724,
     * which render has already checked for null.
     */
    private static void appendPlayerDetails(class_310 client, List<String> lines) {
        lines.add("");
        lines.add(section("Player"));
        lines.add(label("Health: ") + healthColor(client.field_1724.method_6032())
            + format(client.field_1724.method_6032()) + muted(" / ") + format(client.field_1724.method_6063())
            + label("  Armor: ") + value(Integer.toString(client.field_1724.method_6096())));
        lines.add(label("Food: ") + value(Integer.toString(client.field_1724.method_7344().method_7586()))
            + label("  Air: ") + value(client.field_1724.method_5669() + "/" + client.field_1724.method_5748())
            + label("  XP Lvl: ") + highlight(Integer.toString(client.field_1724.field_7520)));
        // The per-call horizontal distance is multiplied by 20 and shown as m/s; a distance of 0.2
        // shows as "4.00".
        lines.add(label("Speed: ") + value(format(horizontalSpeed(client) * 20.0)) + muted(" m/s")
            + label("  Mode: ") + value(playerMode(client)));
    }

    private static void appendNetworkAndTarget(class_310 client, List<String> lines) {
        lines.add("");
        lines.add(section("Network"));
        // If method_1562 returns null, or it has no entry for the id, ping is -1 and the line
        // shows N/A.
        class_640 playerInfo = client.method_1562() != null
            ? client.method_1562().method_2871(client.field_1724.method_7334().getId()) : null;
        int ping = playerInfo != null ? playerInfo.method_2959() : -1;
        lines.add(label("Ping: ") + (ping >= 0 ? pingColor(ping) + ping + muted(" ms") : muted("N/A"))
            + label("  Channel: ") + value(client.method_1542() ? "integrated" : "multiplayer"));

        lines.add("");
        lines.add(section("Target"));
        class_239 hit = client.field_1765;
        // A block result of type field_1333, a null registry id, a null entity, or any other
        // result type all print "No target in reach".
        if (hit instanceof class_3965 && hit.method_17783() != class_239.class_240.field_1333) {
            class_3965 blockHit = (class_3965) hit;
            class_2338 pos = blockHit.method_17777();
            class_2680 state = client.field_1687.method_8320(pos);
            class_2248 block = state.method_11614();
            class_2960 id = class_2378.field_11146.method_10221(block);
            if (id != null) {
                lines.add(label("Block: ") + highlight(id.toString()));
                lines.add(label("At: ") + value(pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else if (hit instanceof class_3966) {
            class_3966 entityHit = (class_3966) hit;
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
     * Keeps the first line, the header, plus lines whose plain text contains a keyword; later
     * blank lines match nothing and are dropped.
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

    /**
     * Keeps the first five lines whatever they hold, then only Network and Target lines, matching
     * section titles by the "-- " markers that section() adds.
     */
    private static List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.size() < 5 || containsAny(plain, "-- network --", "ping:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    private static void drawAnimatedColumns(class_327 font, class_1041 window, List<String> left, List<String> right, float progress) {
        int screenWidth = window.method_4486();
        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // Alpha stays within 4 to 255. At a lineProgress of 0.5, alpha is 128 and the slide is
            // round((1 - 0.875) * 10) = 1 pixel.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // The alpha goes in the top byte over white RGB. Lines are 10 pixels apart from y = 2
            // and start up to 10 pixels to the right of x = 2.
            font.method_1720(left.get(i), 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Right lines are right-aligned 2 pixels from the edge; subtracting slide starts them
            // inward, to the left, like the left column.
            float x = screenWidth - font.method_1727(line) - 2.0F - slide;
            font.method_1720(line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        int startY = 4;
        // Reserves 82 pixels for the widget, 10 left of the right column. If that crosses the left
        // column plus 12, the widget moves to the right edge under the right column; with 8 right
        // lines startY = 2 + 80 + 6 = 88.
        int widgetX = screenWidth - widest(font, right) - 82 - 10;
        if (widgetX < widest(font, left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.render(font, widgetX, startY, widgetAlpha, progress);
        // RenderSystem color is global state, so it is reset to opaque white after the widget
        // draws, leaving later drawing untinted.
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static int widest(class_327 font, List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.method_1727(line));
        }
        return width;
    }

    private static double horizontalSpeed(class_310 client) {
        // Distance in the x/z plane between the method_23317 and method_23321 values and the
        // field_6038 and field_5989 values; y is ignored.
        double x = client.field_1724.method_23317() - client.field_1724.field_6038;
        double z = client.field_1724.method_23321() - client.field_1724.field_5989;
        return Math.sqrt(x * x + z * z);
    }

    private static String playerMode(class_310 client) {
        // Returns "unknown" when field_1761 or its method_2920 result is null.
        if (client.field_1761 != null && client.field_1761.method_2920() != null) {
            return client.field_1761.method_2920().method_8381();
        }
        return "unknown";
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.01 of progress later, and the 0.86 divisor makes line 0 finish at
        // progress 0.86. Line 5 finishes at 0.91. Lines past 14 start with line 14, so they too
        // finish at progress 1.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.01F) / 0.86F);
    }

    private static float easeOutCubic(float value) {
        float remaining = 1.0F - value;
        // For example, 0.5 maps to 0.875, so each line covers most of its slide early.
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
        String plain = class_124.method_539(value);
        // Returns an empty string instead of null, so callers can trim and lowercase the result.
        return plain == null ? "" : plain;
    }

    private static String format(double value) {
        // Locale.ROOT keeps "." as the decimal separator; 3.14159 becomes "3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        // toString makes the expression string concatenation from the start, since two class_124
        // values cannot be added with +.
        return class_124.field_1075.toString() + class_124.field_1067 + text;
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
        // Above 12 uses field_1060, above 6 up to 12 uses field_1054, and 6 or below uses
        // field_1061; 8.5 gets the middle color.
        return health > 12.0F ? class_124.field_1060.toString()
            : health > 6.0F ? class_124.field_1054.toString() : class_124.field_1061.toString();
    }

    private static String pingColor(int ping) {
        // Under 90 ms uses field_1060, 90 to 179 uses field_1054, and 180 or more uses field_1061.
        return ping < 90 ? class_124.field_1060.toString()
            : ping < 180 ? class_124.field_1054.toString() : class_124.field_1061.toString();
    }
}
