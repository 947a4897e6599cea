// Stand-in for Minecraft's FoodData: the player's food level, full at 20.
package net.minecraft.world.food;

public class FoodData
{
    private int foodLevel = 20;

    public int getFoodLevel()
    {
        return this.foodLevel;
    }

    public void setFoodLevel(int foodLevel)
    {
        this.foodLevel = foodLevel;
    }
}
