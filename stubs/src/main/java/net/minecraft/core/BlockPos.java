// Stand-in for Minecraft's BlockPos: the whole-number position of a block.
package net.minecraft.core;

/**
 * Unlike Minecraft's, this does not extend Vec3i, so it lacks its offset and distance methods.
 */
public class BlockPos
{
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public int getZ()
    {
        return this.z;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof BlockPos pos && pos.x == this.x && pos.y == this.y && pos.z == this.z;
    }

    @Override
    public int hashCode()
    {
        return (this.y * 31 + this.z) * 31 + this.x;
    }
}
