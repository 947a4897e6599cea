// Stand-in for Minecraft's Font: measures text with the same advance for every visible character.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;

public class Font
{
    private static final int ADVANCE = 6;

    public int width(String text)
    {
        String visible = ChatFormatting.stripFormatting(text);
        return visible.codePointCount(0, visible.length()) * ADVANCE;
    }
}
