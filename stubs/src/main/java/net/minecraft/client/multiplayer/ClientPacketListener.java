// Stand-in for Minecraft's ClientPacketListener: the connection's server brand and player list.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener
{
    private final String serverBrand;
    private final Map<UUID, PlayerInfo> playerInfos = new HashMap<>();

    public ClientPacketListener(String serverBrand)
    {
        this.serverBrand = serverBrand;
    }

    public String serverBrand()
    {
        return this.serverBrand;
    }

    /**
     * Not in Minecraft, which fills this list from the server's player-info packets.
     */
    public void addPlayerInfo(UUID id, PlayerInfo info)
    {
        this.playerInfos.put(id, info);
    }

    public PlayerInfo getPlayerInfo(UUID id)
    {
        return this.playerInfos.get(id);
    }
}
