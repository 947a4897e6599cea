// Stand-in for Minecraft's client level: the blocks placed in it, air elsewhere, and one biome.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel
{
    private static final BlockState AIR = new BlockState(new Block("Air"));

    public String biome = "minecraft:plains";
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public void setBlock(BlockPos pos, BlockState state)
    {
        this.blocks.put(pos, state);
    }

    public BlockState getBlockState(BlockPos pos)
    {
        return this.blocks.getOrDefault(pos, AIR);
    }
}
