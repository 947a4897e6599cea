/*
 * Renders a two-column text overlay from Forge's text overlay event. It replaces the event's own
 * lines with recolored copies plus extra sections, then draws them itself with a staggered fade
 * and slide-in. onDebugText runs while the flag field_74330_P is set: it rebuilds both columns,
 * shrinks them when they cannot fit side by side, caches them, empties the event lists and draws.
 * onRenderOverlayPost catches the frame where that flag turns off and replays the cached columns
 * with falling progress for 250 ms. Both handlers read and write the same timing fields and cache
 * on this instance.
 */
package com.sellerel.debugcanvas.client;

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

public final class DebugOverlay115 {
    /**
     * Length of both the opening and the closing animation.
     */
    private static final long APPEARANCE_DURATION_MS = 250L;
    private final Minecraft minecraft = Minecraft.func_71410_x();
    /**
     * Reset when the overlay reappears or after a gap of more than 250 ms between text events, so
     * the opening animation replays.
     */
    private long appearanceStartedAt;
    /**
     * Set by the post handler on the first post event after field_74330_P clears.
     */
    private long closingStartedAt;
    private long lastRenderTime;
    /**
     * Lets the post handler see the moment the flag switches from on to off.
     */
    private boolean wasDebugEnabled;
    /**
     * Last columns drawn, replayed during closing; starts empty so nothing replays before the
     * first text event.
     */
    private List<String> cachedLeft = new ArrayList<String>();
    private List<String> cachedRight = new ArrayList<String>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDebugText(RenderGameOverlayEvent.Text event) {
        // Returning here leaves the event's own lines untouched, and it also keeps later calls on
        // field_71439_g and field_71441_e away from null.
        if (!minecraft.field_71474_y.field_74330_P || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // For example, if the last frame was at 1000 ms and now is 1300 ms, the 300 ms gap exceeds
        // 250 and the animation restarts. A frame at 1200 ms would continue the running animation.
        if (!wasDebugEnabled || now - lastRenderTime > APPEARANCE_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        wasDebugEnabled = true;
        List<String> left = decorateNative(event.getLeft(), true);
        List<String> right = decorateNative(event.getRight(), false);
        appendPlayerDetails(left);
        appendNetworkAndTarget(right);
        MainWindow window = minecraft.func_228018_at_();
        // Allows a 12 px gap between the columns. For example, widths of 200 and 150 on a 350 px
        // window give 362 > 350, so both columns are compacted.
        if (widest(left) + widest(right) + 12 > window.func_198107_o()) {
            left = compactLeft(left);
            right = compactRight(right);
        }
        // Taken after compaction, so the closing animation replays exactly what was drawn.
        cachedLeft = new ArrayList<String>(left);
        cachedRight = new ArrayList<String>(right);
        // Emptied so the event's own lines are not drawn as well as this custom rendering.
        event.getLeft().clear();
        event.getRight().clear();
        // Global progress from 0 to 1; 125 ms after the start it is 0.5. drawAnimatedColumns then
        // staggers it per line.
        float progress = clamp((now - appearanceStartedAt) / (float) APPEARANCE_DURATION_MS);
        drawAnimatedColumns(window, left, right, progress);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderOverlayPost(RenderGameOverlayEvent.Post event) {
        // ALL is the only element type handled, which limits the closing draw to one pass per
        // frame.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        long now = System.currentTimeMillis();
        if (wasDebugEnabled && !minecraft.field_71474_y.field_74330_P) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }
        // While the flag is on, the text handler draws instead. An empty cache means the overlay
        // was never shown.
        if (minecraft.field_71474_y.field_74330_P || cachedLeft.isEmpty()) {
            return;
        }
        long elapsed = now - closingStartedAt;
        if (elapsed >= APPEARANCE_DURATION_MS) {
            return;
        }
        float closeProgress = clamp(elapsed / (float) APPEARANCE_DURATION_MS);
        // Eased and reversed: 125 ms into closing, closeProgress is 0.5, the ease gives 0.875, and
        // progress is 0.125, so most of the fade happens early.
        float progress = 1.0F - easeOutCubic(closeProgress);
        MainWindow window = minecraft.func_228018_at_();
        drawAnimatedColumns(window, cachedLeft, cachedRight, progress);
    }

    /**
     * Strips formatting from each line, keeps blank lines as empty placeholders so row spacing
     * holds, and recolors the rest.
     */
    private List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < nativeLines.size(); ++i) {
            String plain = withoutFormatting(nativeLines.get(i));
            if (plain.trim().isEmpty()) {
                result.add("");
                continue;
            }
            // The blank check runs first, so a blank first line stays blank and gets no header.
            if (i == 0) {
                result.add(DebugOverlay115.header(plain) + DebugOverlay115.muted("  |  ") + DebugOverlay115.accent("DebugCanvas"));
                continue;
            }
            result.add(this.decorateNativeLine(plain, leftColumn));
        }
        return result;
    }

    private String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        TextFormatting valueColor = TextFormatting.WHITE;
        // Keyword groups are tried in order and the first match wins. The gold group applies only
        // to the right column; in the left column such lines fall through to the later groups.
        if (DebugOverlay115.containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = TextFormatting.GREEN;
        } else if (DebugOverlay115.containsAny(lower, "biome", "light", "local difficulty", "fluid", "sounds", "bee", "hive")) {
            valueColor = TextFormatting.AQUA;
        } else if (!leftColumn && DebugOverlay115.containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = TextFormatting.GOLD;
        } else if (DebugOverlay115.containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:", "t:", "server", "tx", "rx")) {
            valueColor = TextFormatting.YELLOW;
        }
        // 58 is the ':' character.
        int colon = line.indexOf(58);
        // The line is split only when the colon sits within its first 24 characters and is not the
        // first one. For "XYZ: 1 2 3" this gives a gray "XYZ: " label and a green value. Otherwise
        // the whole line gets the value color.
        if (colon > 0 && colon < 24) {
            return DebugOverlay115.label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    /**
     * Reads the player through field_71439_g, which the guard in onDebugText has already checked
     * for null.
     */
    private void appendPlayerDetails(List<String> lines) {
        lines.add("");
        lines.add(DebugOverlay115.section("Player"));
        lines.add(DebugOverlay115.label("Health: ") + DebugOverlay115.healthColor(this.minecraft.field_71439_g.func_110143_aJ()) + DebugOverlay115.format(this.minecraft.field_71439_g.func_110143_aJ()) + DebugOverlay115.muted(" / ") + DebugOverlay115.format(this.minecraft.field_71439_g.func_110138_aP()) + DebugOverlay115.label("  Armor: ") + DebugOverlay115.value(Integer.toString(this.minecraft.field_71439_g.func_70658_aO())));
        lines.add(DebugOverlay115.label("Food: ") + DebugOverlay115.value(Integer.toString(this.minecraft.field_71439_g.func_71024_bL().func_75116_a())) + DebugOverlay115.label("  Air: ") + DebugOverlay115.value(this.minecraft.field_71439_g.func_70086_ai() + "/" + this.minecraft.field_71439_g.func_205010_bg()) + DebugOverlay115.label("  XP Lvl: ") + DebugOverlay115.highlight(Integer.toString(this.minecraft.field_71439_g.field_71068_ca)));
        // The per-update position change is multiplied by 20 and shown as m/s; a change of 0.2
        // shows "4.00".
        lines.add(DebugOverlay115.label("Speed: ") + DebugOverlay115.value(DebugOverlay115.format(this.horizontalSpeed() * 20.0)) + DebugOverlay115.muted(" m/s") + DebugOverlay115.label("  Mode: ") + DebugOverlay115.value(this.playerMode()));
    }

    private void appendNetworkAndTarget(List<String> lines) {
        lines.add("");
        lines.add(DebugOverlay115.section("Network"));
        // A missing connection or player entry leaves ping at -1, which is shown as "N/A".
        NetworkPlayerInfo playerInfo = this.minecraft.func_147114_u() != null ? this.minecraft.func_147114_u().func_175102_a(this.minecraft.field_71439_g.func_146103_bH().getId()) : null;
        int ping = playerInfo != null ? playerInfo.func_178853_c() : -1;
        lines.add(DebugOverlay115.label("Ping: ") + (ping >= 0 ? DebugOverlay115.pingColor(ping) + ping + DebugOverlay115.muted(" ms") : DebugOverlay115.muted("N/A")) + DebugOverlay115.label("  Channel: ") + DebugOverlay115.value(this.minecraft.func_71356_B() ? "integrated" : "multiplayer"));
        lines.add("");
        lines.add(DebugOverlay115.section("Target"));
        RayTraceResult hit = this.minecraft.field_71476_x;
        // A block hit counts only when its type is not MISS. An entity hit is taken as is. Every
        // other case, and a block with no registry name, prints the fallback line.
        if (hit instanceof BlockRayTraceResult && hit.func_216346_c() != RayTraceResult.Type.MISS) {
            BlockRayTraceResult blockHit = (BlockRayTraceResult)hit;
            BlockPos pos = blockHit.func_216350_a();
            BlockState state = this.minecraft.field_71441_e.func_180495_p(pos);
            Block block = state.func_177230_c();
            ResourceLocation id = block.getRegistryName();
            if (id != null) {
                lines.add(DebugOverlay115.label("Block: ") + DebugOverlay115.highlight(id.toString()));
                lines.add(DebugOverlay115.label("At: ") + DebugOverlay115.value(pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p()));
            } else {
                lines.add(DebugOverlay115.muted("No target in reach"));
            }
        } else if (hit instanceof EntityRayTraceResult) {
            EntityRayTraceResult entityHit = (EntityRayTraceResult)hit;
            Entity entity = entityHit.func_216348_a();
            if (entity != null) {
                lines.add(DebugOverlay115.label("Entity: ") + DebugOverlay115.highlight(entity.func_145748_c_().getString()));
                lines.add(DebugOverlay115.label("Distance: ") + DebugOverlay115.value(DebugOverlay115.format(this.minecraft.field_71439_g.func_70032_d(entity))) + DebugOverlay115.muted(" blocks"));
            } else {
                lines.add(DebugOverlay115.muted("No target in reach"));
            }
        } else {
            lines.add(DebugOverlay115.muted("No target in reach"));
        }
    }

    /**
     * Always keeps the first line, the header. After that it keeps only lines containing a
     * keyword, so blank spacers and the Food line drop out.
     */
    private List<String> compactLeft(List<String> source) {
        List<String> result = new ArrayList<String>();
        for (String line : source) {
            String plain = DebugOverlay115.withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty() || DebugOverlay115.containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    private List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<String>();
        for (String line : source) {
            String plain = DebugOverlay115.withoutFormatting(line).toLowerCase(Locale.ROOT);
            // The first five lines are kept whatever they contain. After that, only network and
            // target lines stay.
            if (result.size() < 5 || DebugOverlay115.containsAny(plain, "-- network --", "ping:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Rows are 10 px apart from y = 2. Left rows slide in from 10 px to the right of x = 2. Right
     * rows are right-aligned 2 px from the edge and slide in from 10 px to the left of that spot.
     */
    private void drawAnimatedColumns(MainWindow window, List<String> left, List<String> right, float progress) {
        FontRenderer font = this.minecraft.field_71466_p;
        int screenWidth = window.func_198107_o();
        for (int i = 0; i < left.size(); ++i) {
            float lineProgress = DebugOverlay115.lineProgress(progress, i);
            // The floor of 4 keeps alpha out of the range below 4, where the font renderer treats
            // the color as fully opaque.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0f)));
            // For example, a lineProgress of 0.5 eases to 0.875, which gives an offset of
            // round(1.25) = 1 px.
            int slide = Math.round((1.0f - DebugOverlay115.easeOutCubic(lineProgress)) * 10.0f);
            font.func_175063_a(left.get(i), (float)(2 + slide), (float)(2 + i * 10), alpha << 24 | 0xFFFFFF);
        }
        for (int i = 0; i < right.size(); ++i) {
            String line = right.get(i);
            float lineProgress = DebugOverlay115.lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0f)));
            int slide = Math.round((1.0f - DebugOverlay115.easeOutCubic(lineProgress)) * 10.0f);
            float x = (float)(screenWidth - font.func_78256_a(line) - 2 - slide);
            font.func_175063_a(line, x, (float)(2 + i * 10), alpha << 24 | 0xFFFFFF);
        }
        int x = screenWidth - 82 - 2;
        int rightWidth = this.widest(right);
        int startY = 4;
        // Places the widget to the left of the right column's widest line, with 10 px to spare.
        int widgetX = screenWidth - rightWidth - 82 - 10;
        // Not enough room beside the columns: place the widget below the right column.
        if (widgetX < this.widest(left) + 12) {
            widgetX = x;
            // Just below the last right row; with 12 rows it starts at 2 + 120 + 6 = 128.
            startY = 2 + right.size() * 10 + 6;
        }
        // The widget fades with the global progress rather than a staggered line progress.
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0f)));
        HardwareWidgetRenderer.render(font, widgetX, startY, widgetAlpha, progress);
        // Resets the render color to opaque white so the state left by these draws does not carry
        // into later rendering.
        RenderSystem.color4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Returns 0 for an empty list.
     */
    private int widest(List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, this.minecraft.field_71466_p.func_78256_a(line));
        }
        return width;
    }

    /**
     * Distance in the x–z plane between func_226277_ct_/func_226281_cx_ and
     * field_70142_S/field_70136_U; vertical movement is ignored.
     */
    private double horizontalSpeed() {
        double x = this.minecraft.field_71439_g.func_226277_ct_() - this.minecraft.field_71439_g.field_70142_S;
        double z = this.minecraft.field_71439_g.func_226281_cx_() - this.minecraft.field_71439_g.field_70136_U;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Checks run in order and the first true one wins, so spectator is tested before creative.
     */
    private String playerMode() {
        if (this.minecraft.field_71442_b.func_178887_k()) {
            return "spectator";
        }
        if (this.minecraft.field_71442_b.func_78758_h()) {
            return "creative";
        }
        return this.minecraft.field_71442_b.func_78763_f() ? "survival/adventure" : "unknown";
    }

    /**
     * Each line starts 0.01 later than the previous one and takes 0.86 of the total progress. At
     * global progress 1, line 0 is complete and line 14 just completes, and so do the lines past
     * 14, which start with it.
     */
    private static float lineProgress(float globalProgress, int lineIndex) {
        return DebugOverlay115.clamp((globalProgress - (float)Math.min(lineIndex, 14) * 0.01f) / 0.86f);
    }

    /**
     * Does not clamp its input, so callers pass values that are already in 0 to 1. An input of 0.5
     * gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float remaining = 1.0f - value;
        return 1.0f - remaining * remaining * remaining;
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Stops at the first match; with no values it returns false.
     */
    private static boolean containsAny(String text, String ... values) {
        for (String value : values) {
            if (!text.contains(value)) continue;
            return true;
        }
        return false;
    }

    private static String withoutFormatting(String value) {
        String plain = TextFormatting.func_110646_a(value);
        // A null result becomes "", so callers can call trim and contains without a null check.
        return plain == null ? "" : plain;
    }

    private static String format(double value) {
        // Locale.ROOT keeps '.' as the decimal mark; 3.14159 becomes "3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        // Bold carries on into later text until a color code follows, because a color code resets
        // it.
        return String.valueOf(TextFormatting.AQUA) + TextFormatting.BOLD + text;
    }

    private static String section(String text) {
        return String.valueOf(TextFormatting.DARK_AQUA) + "-- " + text + " --";
    }

    private static String label(String text) {
        return String.valueOf(TextFormatting.GRAY) + text;
    }

    private static String value(String text) {
        return String.valueOf(TextFormatting.WHITE) + text;
    }

    private static String muted(String text) {
        return String.valueOf(TextFormatting.DARK_GRAY) + text;
    }

    private static String accent(String text) {
        return String.valueOf(TextFormatting.GOLD) + text;
    }

    private static String highlight(String text) {
        return String.valueOf(TextFormatting.YELLOW) + text;
    }

    private static String healthColor(float health) {
        // Above 12 is green, above 6 up to 12 is yellow, and 6 or less is red; exactly 12.0 is
        // yellow.
        return health > 12.0f ? TextFormatting.GREEN.toString() : (health > 6.0f ? TextFormatting.YELLOW.toString() : TextFormatting.RED.toString());
    }

    private static String pingColor(int ping) {
        // Below 90 is green, 90 to 179 is yellow, and 180 or more is red.
        return ping < 90 ? TextFormatting.GREEN.toString() : (ping < 180 ? TextFormatting.YELLOW.toString() : TextFormatting.RED.toString());
    }
}
