// Stand-in for Minecraft's Options: the video options the debug screen reads.
package net.minecraft.client;

public class Options
{
    /**
     * -1 follows the GUI scale, 0 asks for half the largest scale, any other value is a scale.
     */
    private final OptionInstance<Integer> debugGuiScale = new OptionInstance<>(-1);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    public OptionInstance<Integer> debugGuiScale()
    {
        return this.debugGuiScale;
    }

    public OptionInstance<Boolean> forceUnicodeFont()
    {
        return this.forceUnicodeFont;
    }
}
