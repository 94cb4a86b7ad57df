// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer: holds only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    /** Block ranges the mod marked for re-meshing: {minX, minY, minZ, maxX, maxY, maxZ}. */
    public final List<int[]> dirtyRanges = new ArrayList<>();

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtyRanges.add(new int[] {minX, minY, minZ, maxX, maxY, maxZ});
    }

    /** The packed light at a position: the client level's block and sky light there; full bright elsewhere. */
    public static int getLightColor(net.minecraft.world.level.Level level, BlockPos pos) {
        if (level instanceof net.minecraft.client.multiplayer.ClientLevel clientLevel) {
            return LightTexture.pack(clientLevel.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos),
                    clientLevel.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
        }
        return LightTexture.FULL_BRIGHT;
    }

    /** The six faces of a box, four corners each, all in one colour. */
    public static void addChainedFilledBoxVertices(PoseStack poseStack, VertexConsumer consumer,
                                                   float minX, float minY, float minZ,
                                                   float maxX, float maxY, float maxZ,
                                                   float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.last();
        float[][] faces = {
                {minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ},
                {minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ},
                {minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ},
                {maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ},
                {minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ},
                {minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ}
        };
        for (float[] f : faces) {
            for (int i = 0; i < 12; i += 3) {
                consumer.addVertex(pose, f[i], f[i + 1], f[i + 2]).setColor(red, green, blue, alpha);
            }
        }
    }
}
