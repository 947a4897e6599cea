// Stand-in for Minecraft's BlockHitResult: a block under the crosshair, or a miss beside one.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Holds no hit location or face direction, both of which Minecraft's block hit result carries.
 */
public class BlockHitResult extends HitResult
{
    private final BlockPos blockPos;
    private final boolean miss;

    public BlockHitResult(BlockPos blockPos)
    {
        this(blockPos, false);
    }

    private BlockHitResult(BlockPos blockPos, boolean miss)
    {
        this.blockPos = blockPos;
        this.miss = miss;
    }

    public static BlockHitResult miss(BlockPos blockPos)
    {
        return new BlockHitResult(blockPos, true);
    }

    public BlockPos getBlockPos()
    {
        return this.blockPos;
    }

    @Override
    public Type getType()
    {
        return this.miss ? Type.MISS : Type.BLOCK;
    }
}
