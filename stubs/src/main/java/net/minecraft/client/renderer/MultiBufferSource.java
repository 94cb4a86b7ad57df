// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource: holds only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate() {
        return new BufferSource();
    }

    /** Hands out one vertex-keeping buffer per render type; endBatch counts the batches drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        private int batchesEnded;

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder());
        }

        /** Everything drawn so far, by render type. */
        public Map<RenderType, BufferBuilder> buffers() {
            return buffers;
        }

        public int vertexCount() {
            return buffers.values().stream().mapToInt(BufferBuilder::vertexCount).sum();
        }

        public void endBatch() {
            batchesEnded++;
        }

        public void clear() {
            buffers.clear();
        }
    }
}
