// Stand-in for Minecraft's Block: a kind of block, its display name and its description id (the
// translation key, made from the name as the game makes it from a vanilla block's id).
package net.minecraft.world.level.block;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public class Block
{
    private final String name;

    public Block(String name)
    {
        this.name = name;
    }

    public Component getName()
    {
        return Component.literal(this.name);
    }

    public String getDescriptionId()
    {
        return "block.minecraft." + this.name.toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
