// Stand-in for the host's net.minecraft.world.level.material.MapColor: holds only what the mod uses.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
