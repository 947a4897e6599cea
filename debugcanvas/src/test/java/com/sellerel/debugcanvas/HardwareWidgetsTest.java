package com.sellerel.debugcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.debugcanvas.client.HardwareWidgetRenderer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

import org.junit.jupiter.api.Test;

class HardwareWidgetsTest
{
    private static List<Drawn> fills(List<Drawn> frame)
    {
        return frame.stream().filter(drawn -> drawn.text() == null).toList();
    }

    /**
     * The build puts the nvidia-smi stand-in on the PATH set to 37%: the GPU widget shows it,
     * the CPU widget the process load, beside the right column, and the fans turn.
     */
    @Test
    void widgetsShowGpuAndCpuUseBesideTheRightColumnWithTurningFans() throws Exception
    {
        Game game = Game.fabric();
        game.open();
        // The sampler reads the tool once a second.
        long end = System.currentTimeMillis() + 5000L;
        List<Drawn> frame = game.frame();
        while (!Game.texts(frame).contains("GPU  37%") && System.currentTimeMillis() < end)
        {
            frame = game.framesFor(50L);
        }

        Drawn gpu = Game.find(frame, "GPU");
        assertEquals("GPU  37%", Game.plain(gpu));
        assertTrue(Game.plain(Game.find(frame, "CPU  ")).matches("CPU  (\\d{1,3}|--)%"));
        // Level with the top rows, and left of every right-column line.
        assertEquals(7.0F, gpu.y());
        assertTrue(gpu.x() - 20 + HardwareWidgetRenderer.WIDGET_WIDTH <= Game.find(frame, "Block: Stone").x());
        assertNotEquals(fills(frame), fills(game.framesFor(50L)));
    }

    /**
     * At 500 units the widgets beside the right column would cover the left one, so they go
     * against the right edge, below the right column.
     */
    @Test
    void widgetsMoveBelowTheRightColumnWhenBesideItWouldCoverTheLeft() throws Exception
    {
        Game game = new Game("fabric", 2000, 1080, 4);
        List<Drawn> frame = game.open();

        Drawn gpu = Game.find(frame, "GPU");
        assertEquals(500 - HardwareWidgetRenderer.WIDGET_WIDTH - 2 + 20, gpu.x());
        assertTrue(gpu.y() > Game.find(frame, "At: ").y() + 10);
    }
}
