// Stand-in for Minecraft's FoodData: the player's food level, full at 20.
package net.minecraft.world.food;

public class FoodData
{
    private final int foodLevel = 20;

    public int getFoodLevel()
    {
        return this.foodLevel;
    }
}
