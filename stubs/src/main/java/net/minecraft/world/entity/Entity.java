// Stand-in for Minecraft's Entity: a named thing with a position, last tick's position and a yaw.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Entity
{
    /**
     * The position at the previous tick, as the game keeps it for interpolation.
     */
    public double xOld;
    public double yOld;
    public double zOld;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean onGround;
    private final UUID uuid = UUID.randomUUID();
    private final String name;

    public Entity(String name)
    {
        this.name = name;
    }

    public double getX()
    {
        return this.x;
    }

    public double getY()
    {
        return this.y;
    }

    public double getZ()
    {
        return this.z;
    }

    /**
     * Only stores the coordinates; Minecraft's also moves the bounding box and chunk position.
     */
    public void setPos(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot()
    {
        return this.yRot;
    }

    public void setYRot(float yRot)
    {
        this.yRot = yRot;
    }

    public boolean onGround()
    {
        return this.onGround;
    }

    public void setOnGround(boolean onGround)
    {
        this.onGround = onGround;
    }

    public UUID getUUID()
    {
        return this.uuid;
    }

    /**
     * Plain name only, without the team formatting and hover event Minecraft's adds.
     */
    public Component getDisplayName()
    {
        return Component.literal(this.name);
    }

    public float distanceTo(Entity other)
    {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        double dz = this.z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
