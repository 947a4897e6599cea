// Stand-in for Minecraft's BlockState: the block that stands at a position.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState
{
    private final Block block;

    public BlockState(Block block)
    {
        this.block = block;
    }

    public Block getBlock()
    {
        return this.block;
    }
}
