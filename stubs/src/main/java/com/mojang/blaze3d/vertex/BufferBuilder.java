// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder: holds only what the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Keeps every vertex it is given (position already transformed by the pose), so a run can see what was drawn. */
public class BufferBuilder implements VertexConsumer {
    /** One vertex: position, colour (0..255 each), uv, overlay and light (packed) and normal. */
    public static final class Vertex {
        public float x, y, z;
        public int red = 255, green = 255, blue = 255, alpha = 255;
        public float u, v;
        public int overlay, light;
        public float normalX, normalY, normalZ;

        @Override
        public String toString() {
            return String.format("(%.3f, %.3f, %.3f) rgba=%d,%d,%d,%d uv=%.3f,%.3f", x, y, z, red, green, blue, alpha, u, v);
        }
    }

    /**
     * The game's BufferBuilder writes into a native byte buffer and skips attributes its vertex
     * format lacks. This stub keeps every attribute of every vertex as Java fields in a list, and
     * vertices() hands out that live list.
     */
    private final List<Vertex> vertices = new ArrayList<>();

    public List<Vertex> vertices() {
        return vertices;
    }

    public int vertexCount() {
        return vertices.size();
    }

    private Vertex current() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("Not building a vertex");
        }
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        Vertex vertex = new Vertex();
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        vertices.add(vertex);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        Vertex v = current();
        v.red = red;
        v.green = green;
        v.blue = blue;
        v.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        Vertex vertex = current();
        vertex.u = u;
        vertex.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex v = current();
        v.normalX = x;
        v.normalY = y;
        v.normalZ = z;
        return this;
    }
}
