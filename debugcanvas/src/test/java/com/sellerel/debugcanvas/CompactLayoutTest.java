package com.sellerel.debugcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompactLayoutTest
{
    /**
     * 320 units are too few for both columns: the left keeps its header and key lines, the right
     * its first five lines and the network and target lines.
     */
    @Test
    void narrowScreenKeepsOnlyTheKeyLines() throws Exception
    {
        Game game = new Game("fabric", 640, 480, 2);
        game.pressF3();
        List<String> texts = Game.texts(game.frame());

        assertEquals(List.of("Minecraft 26.1 (26.1/fabric)  |  DebugCanvas", "XYZ: 0.000 / 0.00000 / 0.000",
            "Facing: south", "Biome: minecraft:plains", "-- PLAYER --", "Health: 20.00 / 20.00  food 20  armor 0",
            "Speed: 0.00 blocks/s  vertical 0.00"), texts.subList(0, 7));
        assertTrue(texts.get(7).startsWith("Java: "), texts::toString);
        assertEquals(List.of("", "Network: 42 ms", "-- TARGET --", "Block: Stone  block.minecraft.stone"), texts.subList(11, 15));
        // Then only the two widgets.
        assertEquals(17, texts.size(), texts::toString);
    }
}
