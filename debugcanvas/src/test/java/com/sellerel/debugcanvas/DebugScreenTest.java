/*
 * Checks the restyled debug columns in a test game, by reading the formatted text the overlay
 * draws. Whole frames are rendered after F3, while decorate calls the overlay's capture and render
 * steps directly on hand-made columns. Expected colours are written as § codes. The tests cover
 * the header, label greying, keyword value colours, server brand rewriting, the health and ping
 * colour bounds, and the target rows. All overlay calls go through the single
 * DebugOverlay120.INSTANCE, which keeps the captured left column until renderCapturedColumns draws
 * it.
 */
package com.sellerel.debugcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.debugcanvas.client.DebugOverlay120;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.Test;

class DebugScreenTest
{
    /**
     * F3 open: the game's own columns come out restyled, with PLAYER rows on the left and the
     * ping and TARGET rows on the right, and the game's plain passes draw nothing.
     */
    @Test
    void openDebugScreenDrawsRestyledColumnsWithPlayerAndTargetRows() throws Exception
    {
        Game game = Game.fabric();
        // A 0.2 block step in one tick is 4 blocks a second.
        game.player.setPos(0.0, 64.0, 0.2);
        // The old position sets the one-tick step: z moves by 0.2 and y stays at 64, so vertical
        // speed reads 0.00.
        game.player.zOld = 0.0;
        game.player.yOld = 64.0;
        game.pressF3();
        // Formatted keeps the § codes, so the expected strings below carry each colour switch.
        List<String> texts = Game.formatted(game.frame());

        assertEquals("\u00a7b\u00a7lMinecraft 26.1 (26.1/fabric)\u00a78  |  \u00a76DebugCanvas", texts.get(0));
        assertTrue(texts.contains("\u00a77XYZ: \u00a7a0.000 / 64.00000 / 0.200"), texts::toString);
        assertTrue(texts.contains("\u00a77Biome: \u00a7bminecraft:plains"), texts::toString);
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("\u00a77Mem: \u00a76")), texts::toString);
        assertTrue(texts.contains("\u00a73-- PLAYER --"));
        assertTrue(texts.contains("\u00a77Health: \u00a7a20.00\u00a78 / \u00a7f20.00\u00a78  food \u00a7f20\u00a78  armor \u00a7f0"));
        assertTrue(texts.contains("\u00a77Speed: \u00a7f4.00\u00a78 blocks/s  vertical \u00a7f0.00"));
        assertTrue(texts.contains("\u00a77Network: \u00a7a42\u00a78 ms"));
        assertTrue(texts.contains("\u00a73-- TARGET --"));
        assertTrue(texts.contains("\u00a77Block: \u00a7eStone\u00a78  \u00a7fblock.minecraft.stone"));
        assertTrue(texts.contains("\u00a77At: \u00a7f1 2 3"));
        // These are the backing and text colours of the game's own renderLines, so finding neither
        // shows that its passes drew nothing.
        assertFalse(game.frame().stream().anyMatch(drawn -> drawn.color() == 0xFFE0E0E0 || drawn.color() == 0x90505050));
    }

    /**
     * Runs the overlay on the given columns directly, as the hook does, and returns its texts.
     */
    private static List<String> decorate(List<String> left, List<String> right) throws Exception
    {
        Game game = Game.fabric();
        game.pressF3();
        // A width of 2000 units gives both columns room, unlike the 320-unit narrow screen in the
        // compact layout test.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(2000);
        // The left column must be captured before the render call, which draws it along with the
        // right column passed in.
        DebugOverlay120.INSTANCE.captureLeft(left);
        DebugOverlay120.INSTANCE.renderCapturedColumns(graphics, right, 2000);
        return Game.formatted(graphics.drawn());
    }

    @Test
    void keywordsPickTheValueColourInOrderAndShortLabelsTurnGrey() throws Exception
    {
        // The right column repeats "Mem: 5%" so that the same line can be compared across the two
        // columns.
        List<String> texts = decorate(
            List.of("Minecraft 26.1 (26.1/forge/forge)", "Block: light 5", "Sky Light: 15", "Mem: 5%", "Sync: on",
                "A label that is much too long: x"),
            List.of("Java: 17", "Mem: 5%"));

        // The repeated path segment goes, and only the left header names the mod.
        assertEquals("\u00a7b\u00a7lMinecraft 26.1 (26.1/forge)\u00a78  |  \u00a76DebugCanvas", texts.get(0));
        // "block:" is tried before "light".
        assertEquals("\u00a77Block: \u00a7alight 5", texts.get(1));
        // Here only "light" matches, so the value turns aqua rather than the green that "block:"
        // gave above.
        assertEquals("\u00a77Sky Light: \u00a7b15", texts.get(2));
        // Memory is gold on the right only; "c:" matches inside "Sync:".
        assertEquals("\u00a77Mem: \u00a7f5%", texts.get(3));
        assertEquals("\u00a77Sync: \u00a7eon", texts.get(4));
        // A colon at index 24 or later splits off no label.
        assertEquals("\u00a7fA label that is much too long: x", texts.get(5));
        // "Java:" on the right stays a single bold aqua line with no grey label.
        assertTrue(texts.contains("\u00a7b\u00a7lJava: 17"), texts::toString);
        assertTrue(texts.contains("\u00a77Mem: \u00a765%"), texts::toString);
    }

    @Test
    void serverBrandIsRewritten() throws Exception
    {
        List<String> texts = decorate(
            List.of("Minecraft 26.1", "\"forge\" server @ 3 ms", "Forge server", "\"fabric\" server"), List.of());

        // Both the quoted "forge" brand and a plain "Forge server" become "Integrated server", and
        // the ping suffix is kept.
        assertEquals("\u00a7eIntegrated server @ 3 ms", texts.get(1));
        assertEquals("\u00a7eIntegrated server", texts.get(2));
        // Any other brand only loses its quotes.
        assertEquals("\u00a7efabric server", texts.get(3));
    }

    @Test
    void healthAndPingColoursChangeAtTheirBounds() throws Exception
    {
        Game game = Game.fabric();
        game.pressF3();
        // The arrays are paired by index. Health 12.5 and ping 89 are green, 12.0 and 90 are
        // yellow, 6.5 and 179 are still yellow, and 6.0 and 180 are red.
        float[] healths = {12.5F, 12.0F, 6.5F, 6.0F};
        int[] pings = {89, 90, 179, 180};
        String[] colours = {"\u00a7a", "\u00a7e", "\u00a7e", "\u00a7c"};
        for (int i = 0; i < healths.length; i++)
        {
            game.player.setHealth(healths[i]);
            // Each pass registers a new ping under the player's UUID before the frame is drawn.
            game.connection.addPlayerInfo(game.player.getUUID(), new PlayerInfo(pings[i]));
            List<Drawn> frame = game.frame();
            assertTrue(Game.find(frame, "Health: ").text().startsWith("\u00a77Health: " + colours[i]), "health " + healths[i]);
            assertEquals("\u00a77Network: " + colours[i] + pings[i] + "\u00a78 ms", Game.find(frame, "Network: ").text());
        }

        // Without a connection there is no ping line.
        game.minecraft.player = new LocalPlayer(null, "Alex");
        // Plain texts are used so the prefix test does not depend on the leading colour code.
        assertFalse(Game.texts(game.frame()).stream().anyMatch(text -> text.startsWith("Network:")));
    }

    @Test
    void targetRowsShowTheEntityAndItsDistanceOrNoTarget() throws Exception
    {
        Game game = Game.fabric();
        game.pressF3();
        Entity zombie = new Entity("Zombie");
        // The 3-4-5 triangle makes the expected distance come out at exactly 5.00.
        zombie.setPos(3.0, 4.0, 0.0);
        game.minecraft.hitResult = new EntityHitResult(zombie);
        List<String> texts = Game.formatted(game.frame());
        assertTrue(texts.contains("\u00a77Entity: \u00a7eZombie"), texts::toString);
        assertTrue(texts.contains("\u00a77Distance: \u00a7f5.00\u00a78 blocks"), texts::toString);

        // A miss still carries a position, yet it shows the no-target row.
        game.minecraft.hitResult = BlockHitResult.miss(new BlockPos(1, 2, 3));
        assertTrue(Game.texts(game.frame()).contains("No target in reach"));
        game.minecraft.hitResult = null;
        List<String> plain = Game.texts(game.frame());
        // A null hit result gives the same row, placed directly under the TARGET header.
        assertEquals("No target in reach", plain.get(plain.indexOf("-- TARGET --") + 1));
    }
}
