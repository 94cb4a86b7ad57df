/*
 * Loads the ritual helmet model from a .bbmodel JSON resource once and draws it with a per-call
 * fade. `render` asks `getModel` for the parsed `ModelData`; the first call parses it under a
 * lock, and later calls reuse the stored result. Parsing drops hidden or non-exported elements,
 * including every element under a hidden outliner group, and turns the rest into immutable `Cube`
 * and `Mesh` records. Drawing pushes one pose per element, applies its rotation and emits textured
 * quads. Model coordinates are sixteenths of a block until `px` divides them by 16.
 */
package com.belvotor.belvotor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the Agility ritual helmet from models/ritual/agilitynew.bbmodel.
 */
public final class BelvotorAgilityHelmetRenderer {
    private BelvotorAgilityHelmetRenderer() {}

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("belvotor", "models/ritual/agilitynew.bbmodel");
    private static final ResourceLocation GILDED = tex("gilded_blackstone.png");
    private static final ResourceLocation BLACKSTONE = tex("blackstone.png");
    private static final ResourceLocation FEATHER = tex("feather.png");

    /**
     * Order matters: a face's numeric "texture" field indexes this array, and `render` treats
     * index 2 (`FEATHER`) as the marker for feather planes.
     */
    private static final ResourceLocation[] MODEL_TEXTURES = new ResourceLocation[] {
            GILDED,
            BLACKSTONE,
            FEATHER
    };

    /**
     * Volatile so the unlocked read in `getModel` sees a `ModelData` that was fully built inside
     * the synchronized block.
     */
    private static volatile ModelData model;

    private static ResourceLocation tex(String file) {
        return ResourceLocation.fromNamespaceAndPath("belvotor", "textures/ritual/agilitynew/" + file);
    }

    private enum FaceDir { NORTH, EAST, SOUTH, WEST, UP, DOWN }

    /**
     * Texture index plus a UV rectangle already divided by 16, so a uv of [0, 0, 16, 16] is stored
     * as 0..1.
     */
    private record Face(int texture, float u0, float v0, float u1, float v1) {}

    /**
     * Corners from (f*) and to (t*), pivot (o*) and rotation in degrees (r*), all still in model
     * units. `faces` holds only directions that had a texture and at least four uv numbers.
     */
    private record Cube(
            float fx, float fy, float fz,
            float tx, float ty, float tz,
            float ox, float oy, float oz,
            float rx, float ry, float rz,
            Map<FaceDir, Face> faces
    ) {}

    /**
     * Position is already converted to blocks by `px`, and the UV is already divided by 16.
     */
    private record MeshVertex(float x, float y, float z, float u, float v) {}

    /**
     * Always four vertices: a triangle repeats its last vertex. The shared normal comes from the
     * first three vertices.
     */
    private record MeshFace(
            int texture,
            MeshVertex v0,
            MeshVertex v1,
            MeshVertex v2,
            MeshVertex v3,
            float nx,
            float ny,
            float nz
    ) {}

    /**
     * Origin and rotation stay in model units; `render` converts the origin with `px`.
     */
    private record Mesh(float ox, float oy, float oz, float rx, float ry, float rz, List<MeshFace> faces) {}

    private record ModelData(List<Cube> cubes, List<Mesh> meshes) {}

    /**
     * A fade of 0.001 or less draws nothing. Otherwise alpha is 255 × fade, rounded and clamped,
     * so a fade of 0.5 gives `Math.round(127.5)` = 128.
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light, float fade) {
        if (fade <= 0.001F) return;
        ModelData data = getModel();
        int alpha = Mth.clamp(Math.round(255.0F * fade), 0, 255);

        for (Cube cube : data.cubes()) {
            // Each element gets its own push/pop so one element's rotation never carries into the
            // next.
            pose.pushPose();
            rotateAround(pose, cube.ox(), cube.oy(), cube.oz(), cube.rx(), cube.ry(), cube.rz());

            // A feather plane has at least one face using texture 2 and a depth (tz − fz) of at
            // most 0.126 units. For example, fz 4.0 and tz 4.1 give 0.1 and qualify.
            boolean isFeatherPlane = cube.faces().values().stream().anyMatch(f -> f.texture() == 2)
                    && Math.abs(cube.tz() - cube.fz()) <= 0.126F;

            for (Map.Entry<FaceDir, Face> entry : cube.faces().entrySet()) {
                // Thin feather planes draw only their front and back faces, skipping the side edges.
                if (isFeatherPlane && entry.getKey() != FaceDir.NORTH && entry.getKey() != FaceDir.SOUTH) continue;

                ResourceLocation texture = textureFor(entry.getValue().texture());
                if (texture == null) continue;

                // The NoCull type keeps back faces, so a single feather quad stays visible from
                // both sides.
                VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
                drawCubeFace(pose.last(), consumer, light, alpha, cube, entry.getKey(), entry.getValue());
            }

            pose.popPose();
        }

        for (Mesh mesh : data.meshes()) {
            pose.pushPose();
            // No translate back follows the rotation, so mesh vertex positions act as offsets from
            // the mesh origin.
            pose.translate(px(mesh.ox()), px(mesh.oy()), px(mesh.oz()));
            applyRotation(pose, mesh.rx(), mesh.ry(), mesh.rz());

            for (MeshFace face : mesh.faces()) {
                ResourceLocation texture = textureFor(face.texture());
                if (texture == null) continue;

                VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
                // The four ring vertices are emitted in parse order as one quad sharing the face
                // normal.
                meshVertex(consumer, pose.last(), face.v0(), light, alpha, face.nx(), face.ny(), face.nz());
                meshVertex(consumer, pose.last(), face.v1(), light, alpha, face.nx(), face.ny(), face.nz());
                meshVertex(consumer, pose.last(), face.v2(), light, alpha, face.nx(), face.ny(), face.nz());
                meshVertex(consumer, pose.last(), face.v3(), light, alpha, face.nx(), face.ny(), face.nz());
            }

            pose.popPose();
        }
    }

    /**
     * Double-checked lazy load. The second null test inside the lock stops a thread that waited
     * for the lock from parsing the file again.
     */
    private static ModelData getModel() {
        ModelData local = model;
        if (local != null) return local;

        synchronized (BelvotorAgilityHelmetRenderer.class) {
            if (model != null) return model;

            List<Cube> cubes = new ArrayList<>();
            List<Mesh> meshes = new ArrayList<>();
            try {
                var resource = Minecraft.getInstance().getResourceManager().getResourceOrThrow(MODEL);
                try (var reader = resource.openAsReader()) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // Collects the uuids of groups whose visibility is false.
                    Set<String> hiddenGroups = new HashSet<>();
                    JsonArray groups = root.getAsJsonArray("groups");
                    if (groups != null) {
                        for (JsonElement el : groups) {
                            JsonObject group = el.getAsJsonObject();
                            if (group.has("uuid") && group.has("visibility") && !group.get("visibility").getAsBoolean()) {
                                hiddenGroups.add(group.get("uuid").getAsString());
                            }
                        }
                    }

                    // Walks the outliner tree so that a hidden group hides every element uuid
                    // beneath it, at any depth.
                    Set<String> hiddenElements = new HashSet<>();
                    JsonArray outliner = root.getAsJsonArray("outliner");
                    if (outliner != null) {
                        for (JsonElement el : outliner) {
                            collectHidden(el, false, hiddenGroups, hiddenElements);
                        }
                    }

                    JsonArray elements = root.getAsJsonArray("elements");
                    if (elements != null) {
                        for (JsonElement el : elements) {
                            JsonObject obj = el.getAsJsonObject();
                            // An element is skipped if its own visibility or export flag is false,
                            // or if an ancestor group is hidden. A missing "type" counts as a
                            // cube.
                            if ((obj.has("visibility") && !obj.get("visibility").getAsBoolean())
                                    || (obj.has("export") && !obj.get("export").getAsBoolean())) {
                                continue;
                            }
                            if (obj.has("uuid") && hiddenElements.contains(obj.get("uuid").getAsString())) continue;
                            String type = obj.has("type") ? obj.get("type").getAsString() : "cube";
                            if ("mesh".equals(type)) {
                                Mesh parsedMesh = parseMesh(obj);
                                // Elements that end up with no drawable faces are dropped here, so
                                // `render` never pushes a pose for nothing.
                                if (parsedMesh != null && !parsedMesh.faces().isEmpty()) meshes.add(parsedMesh);
                                continue;
                            }

                            Cube parsedCube = parseCube(obj);
                            if (parsedCube != null && !parsedCube.faces().isEmpty()) cubes.add(parsedCube);
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("[Belvotor] Could not load Agilitynew.bbmodel: " + e.getMessage());
            }

            // The result is stored even when it is empty or partial, so the load is not retried.
            // `List.copyOf` makes both lists unmodifiable.
            model = new ModelData(List.copyOf(cubes), List.copyOf(meshes));
            return model;
        }
    }

    /**
     * Needs "from", "to" and "faces", otherwise it returns null. Origin and rotation default to
     * zero. Face keys are the lowercase enum names, such as "north". A face with a missing or null
     * texture, or fewer than four uv numbers, is left out.
     */
    private static Cube parseCube(JsonObject obj) {
        if (!obj.has("from") || !obj.has("to") || !obj.has("faces")) return null;

        float[] from = vec(obj.getAsJsonArray("from"));
        float[] to = vec(obj.getAsJsonArray("to"));
        float[] origin = obj.has("origin") ? vec(obj.getAsJsonArray("origin")) : new float[] {0, 0, 0};
        float[] rot = obj.has("rotation") ? vec(obj.getAsJsonArray("rotation")) : new float[] {0, 0, 0};

        EnumMap<FaceDir, Face> faces = new EnumMap<>(FaceDir.class);
        JsonObject faceObj = obj.getAsJsonObject("faces");
        for (FaceDir dir : FaceDir.values()) {
            String key = dir.name().toLowerCase(Locale.ROOT);
            if (!faceObj.has(key)) continue;
            JsonObject f = faceObj.getAsJsonObject(key);
            if (!f.has("texture") || f.get("texture").isJsonNull()) continue;
            // `Integer.parseInt` reads the texture field's string form. A non-numeric value
            // throws, and `getModel` catches that.
            int texture = Integer.parseInt(f.get("texture").getAsString());
            JsonArray uv = f.getAsJsonArray("uv");
            if (uv == null || uv.size() < 4) continue;
            faces.put(dir, new Face(texture,
                    uv.get(0).getAsFloat() / 16.0F,
                    uv.get(1).getAsFloat() / 16.0F,
                    uv.get(2).getAsFloat() / 16.0F,
                    uv.get(3).getAsFloat() / 16.0F
            ));
        }

        return new Cube(from[0], from[1], from[2], to[0], to[1], to[2], origin[0], origin[1], origin[2], rot[0], rot[1], rot[2], faces);
    }

    /**
     * Needs "vertices" and "faces", otherwise it returns null. Vertex ids map to positions, and
     * each face uses at most its first four vertex ids.
     */
    private static Mesh parseMesh(JsonObject obj) {
        if (!obj.has("vertices") || !obj.has("faces")) return null;

        float[] origin = obj.has("origin") ? vec(obj.getAsJsonArray("origin")) : new float[] {0, 0, 0};
        float[] rot = obj.has("rotation") ? vec(obj.getAsJsonArray("rotation")) : new float[] {0, 0, 0};
        Map<String, float[]> vertices = new HashMap<>();
        JsonObject vertexObj = obj.getAsJsonObject("vertices");
        for (Map.Entry<String, JsonElement> entry : vertexObj.entrySet()) {
            vertices.put(entry.getKey(), vec(entry.getValue().getAsJsonArray()));
        }

        List<MeshFace> parsedFaces = new ArrayList<>();
        JsonObject faceObj = obj.getAsJsonObject("faces");
        for (Map.Entry<String, JsonElement> entry : faceObj.entrySet()) {
            JsonObject f = entry.getValue().getAsJsonObject();
            if (!f.has("texture") || f.get("texture").isJsonNull()) continue;
            int texture = Integer.parseInt(f.get("texture").getAsString());
            JsonArray vs = f.getAsJsonArray("vertices");
            if (vs == null || vs.size() < 3) continue;
            JsonObject uvObj = f.getAsJsonObject("uv");

            List<MeshVertex> ring = new ArrayList<>();
            for (int i = 0; i < Math.min(4, vs.size()); i++) {
                String vid = vs.get(i).getAsString();
                float[] pos = vertices.get(vid);
                // Ids with no vertex entry are skipped, so a face can shrink. A vertex without a
                // uv entry gets UV (0, 0).
                if (pos == null) continue;
                float u = 0.0F;
                float v = 0.0F;
                if (uvObj != null && uvObj.has(vid)) {
                    JsonArray uv = uvObj.getAsJsonArray(vid);
                    u = uv.get(0).getAsFloat() / 16.0F;
                    v = uv.get(1).getAsFloat() / 16.0F;
                }
                ring.add(new MeshVertex(px(pos[0]), px(pos[1]), px(pos[2]), u, v));
            }
            // Fewer than three usable vertices cannot form a face. A triangle is padded by
            // repeating its last vertex, so ids [a, b, c] become a, b, c, c, a degenerate quad.
            if (ring.size() < 3) continue;
            while (ring.size() < 4) ring.add(ring.get(ring.size() - 1));

            float[] n = normal(ring.get(0), ring.get(1), ring.get(2));
            parsedFaces.add(new MeshFace(texture, ring.get(0), ring.get(1), ring.get(2), ring.get(3), n[0], n[1], n[2]));
        }

        return new Mesh(origin[0], origin[1], origin[2], rot[0], rot[1], rot[2], List.copyOf(parsedFaces));
    }

    /**
     * In the outliner, string entries are element uuids and objects are groups with "children".
     * Hidden status is passed down, so every descendant of a hidden group is recorded.
     */
    private static void collectHidden(JsonElement el, boolean parentHidden, Set<String> hiddenGroups, Set<String> hiddenElements) {
        if (el == null || el.isJsonNull()) return;
        if (el.isJsonPrimitive()) {
            if (parentHidden && el.getAsJsonPrimitive().isString()) hiddenElements.add(el.getAsString());
            return;
        }
        if (!el.isJsonObject()) return;

        JsonObject obj = el.getAsJsonObject();
        String uuid = obj.has("uuid") ? obj.get("uuid").getAsString() : "";
        boolean hidden = parentHidden || hiddenGroups.contains(uuid);
        JsonArray children = obj.getAsJsonArray("children");
        if (children != null) {
            for (JsonElement child : children) collectHidden(child, hidden, hiddenGroups, hiddenElements);
        }
    }

    /**
     * Moves to the pivot, rotates, and moves back, so the cube turns about its origin instead of
     * about (0, 0, 0).
     */
    private static void rotateAround(PoseStack pose, float ox, float oy, float oz, float rx, float ry, float rz) {
        pose.translate(px(ox), px(oy), px(oz));
        applyRotation(pose, rx, ry, rz);
        pose.translate(-px(ox), -px(oy), -px(oz));
    }

    /**
     * Rotations applied in X, then Y, then Z order. Reordering changes the result whenever two
     * axes are non-zero. Angles of 0.001 degrees or less are skipped.
     */
    private static void applyRotation(PoseStack pose, float rx, float ry, float rz) {
        if (Math.abs(rx) > 0.001F) pose.mulPose(Axis.XP.rotationDegrees(rx));
        if (Math.abs(ry) > 0.001F) pose.mulPose(Axis.YP.rotationDegrees(ry));
        if (Math.abs(rz) > 0.001F) pose.mulPose(Axis.ZP.rotationDegrees(rz));
    }

    private static ResourceLocation textureFor(int index) {
        // Indices outside 0..2 return null, and both draw loops skip those faces.
        return index >= 0 && index < MODEL_TEXTURES.length ? MODEL_TEXTURES[index] : null;
    }

    private static float[] vec(JsonArray array) {
        // Reads only the first three numbers. A shorter array throws, and `getModel` catches that.
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    private static float px(float value) {
        // Sixteen model units per block, so 8 becomes 0.5.
        return value / 16.0F;
    }

    /**
     * Each case lists its corners so that, for the four side faces, the first two lie on the
     * bottom edge (minY) and the last two on the top edge. Each face's normal is the unit axis it
     * faces.
     */
    private static void drawCubeFace(PoseStack.Pose pose, VertexConsumer consumer, int light, int alpha, Cube cube, FaceDir dir, Face face) {
        float minX = px(cube.fx()), minY = px(cube.fy()), minZ = px(cube.fz());
        float maxX = px(cube.tx()), maxY = px(cube.ty()), maxZ = px(cube.tz());

        switch (dir) {
            case NORTH -> quad(consumer, pose, light, alpha, 0,0,-1,
                    maxX,minY,minZ, minX,minY,minZ, minX,maxY,minZ, maxX,maxY,minZ, face);
            case EAST -> quad(consumer, pose, light, alpha, 1,0,0,
                    maxX,minY,maxZ, maxX,minY,minZ, maxX,maxY,minZ, maxX,maxY,maxZ, face);
            case SOUTH -> quad(consumer, pose, light, alpha, 0,0,1,
                    minX,minY,maxZ, maxX,minY,maxZ, maxX,maxY,maxZ, minX,maxY,maxZ, face);
            case WEST -> quad(consumer, pose, light, alpha, -1,0,0,
                    minX,minY,minZ, minX,minY,maxZ, minX,maxY,maxZ, minX,maxY,minZ, face);
            case UP -> quad(consumer, pose, light, alpha, 0,1,0,
                    minX,maxY,maxZ, maxX,maxY,maxZ, maxX,maxY,minZ, minX,maxY,minZ, face);
            case DOWN -> quad(consumer, pose, light, alpha, 0,-1,0,
                    minX,minY,minZ, maxX,minY,minZ, maxX,minY,maxZ, minX,minY,maxZ, face);
        }
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, int light, int alpha,
                             float nx, float ny, float nz,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             Face face) {
        // UVs go bottom-left (u0,v1), bottom-right (u1,v1), top-right (u1,v0), then top-left
        // (u0,v0). This matches the corner order from `drawCubeFace`.
        vertex(consumer, pose, x1, y1, z1, face.u0(), face.v1(), light, alpha, nx, ny, nz);
        vertex(consumer, pose, x2, y2, z2, face.u1(), face.v1(), light, alpha, nx, ny, nz);
        vertex(consumer, pose, x3, y3, z3, face.u1(), face.v0(), light, alpha, nx, ny, nz);
        vertex(consumer, pose, x4, y4, z4, face.u0(), face.v0(), light, alpha, nx, ny, nz);
    }

    private static void meshVertex(VertexConsumer consumer, PoseStack.Pose pose, MeshVertex v, int light, int alpha, float nx, float ny, float nz) {
        vertex(consumer, pose, v.x(), v.y(), v.z(), v.u(), v.v(), light, alpha, nx, ny, nz);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z,
                               float u, float v,
                               int light, int alpha,
                               float nx, float ny, float nz) {
        // A white colour leaves the texture unchanged except for alpha. The normal goes through
        // the pose so lighting follows the rotation.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Normalized cross product of (b − a) and (c − a). For a = (0,0,0), b = (1,0,0) and c =
     * (0,1,0) it gives (0,0,1). Coincident or collinear points fall back to straight up.
     */
    private static float[] normal(MeshVertex a, MeshVertex b, MeshVertex c) {
        float ux = b.x() - a.x();
        float uy = b.y() - a.y();
        float uz = b.z() - a.z();
        float vx = c.x() - a.x();
        float vy = c.y() - a.y();
        float vz = c.z() - a.z();
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 0.00001F) return new float[] {0, 1, 0};
        return new float[] {nx / len, ny / len, nz / len};
    }
}
