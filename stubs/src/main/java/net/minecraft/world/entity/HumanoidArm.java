// Stand-in for the host's net.minecraft.world.entity.HumanoidArm: holds only what the mod uses.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
