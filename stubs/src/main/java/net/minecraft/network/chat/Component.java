// Stand-in for Minecraft's text component: here a plain piece of text.
package net.minecraft.network.chat;

public interface Component
{
    String getString();

    static Component literal(String text)
    {
        return () -> text;
    }
}
