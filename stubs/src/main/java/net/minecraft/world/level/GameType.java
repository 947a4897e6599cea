// Stand-in for Minecraft's GameType: the game mode the player is in, by name.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType
{
    SURVIVAL;

    public String getName()
    {
        return name().toLowerCase(Locale.ROOT);
    }
}
