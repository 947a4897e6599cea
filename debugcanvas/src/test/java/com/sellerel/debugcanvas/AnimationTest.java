package com.sellerel.debugcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.debugcanvas.client.DebugOverlay120;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

import org.junit.jupiter.api.Test;

class AnimationTest
{
    private static int alpha(Drawn drawn)
    {
        return drawn.color() >>> 24;
    }

    /**
     * F3 opens: the first frame starts each line faint and 10 units to the right; 250 ms on,
     * the lines stand opaque at the margin.
     */
    @Test
    void columnsFadeAndSlideIn() throws Exception
    {
        Game game = Game.fabric();
        game.pressF3();
        Drawn first = game.frame().get(0);
        assertEquals(4, alpha(first));
        assertEquals(12.0F, first.x());

        Drawn settled = game.framesFor(600L).get(0);
        assertEquals(255, alpha(settled));
        assertEquals(2.0F, settled.x());
    }

    /**
     * Each line starts 0.01 of the way later than the one above, up to line 14, which the lines
     * past it start with, so at full progress every line is opaque.
     */
    @Test
    void linesPastTheFourteenthAreOpaqueAtFullProgress() throws Exception
    {
        Game game = Game.fabric();
        game.open();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= 20; i++)
        {
            lines.add("Line " + i);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(960);
        DebugOverlay120.INSTANCE.captureLeft(lines);
        DebugOverlay120.INSTANCE.renderCapturedColumns(graphics, List.of(), 960);

        List<Drawn> drawn = graphics.drawn();
        assertEquals(255, alpha(drawn.get(14)));
        assertEquals(255, alpha(drawn.get(15)));
        assertEquals(255, alpha(drawn.get(20)));
    }

    /**
     * F3 closes: the last columns are drawn again, fading, and are gone after 250 ms.
     */
    @Test
    void columnsFadeOutAfterTheDebugScreenCloses() throws Exception
    {
        Game game = Game.fabric();
        List<String> open = Game.texts(game.open());
        game.pressF3();
        List<String> closing = Game.texts(game.frame());
        // The widgets, drawn last, take fresh readings; the two columns are the cached ones.
        assertEquals(open.subList(0, open.size() - 2), closing.subList(0, closing.size() - 2));

        List<Drawn> fading = game.framesFor(100L);
        assertTrue(alpha(fading.get(0)) < 255, "alpha " + alpha(fading.get(0)));
        assertTrue(game.framesFor(300L).isEmpty());
    }

    /**
     * The fade-out replays the debug GUI scale: -1 follows the GUI scale of 4, 0 halves the
     * largest (4) to 2, 2 is taken as it is, and 6, which the window caps at 4, shrinks nothing.
     */
    @Test
    void fadeOutIsDrawnInTheDebugGuiScaleOfTheOpenColumns() throws Exception
    {
        int[] options = {-1, 0, 2, 6};
        float[] leftMargins = {2.0F, 1.0F, 1.0F, 2.0F};
        for (int i = 0; i < options.length; i++)
        {
            Game game = new Game("fabric", 1920, 1080, 4);
            game.minecraft.options.debugGuiScale().set(options[i]);
            List<Drawn> open = game.open();
            game.pressF3();
            List<Drawn> closing = game.frame();

            String option = "debug GUI scale " + options[i];
            assertEquals(leftMargins[i], Game.find(open, "Minecraft").x(), option);
            for (String text : new String[] {"Minecraft", "Java:"})
            {
                assertEquals(Game.find(open, text).x(), Game.find(closing, text).x(), option + ", " + text);
                assertEquals(Game.find(open, text).y(), Game.find(closing, text).y(), option + ", " + text);
            }
        }
    }
}
