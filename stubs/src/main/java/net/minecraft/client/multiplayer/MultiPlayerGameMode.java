// Stand-in for Minecraft's MultiPlayerGameMode: the game mode the local player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode
{
    private final GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode()
    {
        return this.localPlayerMode;
    }
}
