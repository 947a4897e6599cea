/*
 * Replaces the game's debug-screen text with a restyled, animated two-column overlay. On each Text
 * event while debug info is shown, it recolours the game's own left and right lines, appends
 * player, network and target sections, and compacts both columns if they would not fit side by
 * side. It then caches copies and clears the event lists so the default renderer has nothing left
 * to draw, and draws the columns with a staggered fade-and-slide intro. The Post handler notices
 * debug being switched off and replays the cached columns as a 250 ms fade-out. Both handlers
 * share the timing fields and caches, so a close can only animate after at least one Text frame
 * has filled the cache.
 */
package com.sellerel.debugcanvas.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

public final class DebugOverlay18 {
    /**
     * Length of both the opening and closing animations, and also the longest gap between debug
     * frames that still counts as one continuous showing.
     */
    private static final long APPEARANCE_DURATION_MS = 250L;

    private final Minecraft minecraft = Minecraft.getMinecraft();
    /**
     * Columns from the last debug frame, replayed by the close animation after Text events stop;
     * while empty, no close is drawn.
     */
    private List<String> cachedLeft = new ArrayList<String>();
    private List<String> cachedRight = new ArrayList<String>();
    /**
     * Start of the current intro; lastRenderTime and wasDebugEnabled decide when it restarts, and
     * closingStartedAt marks when debug was switched off.
     */
    private long appearanceStartedAt;
    private long closingStartedAt;
    private long lastRenderTime;
    private boolean wasDebugEnabled;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDebugText(RenderGameOverlayEvent.Text event) {
        // Both append methods dereference the player and world, so nothing is drawn without them.
        if (!minecraft.gameSettings.showDebugInfo || minecraft.thePlayer == null || minecraft.theWorld == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // The intro restarts when debug was off or no Text event arrived for over 250 ms; e.g.
        // last frame at 1000 and now 1300 gives a 300 ms gap, so the intro starts over.
        if (!wasDebugEnabled || now - lastRenderTime > APPEARANCE_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        wasDebugEnabled = true;

        List<String> left = decorateNative(event.left, true);
        List<String> right = decorateNative(event.right, false);
        appendPlayerDetails(left);
        appendNetworkAndTarget(right);

        // If no resolution can be had, the method returns before the event lists are cleared, so
        // the game's default text still shows.
        ScaledResolution resolution = createResolution(minecraft, event.resolution);
        if (resolution == null) {
            return;
        }

        // Twelve pixels is the minimum gap between the columns; e.g. widths 200 and 150 on a
        // 350-wide screen give 362, so both columns are compacted.
        if (widest(left) + widest(right) + 12 > resolution.getScaledWidth()) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // Copies keep the cache independent of the lists being drawn this frame.
        cachedLeft = new ArrayList<String>(left);
        cachedRight = new ArrayList<String>(right);
        event.left.clear();
        event.right.clear();

        // Linear intro progress, e.g. 125 ms after the start gives 0.5; easing is applied per line
        // when drawing.
        float progress = clamp((now - appearanceStartedAt) / (float) APPEARANCE_DURATION_MS);
        drawAnimatedColumns(resolution, left, right, progress);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderOverlayPost(RenderGameOverlayEvent.Post event) {
        // Filtering to ALL makes this run once per frame rather than once per overlay element.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        long now = System.currentTimeMillis();
        // Runs only on the first frame after debug is turned off, so closingStartedAt is stamped
        // once per close.
        if (wasDebugEnabled && !minecraft.gameSettings.showDebugInfo) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }

        if (minecraft.gameSettings.showDebugInfo || cachedLeft.isEmpty()) {
            return;
        }

        long elapsed = now - closingStartedAt;
        if (elapsed >= APPEARANCE_DURATION_MS) {
            return;
        }

        float closeProgress = clamp(elapsed / (float) APPEARANCE_DURATION_MS);
        // Closing progress is eased and then inverted; e.g. 125 ms elapsed gives 0.5, eased to
        // 0.875, so the overlay draws at 0.125 and fades quickly at first.
        float progress = 1.0F - easeOutCubic(closeProgress);
        ScaledResolution resolution = createResolution(minecraft, event.resolution);
        if (resolution != null) {
            drawAnimatedColumns(resolution, cachedLeft, cachedRight, progress);
        }
    }

    /**
     * Prefers the event's resolution; otherwise it builds one by reflection with whichever
     * constructor signature the running game provides, and returns null if both attempts fail.
     */
    private static ScaledResolution createResolution(Minecraft mc, ScaledResolution fallback) {
        if (fallback != null) {
            return fallback;
        }

        try {
            return ScaledResolution.class.getConstructor(Minecraft.class).newInstance(mc);
        } catch (Throwable ignored) {
        }

        try {
            return ScaledResolution.class.getConstructor(Minecraft.class, int.class, int.class)
                    .newInstance(mc, mc.displayWidth, mc.displayHeight);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Blank lines stay as empty separators. The first line gains the header only when it is not
     * blank.
     */
    private List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < nativeLines.size(); i++) {
            String plain = withoutFormatting(nativeLines.get(i));
            if (plain.trim().isEmpty()) {
                result.add("");
                continue;
            }

            if (i == 0) {
                result.add(header(plain) + muted("  |  ") + accent("DebugCanvas"));
                continue;
            }

            result.add(decorateNativeLine(plain, leftColumn));
        }
        return result;
    }

    private String decorateNativeLine(String line, boolean leftColumn) {
        String lower = line.toLowerCase(Locale.ROOT).trim();
        EnumChatFormatting valueColor = EnumChatFormatting.WHITE;
        // The first matching group wins, and matching is on lowercase text; e.g. a line containing
        // "Biome" turns aqua, while memory keywords count only in the right column.
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = EnumChatFormatting.GREEN;
        } else if (containsAny(lower, "biome", "light", "local difficulty")) {
            valueColor = EnumChatFormatting.AQUA;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = EnumChatFormatting.GOLD;
        } else if (containsAny(lower, "fps", "chunk updates", "entities")) {
            valueColor = EnumChatFormatting.YELLOW;
        }

        int colon = line.indexOf(':');
        // A colon within the first 24 characters splits a grey label from a coloured value; e.g.
        // "XYZ: 1 / 2 / 3" has its colon at 3, giving grey "XYZ: " and a green "1 / 2 / 3". Other
        // lines are coloured whole.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }
        return valueColor + line;
    }

    private void appendPlayerDetails(List<String> lines) {
        lines.add("");
        lines.add(section("Player"));
        // Health colour uses the thresholds in healthColor, and both health values show two
        // decimals.
        lines.add(label("Health: ") + healthColor(minecraft.thePlayer.getHealth())
                + format(minecraft.thePlayer.getHealth())
                + muted(" / ") + format(minecraft.thePlayer.getMaxHealth())
                + label("  Armor: ") + value(Integer.toString(minecraft.thePlayer.getTotalArmorValue())));
        lines.add(label("Food: ") + value(Integer.toString(minecraft.thePlayer.getFoodStats().getFoodLevel()))
                + label("  Air: ") + value(minecraft.thePlayer.getAir() + "/" + 300)
                + label("  XP Lvl: ") + highlight(Integer.toString(minecraft.thePlayer.experienceLevel)));
        // horizontalSpeed gives blocks moved in one tick, and multiplying by 20 ticks per second
        // gives blocks per second; e.g. 0.2159 per tick shows as 4.32.
        lines.add(label("Speed: ") + value(format(horizontalSpeed() * 20.0D)) + muted(" m/s")
                + label("  Mode: ") + value(playerMode()));
    }

    private void appendNetworkAndTarget(List<String> lines) {
        lines.add("");
        lines.add(section("Network"));
        // Without a net handler or player entry, the ping is -1 and shows as N/A.
        NetworkPlayerInfo playerInfo = minecraft.getNetHandler() != null
                ? minecraft.getNetHandler().getPlayerInfo(minecraft.thePlayer.getUniqueID())
                : null;
        int ping = playerInfo != null ? playerInfo.getResponseTime() : -1;
        lines.add(label("Ping: ")
                + (ping >= 0 ? pingColor(ping) + ping + muted(" ms") : muted("N/A"))
                + label("  Channel: ") + value(minecraft.isSingleplayer() ? "integrated" : "multiplayer"));

        lines.add("");
        lines.add(section("Target"));
        MovingObjectPosition hit = minecraft.objectMouseOver;
        if (hit != null && hit.typeOfHit == MovingObjectPosition.MovingObjectType.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            IBlockState state = minecraft.theWorld.getBlockState(pos);
            Block block = state.getBlock();
            // The numeric block id and metadata are shown as "id:meta".
            int id = Block.getIdFromBlock(block);
            int metadata = block.getMetaFromState(state);
            lines.add(label("Block: ") + highlight(block.getLocalizedName())
                    + muted("  ID ") + value(id + ":" + metadata));
            lines.add(label("At: ") + value(pos.getX() + " " + pos.getY() + " " + pos.getZ()));
        } else if (hit != null && hit.typeOfHit == MovingObjectPosition.MovingObjectType.ENTITY) {
            Entity entity = hit.entityHit;
            // An entity hit with no entity is treated like no target.
            if (entity != null) {
                lines.add(label("Entity: ") + highlight(entity.getDisplayName().getUnformattedText()));
                lines.add(label("Distance: ")
                        + value(format(minecraft.thePlayer.getDistanceToEntity(entity))) + muted(" blocks"));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else {
            lines.add(muted("No target in reach"));
        }
    }

    /**
     * Keeps the first line (the header) plus lines matching the keywords, including the Player
     * section heading; blank separators and all other lines are dropped.
     */
    private List<String> compactLeft(List<String> source) {
        List<String> result = new ArrayList<String>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            if (result.isEmpty() || containsAny(plain, "fps", "xyz", "facing", "biome", "-- player --", "health:", "speed:")) {
                result.add(line);
            }
        }
        return result;
    }

    private List<String> compactRight(List<String> source) {
        List<String> result = new ArrayList<String>();
        for (String line : source) {
            String plain = withoutFormatting(line).toLowerCase(Locale.ROOT);
            // The first five lines are always kept, then only the Network and Target headings and
            // their key lines.
            if (result.size() < 5 || containsAny(plain, "-- network --", "ping:", "-- target --", "block:", "entity:", "distance:")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Rows are 10 pixels apart starting at y=2. Each line has its own staggered progress from
     * lineProgress.
     */
    private void drawAnimatedColumns(ScaledResolution resolution, List<String> left, List<String> right, float progress) {
        FontRenderer font = minecraft.fontRendererObj;
        int screenWidth = resolution.getScaledWidth();

        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // Alpha is kept at least 4 because the font renderer treats alpha below 4 as fully
            // opaque, which would flash faded lines at full strength.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            // Lines start 10 pixels inward and ease to their edge; e.g. line progress 0.5 eases to
            // 0.875, giving slide 1 and alpha 128.
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            font.drawStringWithShadow(left.get(i), 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Right-aligned 2 pixels from the screen edge; the slide moves the line toward the
            // centre.
            float x = screenWidth - font.getStringWidth(line) - 2.0F - slide;
            font.drawStringWithShadow(line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        // Place the hardware widget beside the right column, or below it when there is no room
        int startY = 4;
        // In the fallback the widget sits against the right edge, starting 6 pixels below the last
        // right-column row.
        int widgetX = screenWidth - widest(right) - 82 - 10;
        if (widgetX < widest(left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }

        // The widget fades with the overall progress, not a per-line value.
        int alpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.render(font, widgetX, startY, alpha, progress);
        // Resets the GL colour so rendering after this overlay is not tinted by the translucent
        // colours used here.
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Returns the pixel width of the widest line, formatting codes included in the measurement, or
     * 0 for an empty list.
     */
    private int widest(List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, minecraft.fontRendererObj.getStringWidth(line));
        }
        return width;
    }

    /**
     * Distance moved since the previous tick on the horizontal plane only; vertical motion is
     * ignored.
     */
    private double horizontalSpeed() {
        double x = minecraft.thePlayer.posX - minecraft.thePlayer.prevPosX;
        double z = minecraft.thePlayer.posZ - minecraft.thePlayer.prevPosZ;
        return Math.sqrt(x * x + z * z);
    }

    private String playerMode() {
        if (minecraft.playerController.isInCreativeMode()) {
            return "creative";
        }
        return minecraft.playerController.gameIsSurvivalOrAdventure() ? "survival/adventure" : "unknown";
    }

    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line starts 0.01 later and takes 0.86 of the global span, so line 14 finishes
        // exactly at progress 1. Later lines start with line 14, so they too reach full at
        // progress 1.
        float start = Math.min(lineIndex, 14) * 0.01F;
        return clamp((globalProgress - start) / 0.86F);
    }

    /**
     * For example 0.5 becomes 1 - 0.125 = 0.875, so motion is fast early and slows near the end.
     */
    private static float easeOutCubic(float value) {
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

    /**
     * Maps null to "" so callers can trim and lowercase without checks.
     */
    private static String withoutFormatting(String value) {
        String plain = EnumChatFormatting.getTextWithoutFormattingCodes(value);
        return plain == null ? "" : plain;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        // The empty string makes the two formatting codes join as text.
        return EnumChatFormatting.AQUA + "" + EnumChatFormatting.BOLD + text;
    }

    private static String section(String text) {
        return EnumChatFormatting.DARK_AQUA + "-- " + text + " --";
    }

    private static String label(String text) {
        return EnumChatFormatting.GRAY + text;
    }

    private static String value(String text) {
        return EnumChatFormatting.WHITE + text;
    }

    private static String muted(String text) {
        return EnumChatFormatting.DARK_GRAY + text;
    }

    private static String accent(String text) {
        return EnumChatFormatting.GOLD + text;
    }

    private static String highlight(String text) {
        return EnumChatFormatting.YELLOW + text;
    }

    private static String healthColor(float health) {
        // Above 12 is green and above 6 is yellow, otherwise red; e.g. exactly 12 shows yellow.
        return health > 12.0F ? EnumChatFormatting.GREEN.toString()
                : health > 6.0F ? EnumChatFormatting.YELLOW.toString() : EnumChatFormatting.RED.toString();
    }

    private static String pingColor(int ping) {
        // Under 90 ms is green and under 180 ms is yellow, otherwise red; e.g. 90 shows yellow.
        return ping < 90 ? EnumChatFormatting.GREEN.toString()
                : ping < 180 ? EnumChatFormatting.YELLOW.toString() : EnumChatFormatting.RED.toString();
    }
}
