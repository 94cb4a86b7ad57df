// Stand-in for the host's net.minecraft.world.level.LevelReader: holds only what the mod uses.
package net.minecraft.world.level;

/** A level as far as reading blocks goes; blocks ask it whether they can stay where they are. */
public interface LevelReader extends BlockAndTintGetter {
}
