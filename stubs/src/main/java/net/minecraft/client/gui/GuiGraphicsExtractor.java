// Stand-in for Minecraft's GuiGraphicsExtractor, which gathers what a frame draws for the renderer.
// Here it records each text and fill at its place on screen, through the pose, so that the example
// and the tests can read the frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor
{
    /**
     * One drawn text, or one fill when text is null, with its top left corner in GUI units.
     */
    public record Drawn(String text, float x, float y, int color)
    {
    }

    private final int guiWidth;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth)
    {
        this.guiWidth = guiWidth;
    }

    public int guiWidth()
    {
        return this.guiWidth;
    }

    public Matrix3x2fStack pose()
    {
        return this.pose;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow)
    {
        record(text, x, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color)
    {
        record(null, minX, minY, color);
    }

    public List<Drawn> drawn()
    {
        return this.drawn;
    }

    private void record(String text, int x, int y, int color)
    {
        Vector2f at = this.pose.transformPosition(x, y, new Vector2f());
        this.drawn.add(new Drawn(text, at.x, at.y, color));
    }
}
