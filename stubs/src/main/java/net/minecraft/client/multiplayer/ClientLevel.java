// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: holds only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * The client's copy of a level: plain level state, client side, plus light levels by position
 * (sky 15 and block 0 where none was set).
 */
public class ClientLevel extends Level {
    private final Map<BlockPos, int[]> light = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof AbstractClientPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        int[] levels = light.get(pos);
        if (levels == null) {
            return layer == LightLayer.SKY ? 15 : 0;
        }
        return levels[layer.ordinal()];
    }
}
