/*
 * Restyles the F3 debug text and animates it in and out. While the debug screen is on, each Text
 * event strips the game's formatting from the left and right lines and recolours them. It then
 * adds Player, Network and Target sections, drops lines when the two columns would overlap, and
 * clears the event's lists so it can draw both columns itself with a staggered fade and slide. The
 * drawn columns are cached so that, after debug is switched off, the Post handler can replay them
 * fading out. The timing fields tie the two handlers together.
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
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Both handlers read and write the same instance fields, so they only stay in step when both are
 * called on one instance.
 */
public final class DebugOverlay112 {

    /**
     * Used as the length of both the opening animation and the closing fade.
     */
    private static final long APPEARANCE_DURATION_MS = 250;

    private final Minecraft minecraft = Minecraft.getMinecraft();
    /**
     * Restarted when the overlay reopens, or when Text events resume after a pause longer than
     * APPEARANCE_DURATION_MS.
     */
    private long appearanceStartedAt;
    private long lastRenderTime;
    /**
     * Set by the Text handler and cleared by the Post handler once it sees debug switched off,
     * which marks the start of the close fade.
     */
    private boolean wasDebugEnabled;

    private long closingStartedAt;
    /**
     * Empty until the first draw, so no close fade can play before the overlay has appeared once.
     */
    private List<String> cachedLeft = new ArrayList<>();
    private List<String> cachedRight = new ArrayList<>();

    /**
     * Lowest priority lets this run after handlers that add their own lines, so those lines are
     * restyled and drawn too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDebugText(RenderGameOverlayEvent.Text event) {
        // Both append methods read the player and world, so nothing is drawn without them.
        if (!minecraft.gameSettings.showDebugInfo || minecraft.player == null || minecraft.world == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (!wasDebugEnabled || now - lastRenderTime > APPEARANCE_DURATION_MS) {
            appearanceStartedAt = now;
        }
        lastRenderTime = now;
        wasDebugEnabled = true;

        // The results are new lists, which is why the event's own lists can be cleared below
        // without losing the text.
        List<String> left = decorateNative(event.getLeft(), true);
        List<String> right = decorateNative(event.getRight(), false);

        appendPlayerDetails(left);
        appendNetworkAndTarget(right);

        ScaledResolution resolution = event.getResolution() != null ? event.getResolution() : new ScaledResolution(minecraft);
        // Twelve pixels are kept between the columns. For example, widths of 180 and 160 on a
        // 320-wide screen give 352 > 320, so both columns are shortened.
        if (widest(left) + widest(right) + 12 > resolution.getScaledWidth()) {
            left = compactLeft(left);
            right = compactRight(right);
        }

        // Copied so the cache keeps exactly what was drawn this frame.
        this.cachedLeft = new ArrayList<>(left);
        this.cachedRight = new ArrayList<>(right);

        // Emptying the lists stops Forge from drawing the same text a second time on top of these
        // columns.
        event.getLeft().clear();
        event.getRight().clear();

        // For example, 125 ms after opening, progress is 0.5.
        float progress = clamp((float) (now - appearanceStartedAt) / APPEARANCE_DURATION_MS);
        drawAnimatedColumns(resolution, left, right, progress);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderOverlayPost(RenderGameOverlayEvent.Post event) {
        // Only the ALL pass is used, so the fade is drawn once per frame.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        long now = System.currentTimeMillis();

        if ((wasDebugEnabled && !minecraft.gameSettings.showDebugInfo)) {
            wasDebugEnabled = false;
            closingStartedAt = now;
        }

        if (!minecraft.gameSettings.showDebugInfo && !cachedLeft.isEmpty()) {
            long elapsed = now - closingStartedAt;
            if (elapsed < APPEARANCE_DURATION_MS) {
                float closeProgress = clamp((float) elapsed / APPEARANCE_DURATION_MS);
                // The ease is reversed so the text fades fast at first. At 125 ms, closeProgress
                // is 0.5, the ease gives 0.875, and progress is 0.125.
                float progress = 1.0F - easeOutCubic(closeProgress);

                ScaledResolution resolution = event.getResolution() != null ? event.getResolution() : new ScaledResolution(minecraft);
                drawAnimatedColumns(resolution, cachedLeft, cachedRight, progress);
            }
        }
    }

    /**
     * The game's colour codes are stripped before recolouring. The first line becomes the header
     * only if it has text; blank lines stay as empty spacers.
     */
    private List<String> decorateNative(List<String> nativeLines, boolean leftColumn) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < nativeLines.size(); i++) {
            String plain = withoutFormatting(nativeLines.get(i));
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

        // The first match wins, so the order matters. The broad "c:", "e:" and "p:" checks come
        // last so they only colour lines that nothing above has claimed.
        if (containsAny(lower, "xyz", "block:", "chunk:", "facing", "looking")) {
            valueColor = TextFormatting.GREEN;
        } else if (containsAny(lower, "biome", "light", "local difficulty")) {
            valueColor = TextFormatting.AQUA;
        } else if (!leftColumn && containsAny(lower, "mem:", "allocated:", "java:", "cpu:", "display:")) {
            valueColor = TextFormatting.GOLD;
        } else if (containsAny(lower, "fps", "chunk updates", "entities", "c:", "e:", "p:")) {
            valueColor = TextFormatting.YELLOW;
        }

        int colon = line.indexOf(':');
        // A colon between index 1 and 23 splits the line into a grey label and a coloured value.
        // For example, "Biome: plains" becomes grey "Biome: " and aqua "plains". Otherwise the
        // whole line takes the value colour.
        if (colon > 0 && colon < 24) {
            return label(line.substring(0, colon + 1) + " ") + valueColor + line.substring(colon + 1).trim();
        }

        return valueColor + line;
    }

    private void appendPlayerDetails(List<String> lines) {
        lines.add("");
        lines.add(section("Player"));
        lines.add(label("Health: ") + healthColor(minecraft.player.getHealth()) + format(minecraft.player.getHealth()) + muted(" / ") + format(minecraft.player.getMaxHealth())
                + label("  Armor: ") + value(Integer.toString(minecraft.player.getTotalArmorValue())));
        lines.add(label("Food: ") + value(Integer.toString(minecraft.player.getFoodStats().getFoodLevel()))
                + label("  Air: ") + value(minecraft.player.getAir() + "/" + 300)
                + label("  XP Lvl: ") + highlight(Integer.toString(minecraft.player.experienceLevel)));
        // The distance moved in one tick, times 20, gives blocks per second at 20 ticks per
        // second.
        lines.add(label("Speed: ") + value(format(horizontalSpeed() * 20.0)) + muted(" m/s")
                + label("  Mode: ") + value(playerMode()));
    }

    private void appendNetworkAndTarget(List<String> lines) {
        lines.add("");
        lines.add(section("Network"));
        NetworkPlayerInfo playerInfo = minecraft.getConnection() != null ? minecraft.getConnection().getPlayerInfo(minecraft.player.getGameProfile().getId()) : null;
        // A missing connection or player-list entry gives -1, which is shown as N/A.
        int ping = playerInfo != null ? playerInfo.getResponseTime() : -1;
        lines.add(label("Ping: ") + (ping >= 0 ? pingColor(ping) + ping + muted(" ms") : muted("N/A"))
                + label("  Channel: ") + value(minecraft.isSingleplayer() ? "integrated" : "multiplayer"));

        lines.add("");
        lines.add(section("Target"));
        RayTraceResult hit = minecraft.objectMouseOver;
        if (hit != null && hit.typeOfHit == RayTraceResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            IBlockState state = minecraft.world.getBlockState(pos);
            Block block = state.getBlock();
            // A block with no registry name is reported the same as having no target.
            if (block.getRegistryName() != null) {
                lines.add(label("Block: ") + highlight(block.getRegistryName().toString()));
                lines.add(label("At: ") + value(pos.getX() + " " + pos.getY() + " " + pos.getZ()));
            } else {
                lines.add(muted("No target in reach"));
            }
        } else if (hit != null && hit.typeOfHit == RayTraceResult.Type.ENTITY) {
            Entity entity = hit.entityHit;
            if (entity != null) {
                lines.add(label("Entity: ") + highlight(entity.getName()));
                lines.add(label("Distance: ") + value(format(minecraft.player.getDistance(entity))) + muted(" blocks"));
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
            // The first line (the header) is always kept. After that, only lines with key words
            // survive, including the Player section title.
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
            // The first five lines are always kept, then only the network and target lines that
            // match the listed words.
            if (result.size() < 5 || containsAny(plain, "-- network --", "ping:", "-- target --", "block:", "entity:", "distance:", "looking at:")) {
                result.add(line);
            }
        }
        return result;
    }

    private void drawAnimatedColumns(ScaledResolution resolution, List<String> left, List<String> right, float progress) {
        FontRenderer font = minecraft.fontRenderer;
        int screenWidth = resolution.getScaledWidth();

        for (int i = 0; i < left.size(); i++) {
            float lineProgress = lineProgress(progress, i);
            // The alpha floor of 4 matters because the font renderer draws text with alpha below 4
            // as fully opaque, which would flash at the start of a fade.
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            // The offset starts at 10 px when lineProgress is 0 and eases to 0 when it reaches 1.
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            font.drawStringWithShadow(left.get(i), 2.0F + slide, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            float lineProgress = lineProgress(progress, i);
            int alpha = Math.max(4, Math.min(255, Math.round(lineProgress * 255.0F)));
            int slide = Math.round((1.0F - easeOutCubic(lineProgress)) * 10.0F);
            // Right-aligned with a 2 px margin. The slide shifts the line left of its final place,
            // and it moves right as the animation advances.
            float x = screenWidth - font.getStringWidth(line) - 2.0F - slide;
            font.drawStringWithShadow(line, x, 2.0F + i * 10, (alpha << 24) | 0xFFFFFF);
        }

        int startY = 4;
        // Room is kept for an 82 px widget with a 10 px gap left of the right column. If that
        // would overlap the left column, the widget goes to the right edge, just below the right
        // column.
        int widgetX = screenWidth - widest(right) - 82 - 10;
        if (widgetX < widest(left) + 12) {
            widgetX = screenWidth - 82 - 2;
            startY = 2 + right.size() * 10 + 6;
        }

        // Unlike the text lines, the widget uses the global progress without any stagger.
        int widgetAlpha = Math.max(4, Math.min(255, Math.round(progress * 255.0F)));
        HardwareWidgetRenderer.render(font, widgetX, startY, widgetAlpha, progress);

        // Restores opaque white so later HUD drawing does not inherit the last colour set here.
        GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private int widest(List<String> lines) {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, minecraft.fontRenderer.getStringWidth(line));
        }
        return width;
    }

    private double horizontalSpeed() {
        // The change in position over one tick; vertical movement is ignored.
        double x = minecraft.player.posX - minecraft.player.prevPosX;
        double z = minecraft.player.posZ - minecraft.player.prevPosZ;
        return Math.sqrt(x * x + z * z);
    }

    private String playerMode() {
        if (minecraft.playerController.isInCreativeMode()) {
            return "creative";
        }
        // Any mode that is neither creative nor survival/adventure is shown as "unknown".
        return minecraft.playerController.gameIsSurvivalOrAdventure() ? "survival/adventure" : "unknown";
    }

    // Staggers each line slightly behind the previous one.
    private static float lineProgress(float globalProgress, int lineIndex) {
        // Each line lags 0.01 behind the one above, and dividing by 0.86 lets line 0 finish at
        // global 0.86 and line 14 exactly at 1.0. At global 0.5, line 10 gets (0.5 - 0.1) / 0.86 ≈
        // 0.47. Lines past 14 start with line 14, so they too reach full opacity.
        return clamp((globalProgress - Math.min(lineIndex, 14) * 0.01F) / 0.86F);
    }

    private static float easeOutCubic(float value) {
        // For example, 0.5 gives 1 - 0.125 = 0.875, so the motion is fast early and slows near the
        // end.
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

    private static String withoutFormatting(String value) {
        String plain = TextFormatting.getTextWithoutFormattingCodes(value);
        // A null result is mapped to an empty string so callers can always call string methods on
        // it.
        return plain == null ? "" : plain;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, for example
        // "3.14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String header(String text) {
        // The empty string makes the first + string concatenation, so both codes come out as text.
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

    private static String healthColor(float health) {
        // Above 12 is green, above 6 is yellow, and anything else is red; exactly 12.0 is yellow.
        return health > 12.0F ? TextFormatting.GREEN.toString() : (health > 6.0F ? TextFormatting.YELLOW.toString() : TextFormatting.RED.toString());
    }

    private static String pingColor(int ping) {
        // Under 90 ms is green, under 180 ms is yellow, and 180 ms or more is red.
        return ping < 90 ? TextFormatting.GREEN.toString() : (ping < 180 ? TextFormatting.YELLOW.toString() : TextFormatting.RED.toString());
    }
}
