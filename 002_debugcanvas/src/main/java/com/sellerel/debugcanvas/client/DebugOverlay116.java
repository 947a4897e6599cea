/*
 * Replaces the game's debug text overlay with a restyled, animated version. On each text event it
 * strips and recolors the native left and right lines, appends player, network and target lines,
 * and shrinks both columns when they would collide. It then caches the columns, clears the event's
 * lists and draws its own columns plus a hardware widget that fade and slide in. The post-overlay
 * handler notices when the field_74330_P option turns off and replays the cached columns fading
 * out. Both handlers share the timing fields and caches, so they must be registered on the same
 * instance.
 */
package com.sellerel.debugcanvas.client;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DebugOverlay116 {
    /**
     * Length of both the opening and closing animations, and also the largest gap between text
     * events that still counts as one continuous display.
     */
    private static final long APPEARANCE_DURATION_MS = 250L;

    private final Minecraft minecraft = Minecraft.func_71410_x();
    /**
     * The last drawn columns are copied here so the post handler can replay them during the close
     * animation, after onDebugText has stopped updating them.
     */
    private List<String> cachedLeft = new ArrayList<>();
    private List<String> cachedRight = new ArrayList<>();
    private long appearanceStartedAt;
    private long closingStartedAt;
    /**
     * Time of the previous text event; a gap longer than 250 ms restarts the opening animation.
     */
    private long lastRenderTime;
    private boolean wasDebugEnabled;

    /**
     * LOWEST priority makes Forge call this after higher-priority handlers, so any lines they add
     * are also decorated and then cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDebugText(RenderGameOverlayEvent.Text event) {
        // Player and level must be non-null because the append methods dereference both without
        // further checks.
        if (!minecraft.field_71474_y.field_74330_P || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: events at 1000 and 1300 ms leave a 300 ms gap, so the start resets to 1300 and
        // the lines animate in again; at a steady frame rate the start stays fixed.
        if (!wasDebugEnabled || now - lastRenderTime > APPEARANCE_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        wasDebugEnabled = true;

        // Read vanilla's F3 lines so every supported value still follows the installed game.
        List<String> left = decorateNative(event.getLeft(), true);
        // The event lists must be read before they are cleared below; decorateNative builds new
        // lists, so clearing leaves left and right intact.
        List<String> right = decorateNative(event.getRight(), false);
        appendPlayerDetails(left);
        appendNetworkAndTarget(right);

        MainWindow window = this.minecraft.func_228018_at_();
        // Example: a left column 250 px wide and a right one 230 px wide need 492 px; if
        // func_198107_o returns 480, both columns are compacted.
        if (widest(left) + widest(right) + 12 > window.func_198107_o()) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        cachedLeft = new ArrayList<>(left);
        cachedRight = new ArrayList<>(right);

        // Prevent Forge from drawing vanilla's plain white implementation underneath.
        event.getLeft().clear();
        event.getRight().clear();

        // Example: 100 ms after the start, progress is 0.4.
        float progress = clamp((now - appearanceStartedAt) / (float) APPEARANCE_DURATION_MS);
        drawAnimatedColumns(event.getMatrixStack(), window, left, right, progress);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderOverlayPost(RenderGameOverlayEvent.Post event) {
        // Filtering on ALL makes the close animation run once per frame rather than once per
        // overlay element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        long now = System.currentTimeMillis();
        // Resetting wasDebugEnabled means closingStartedAt is recorded only on the first frame
        // after the option turns off.
        if (wasDebugEnabled && !minecraft.field_71474_y.field_74330_P) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }

        // There is nothing to replay while the option is on, since the text handler draws then, or
        // before any column was ever cached.
        if (minecraft.field_71474_y.field_74330_P || cachedLeft.isEmpty()) {
            return;
        }

        long elapsed = now - closingStartedAt;
        if (elapsed >= APPEARANCE_DURATION_MS) {
            return;
        }

        float closeProgress = clamp(elapsed / (float) APPEARANCE_DURATION_MS);
        // Example: at 125 ms elapsed, closeProgress is 0.5, the ease gives 0.875 and progress is
        // 0.125, so the fade is fast at first and slow at the end.
        float progress = 1.0F - easeOutCubic(closeProgress);
        MainWindow window = this.minecraft.func_228018_at_();
        drawAnimatedColumns(event.getMatrixStack(), window, cachedLeft, cachedRight, progress);
    }

    private List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            // Stripping the native codes keeps them from mixing with the colors added here.
            String plain = withoutFormatting(nativeLines.get(i));
            // Blank lines are kept as empty strings so the spacing between native groups survives.
            if (plain.trim().isEmpty()) {
                result.add("");
            } else if (i == 0) {
                result.add(header(plain) + muted("  |  ") + accent("DebugCanvas"));
            } else {
                result.add(decorateNativeLine(plain, leftColumn));
            }
        }
        return result;
    }

    private String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        TextFormatting valueColor = TextFormatting.WHITE;

        // The first matching group wins. Gold is applied only in the right column; in the left
        // column those words fall through to the yellow check.
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = TextFormatting.GREEN;
        } else if (containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "mood",
                "nether", "crimson", "warped", "basalt", "soul")) {
            valueColor = TextFormatting.AQUA;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = TextFormatting.GOLD;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = TextFormatting.YELLOW;
        }

        int colon = line.indexOf(':');
        // Example: in "XYZ: 1.5 / 64 / 3.2" the colon is at index 3, so "XYZ: " becomes a gray
        // label and the trimmed remainder takes the value color. A colon at index 0 or at 24 or
        // later colors the whole line instead.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    private void appendPlayerDetails(List<String> lines) {
        lines.add(section("PLAYER"));
        // Health is colored by healthColor and printed with two decimals, followed by the maximum,
        // food and armor values.
        lines.add(label("Health: ") + healthColor(minecraft.field_71439_g.func_110143_aJ()) + format(minecraft.field_71439_g.func_110143_aJ())
                + muted(" / ") + value(format(minecraft.field_71439_g.func_110138_aP()))
                + muted("  food ") + value(Integer.toString(minecraft.field_71439_g.func_71024_bL().func_75116_a()))
                + muted("  armor ") + value(Integer.toString(minecraft.field_71439_g.func_70658_aO())));
        // Both speeds scale the coordinate differences by 20; a horizontal difference of 0.28
        // prints as "5.60".
        lines.add(label("Speed: ") + value(format(horizontalSpeed() * 20.0D)) + muted(" blocks/s  vertical ")
                + value(format((minecraft.field_71439_g.func_226278_cu_() - minecraft.field_71439_g.field_70137_T) * 20.0D)));
        lines.add(label("State: ") + value(playerMode())
                + muted("  ") + value(minecraft.field_71439_g.func_233570_aj_() ? "on ground" : "airborne")
                + muted("  effects ") + value(Integer.toString(minecraft.field_71439_g.func_70651_bq().size())));
    }

    private void appendNetworkAndTarget(List<String> lines) {
        // When the connection or the lookup yields null, the Network line is simply omitted.
        NetworkPlayerInfo info = minecraft.func_147114_u() == null ? null
                : minecraft.func_147114_u().func_175102_a(minecraft.field_71439_g.func_110124_au());
        if (info != null) {
            int ping = info.func_178853_c();
            lines.add(label("Network: ") + pingColor(ping) + ping + muted(" ms"));
        }

        lines.add(section("TARGET"));
        RayTraceResult hit = minecraft.field_71476_x;
        if (hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS) {
            lines.add(muted("No target in reach"));
        } else if (hit instanceof BlockRayTraceResult) {
            BlockRayTraceResult blockHit = (BlockRayTraceResult) hit;
            BlockPos pos = blockHit.func_216350_a();
            if (pos != null) {
                BlockState state = minecraft.field_71441_e.func_180495_p(pos);
                Block block = state.func_177230_c();
                ResourceLocation regName = block.getRegistryName();
                // Without a registry name, the display text is shown twice.
                String name = regName == null ? block.func_235333_g_().getString() : regName.toString();
                lines.add(label("Block: ") + highlight(block.func_235333_g_().getString()) + muted("  ") + value(name));
                lines.add(label("At: ") + value(pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p()));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else if (hit instanceof EntityRayTraceResult) {
            EntityRayTraceResult entityHit = (EntityRayTraceResult) hit;
            Entity entity = entityHit.func_216348_a();
            if (entity != null) {
                lines.add(label("Entity: ") + highlight(entity.func_145748_c_().getString()));
                lines.add(label("Distance: ") + value(format(minecraft.field_71439_g.func_70032_d(entity))) + muted(" blocks"));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    private List<String> compactLeft(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // Keeps the first line (the header) plus keyword lines; "-- player --" matches
            // section("PLAYER") once the text is stripped and lowercased.
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    private List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // The first five lines are always kept, whatever they contain.
            if (result.size() < 5 || containsAny(plain, "network:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    private void drawAnimatedColumns(MatrixStack matrixStack, MainWindow window, List<String> left, List<String> right, float progress) {
        FontRenderer font = this.minecraft.field_71466_p;
        int screenWidth = window.func_198107_o();

        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // Alpha stays within 4..255. Example: a lineProgress of 0.5 gives round(127.5) = 128,
            // and the slide is (1 - 0.875) * 10 = 1.25, rounded to 1 px.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Each row sits 10 px below the previous one. The packed color is white with alpha in
            // the top byte, and formatting codes inside the text override the white.
            font.func_238405_a_(matrixStack, left.get(i), 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }
        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // The line is right-aligned 2 px from the edge. Subtracting the slide starts it
            // farther left, so both columns move outward into place.
            float x = screenWidth - font.func_78256_a(line) - 2.0F - slide;
            font.func_238405_a_(matrixStack, line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        // Place the hardware widget beside the right column, or below it when the columns leave no room.
        int startY = 4;
        // Example: screen 480 and right width 200 give 188; with a left width of 190, 188 < 202,
        // so the widget moves to x 396 below the right column, and with 12 right lines startY
        // becomes 128.
        int widgetX = screenWidth - widest(right) - 82 - 10;
        if (widgetX < widest(left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }
        // The widget fades with the global progress rather than a per-line delay.
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.render(matrixStack, font, widgetX, startY, widgetAlpha, progress);
        // Resets the RenderSystem color to opaque white so whatever draws next does not inherit
        // color state from the widget call.
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Returns the pixel width of the widest line, or 0 for an empty list.
     */
    private int widest(List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, this.minecraft.field_71466_p.func_78256_a(line));
        }
        return width;
    }

    private double horizontalSpeed() {
        double x = minecraft.field_71439_g.func_226277_ct_() - minecraft.field_71439_g.field_70142_S;
        double z = minecraft.field_71439_g.func_226281_cx_() - minecraft.field_71439_g.field_70136_U;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * The checks run in order and the first match wins; "unknown" is returned when none of them
     * hold.
     */
    private String playerMode() {
        if (minecraft.field_71442_b.func_178887_k()) {
            return "spectator";
        }
        if (minecraft.field_71442_b.func_78758_h()) {
            return "creative";
        }
        return minecraft.field_71442_b.func_78763_f() ? "survival/adventure" : "unknown";
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.01 later than the one above and runs over 0.86 of the total; line 0
        // completes at 0.86, line 14 exactly at 1.0, and the lines past 14 start and end with it.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.01F) / 0.86F);
    }

    /**
     * Example: an input of 0.5 gives 1 - 0.125 = 0.875; 0 maps to 0 and 1 maps to 1.
     */
    private static float easeOutCubic(float value) {
        float remaining = 1.0F - value;
        return 1.0F - remaining * remaining * remaining;
    }

    /**
     * Negative inputs, such as a line whose delay has not yet elapsed, clamp to 0.
     */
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

    /**
     * A null result from the strip call becomes "", so callers can trim and compare without null
     * checks.
     */
    private static String withoutFormatting(String value) {
        String plain = TextFormatting.func_110646_a(value);
        return plain == null ? "" : plain;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        return TextFormatting.AQUA + "" + TextFormatting.BOLD + text;
    }

    private static String section(String text) {
        return TextFormatting.DARK_AQUA + "-- " + text + " --";
    }

    private static String label(String text) {
        return TextFormatting.GRAY + text;
    }

    private static String value(String text) {
        return TextFormatting.WHITE + text;
    }

    private static String muted(String text) {
        return TextFormatting.DARK_GRAY + text;
    }

    private static String accent(String text) {
        return TextFormatting.GOLD + text;
    }

    private static String highlight(String text) {
        return TextFormatting.YELLOW + text;
    }

    /**
     * The comparisons are strict, so exactly 12.0 is yellow and exactly 6.0 is red.
     */
    private static String healthColor(float health) {
        return health > 12.0F ? TextFormatting.GREEN.toString()
                : health > 6.0F ? TextFormatting.YELLOW.toString() : TextFormatting.RED.toString();
    }

    /**
     * Exactly 90 ms is yellow and exactly 180 ms is red.
     */
    private static String pingColor(int ping) {
        return ping < 90 ? TextFormatting.GREEN.toString() : ping < 180 ? TextFormatting.YELLOW.toString() : TextFormatting.RED.toString();
    }
}
