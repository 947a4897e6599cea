// Stand-in for Minecraft's game window: a size in pixels and the GUI scale chosen for it.
package com.mojang.blaze3d.platform;

public class Window
{
    private final int width;
    private final int height;
    private int guiScale = 1;

    public Window(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public int getGuiScale()
    {
        return this.guiScale;
    }

    public void setGuiScale(int guiScale)
    {
        this.guiScale = guiScale;
    }

    /**
     * GUI units across the window at the current scale, a partial unit counting as a whole one.
     */
    public int getGuiScaledWidth()
    {
        return (this.width + this.guiScale - 1) / this.guiScale;
    }

    /**
     * Grows the scale from 1 while the GUI keeps at least 320 x 240 units, stopping at the wanted
     * scale; 0 wants no limit. A Unicode font is only sharp at an even scale, so it rounds up.
     */
    public int calculateScale(int wanted, boolean forceUnicode)
    {
        int scale = 1;
        while (scale != wanted && this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240)
        {
            scale++;
        }
        return forceUnicode && scale % 2 == 1 ? scale + 1 : scale;
    }
}
