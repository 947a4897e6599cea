// Stand-in for Minecraft's LocalPlayer: the player on this client, with the vitals the overlay shows.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodData;

public class LocalPlayer extends Entity
{
    /**
     * The connection to the server; null when none exists.
     */
    public final ClientPacketListener connection;
    private final FoodData foodData = new FoodData();
    /**
     * The ids of the effects on the player, such as "minecraft:speed".
     */
    private final List<String> activeEffects = new ArrayList<>();
    private float health = 20.0F;
    private final int armorValue = 0;

    public LocalPlayer(ClientPacketListener connection, String name)
    {
        super(name);
        this.connection = connection;
    }

    public float getHealth()
    {
        return this.health;
    }

    public void setHealth(float health)
    {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth()
    {
        return 20.0F;
    }

    public FoodData getFoodData()
    {
        return this.foodData;
    }

    public int getArmorValue()
    {
        return this.armorValue;
    }

    public List<String> getActiveEffects()
    {
        return this.activeEffects;
    }
}
