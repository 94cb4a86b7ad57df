// Stand-in for the host's net.minecraft.world.item.component.FireworkExplosion: holds only what the mod uses.
package net.minecraft.world.item.component;

import it.unimi.dsi.fastutil.ints.IntList;

/** One firework star: its shape, RGB colours, fade colours, trail and twinkle. */
public record FireworkExplosion(Shape shape, IntList colors, IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
    public enum Shape {
        SMALL_BALL(0, "small_ball"),
        LARGE_BALL(1, "large_ball"),
        STAR(2, "star"),
        CREEPER(3, "creeper"),
        BURST(4, "burst");

        private final int id;
        private final String name;

        Shape(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
