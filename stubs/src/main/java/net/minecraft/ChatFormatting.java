// Stand-in for Minecraft's ChatFormatting: the game's § formatting codes that the mod uses.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting
{
    DARK_AQUA('3'),
    DARK_GRAY('8'),
    GRAY('7'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    GOLD('6'),
    WHITE('f'),
    BOLD('l');

    /**
     * Every code the game knows, not only the constants above, since the game's own text may carry
     * any of them: colours 0-f, styles k-o and r for reset.
     */
    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private final char code;

    ChatFormatting(char code)
    {
        this.code = code;
    }

    public static String stripFormatting(String text)
    {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    @Override
    public String toString()
    {
        return "\u00a7" + this.code;
    }
}
