package com.sellerel.debugcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LoadingTest
{
    /**
     * Each loader finds the mod from its own metadata, creates its entry class and applies the
     * mixin config it names, so that F3 draws the restyled columns.
     */
    @ParameterizedTest
    @CsvSource({"fabric, DebugCanvas", "forge, DebugCanvasForge", "neoforge, DebugCanvasNeoForge"})
    void eachLoaderCreatesItsEntryAndHooksTheDebugScreen(String loader, String entryClass) throws Exception
    {
        Game game = new Game(loader, 1920, 1080, 2);
        assertEquals("com.sellerel.debugcanvas." + entryClass, game.entry.getClass().getName());

        String header = Game.plain(game.open().get(0));
        assertEquals("Minecraft 26.1 (26.1/" + loader + ")  |  DebugCanvas", header);
        assertTrue(Game.texts(game.frame()).contains("-- PLAYER --"));
    }
}
