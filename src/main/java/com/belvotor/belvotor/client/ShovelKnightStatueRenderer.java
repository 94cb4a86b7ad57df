/*
 * Draws a statue block entity from JSON models in the .bbmodel format, which are loaded from the
 * client resource manager on first use and cached in static fields shared by every statue. render
 * reads the facing and lit state from the block state, turns and optionally shakes the pose, draws
 * the unlit or lit model face by face, and then draws the coin pile in the same frame. Loading
 * turns each visible, exported element into a Cube or Mesh record that carries its chain of group
 * pivots and rotations from the outliner, so drawing only has to replay those transforms. The coin
 * pile combines settled stacks with stacks still falling from the latest deposit, and a
 * per-position map makes sure each newly landed stack chimes once. Item previews reuse the unlit
 * model through a static entry point.
 */
package com.belvotor.belvotor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.belvotor.belvotor.block.ShovelKnightStatueBlock;
import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Holds no instance state, so every statue and the item preview share the static model caches and
 * the landing-sound map.
 */
public final class ShovelKnightStatueRenderer
        implements BlockEntityRenderer<ShovelKnightStatueBlockEntity> {

    /**
     * Caps the number of settled stacks drawn at 20 and sizes the per-slot coin model cache.
     * Falling coins with an index of 20 or more are clamped onto slot 19.
     */
    private static final int MAX_SETTLED_COINS_RENDERED = 20;
    /** Coin texture variant for each of the 20 coin stacks. */
    private static final int[] COIN_STACK_VARIANTS = {2, 1, 2, 3, 4, 2, 1, 2, 3, 2, 4, 2, 1, 2, 3, 2, 4, 2, 1, 0};
    /**
     * Used when the block state is not lit, and by the item preview.
     */
    private static final ResourceLocation BASE_MODEL = ResourceLocation.fromNamespaceAndPath(
            "belvotor", "models/statue/shovel_knight_base.bbmodel");
    private static final ResourceLocation LIT_MODEL = ResourceLocation.fromNamespaceAndPath(
            "belvotor", "models/statue/shovel_knight_lit.bbmodel");
    /**
     * Turns a zero-based slot into a one-based, two-digit file name. For example, slot 0 gives
     * coin_01.bbmodel and slot 19 gives coin_20.bbmodel.
     */
    private static ResourceLocation coinStackModelLocation(int index) {
        return ResourceLocation.fromNamespaceAndPath("belvotor",
                String.format(Locale.ROOT, "models/statue/coin_pile/coin_%02d.bbmodel", index + 1));
    }

    /** Blockbench texture array order of the statue models. */
    private static final ResourceLocation[] MODEL_TEXTURES = {
            statueTexture("mossy_cobblestone.png"),               // 0
            statueTexture("persistance.png"),                     // 1
            statueTexture("vine.png"),                            // 2
            statueTexture("deepslate.png"),                       // 3
            statueTexture("coal_block.png"),                      // 4
            statueTexture("fire_0.png"),                          // 5: animated lantern flame strip
            statueTexture("var1_mossy_cobblestone.png"),          // 6
            statueTexture("var2_mossy_cobblestone.png")           // 7
    };
    /**
     * Indexed by the values in COIN_STACK_VARIANTS, so those values must stay in 0..4. A coin
     * stack draws every face with this one texture and ignores the per-face texture index in its
     * model file.
     */
    private static final ResourceLocation[] COIN_TEXTURES = {
            statueTexture("verdant_coin_blue.png"),
            statueTexture("verdant_coin_bronze.png"),
            statueTexture("verdant_coin_green.png"),
            statueTexture("verdant_coin_purple.png"),
            statueTexture("verdant_coin_yellow.png")
    };
    /**
     * A face whose texture index equals this value is drawn translucent, at full brightness, with
     * its V coordinate moved to the current animation frame.
     */
    private static final int FIRE_TEXTURE_INDEX = 5;
    /** The Blockbench lantern texture is a 32-frame, vertically stacked animation. */
    private static final int FIRE_FRAME_COUNT = 32;
    /**
     * With 32 frames this makes the flame loop repeat every 64 game ticks.
     */
    private static final int FIRE_FRAME_TICKS = 2;

    /**
     * Keyed by BlockPos.asLong. For each statue it remembers which deposit animation was last seen
     * and how many of its coins have already chimed, so a landing is not replayed every frame.
     */
    private static final Map<Long, LandingSoundState> LANDING_SOUND_STATE = new HashMap<>();
    /**
     * Volatile so that double-checked locking in getBaseModel publishes the loaded model. A failed
     * load still caches an empty ModelData, because loadModel never returns null, so the file is
     * not read again.
     */
    private static volatile ModelData baseModel;
    private static volatile ModelData litModel;
    /**
     * Slot i holds the model for coin_(i+1), filled lazily by getCoinStackModel while it holds the
     * class lock.
     */
    private static final ModelData[] coinStackModels = new ModelData[MAX_SETTLED_COINS_RENDERED];

    public ShovelKnightStatueRenderer(BlockEntityRendererProvider.Context ignoredContext) {
    }

    /**
     * The push at the start and the pop at the end keep the facing turn, the shake and all coin
     * transforms from leaking into whatever is drawn next with the same stack.
     */
    @Override
    public void render(
            ShovelKnightStatueBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        // The shake, the flame frame and the coin animation all need the level's game time, so
        // without a level nothing is drawn.
        if (blockEntity.getLevel() == null) {
            return;
        }

        Direction facing = blockEntity.getBlockState().getValue(ShovelKnightStatueBlock.FACING);
        boolean lit = blockEntity.getBlockState().getValue(ShovelKnightStatueBlock.LIT);
        poseStack.pushPose();
        // Moves to the centre of the block's floor so that the following turns pivot around the
        // block's vertical centre line rather than its corner.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        // rotationFor plus a fixed -90 degrees: NORTH gives -90, SOUTH 90, WEST 0 and EAST -180.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationFor(facing) - 90.0F));

        // Shake the statue while it is displeased.
        if (blockEntity.isDispleased(blockEntity.getLevel().getGameTime())) {
            // Adding partialTick keeps the motion smooth between ticks. The factor 2.35 gives the
            // base sine a period of about 2.67 ticks.
            double time = (blockEntity.getLevel().getGameTime() + (double) partialTick) * 2.35D;
            // Sideways jitter of up to 0.03 block on X and 0.01 on Z. The Z term runs at a
            // different rate, so the offset traces a curve rather than a line.
            poseStack.translate(Math.sin(time) * 0.030D, 0.0D, Math.cos(time * 0.73D) * 0.010D);
            // Rolls up to plus or minus 3 degrees around Z at a third rate, so the three motions
            // rarely line up.
            poseStack.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(time * 1.17D) * 3.0D)));
        }

        // Game time drives the flame frame. Because the statue is drawn inside the shaken pose,
        // the shake also moves it.
        renderAuthoredModel(lit ? getLitModel() : getBaseModel(), blockEntity.getLevel().getGameTime(), poseStack,
                bufferSource, packedLight, packedOverlay);
        // Drawn before the pop, so the coins share the statue's facing and shake.
        renderCoinPile(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);

        poseStack.popPose();
    }

    /**
     * Item-form preview. It reuses the same bbmodel and texture dictionary
     * as the placed, unlit block.
     */
    public static void renderItemPreview(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        poseStack.pushPose();
        // Lifts the model slightly and centres it, then scales it to 0.24 and turns it -90 degrees
        // about Y. Visual tick 0 pins any flame faces to frame 0.
        poseStack.translate(0.5D, 0.055D, 0.5D);
        poseStack.scale(0.240F, 0.240F, 0.240F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
        renderAuthoredModel(getBaseModel(), 0L, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Returning true bypasses the per-block visibility cull, so the statue keeps drawing when its
     * block position alone would be judged off screen.
     */
    @Override
    public boolean shouldRenderOffScreen(ShovelKnightStatueBlockEntity blockEntity) {
        return true;
    }

    /**
     * Statues are drawn up to 96 blocks from the camera.
     */
    @Override
    public int getViewDistance() {
        return 96;
    }

    private static ResourceLocation statueTexture(String fileName) {
        return ResourceLocation.fromNamespaceAndPath("belvotor", "textures/statue/" + fileName);
    }

    /**
     * Draws every cube and then every mesh of a model. Each element gets its own push and pop, so
     * one element's group and rotation transforms never add onto the next element's.
     */
    private static void renderAuthoredModel(
            ModelData model,
            long visualTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        if (model == null || model.isEmpty()) {
            return;
        }

        // Frame index from ticks. For example, tick 70 gives 70 / 2 = 35, and floorMod(35, 32) =
        // 3. floorMod keeps the result in 0..31 even for a negative tick.
        int fireFrame = Math.floorMod((int) (visualTick / FIRE_FRAME_TICKS), FIRE_FRAME_COUNT);

        for (var cube : model.cubes()) {
            poseStack.pushPose();
            // Group transforms are applied outermost first, in the order collectElementGroups
            // built them, and then the cube's own rotation, so nested pivots compose as in the
            // outliner.
            applyGroupTransforms(poseStack, cube.groups());
            rotateCubeAroundOrigin(poseStack, cube);
            for (var entry : cube.faces().entrySet()) {
                var face = entry.getValue();
                ResourceLocation texture = textureFor(face.texture());
                // textureFor returns null for indices outside 0..7. Such faces are skipped instead
                // of being drawn with a fallback texture.
                if (texture == null) {
                    continue;
                }
                boolean flame = face.texture() == FIRE_TEXTURE_INDEX;
                // The flame uses a translucent layer. Every other face uses cutout without
                // back-face culling, so single-sided planes show from both sides.
                VertexConsumer consumer = bufferSource.getBuffer(flame
                        ? RenderType.entityTranslucent(texture)
                        : RenderType.entityCutoutNoCull(texture));
                // Passing -1 as the frame tells vertex to leave V unchanged. Only flame faces get
                // a real frame index, along with full brightness.
                drawCubeFace(poseStack.last(), consumer,
                        flame ? LightTexture.FULL_BRIGHT : packedLight, packedOverlay, cube, entry.getKey(), face,
                        flame ? fireFrame : -1);
            }
            poseStack.popPose();
        }

        // Mesh vertices are already in block units from parsing. After moving to the origin and
        // rotating, the code does not translate back, so vertex positions are treated as relative
        // to the mesh origin.
        for (var mesh : model.meshes()) {
            poseStack.pushPose();
            applyGroupTransforms(poseStack, mesh.groups());
            poseStack.translate(px(mesh.ox()), px(mesh.oy()), px(mesh.oz()));
            applyRotation(poseStack, mesh.rx(), mesh.ry(), mesh.rz());
            for (var face : mesh.faces()) {
                ResourceLocation texture = textureFor(face.texture());
                if (texture == null) {
                    continue;
                }
                boolean flame = face.texture() == FIRE_TEXTURE_INDEX;
                VertexConsumer consumer = bufferSource.getBuffer(flame
                        ? RenderType.entityTranslucent(texture)
                        : RenderType.entityCutoutNoCull(texture));
                drawMeshFace(poseStack.last(), consumer,
                        flame ? LightTexture.FULL_BRIGHT : packedLight, packedOverlay, face, flame ? fireFrame : -1);
            }
            poseStack.popPose();
        }
    }

    /**
     * Each group rotates around its own pivot: translate to the pivot, rotate, translate back.
     * Because later calls act closer to the vertex, the last group in the list, the innermost one,
     * is applied to the geometry first.
     */
    private static void applyGroupTransforms(PoseStack poseStack, List<GroupTransform> groups) {
        for (GroupTransform group : groups) {
            float ox = px(group.ox());
            float oy = px(group.oy());
            float oz = px(group.oz());
            poseStack.translate(ox, oy, oz);
            applyRotation(poseStack, group.rx(), group.ry(), group.rz());
            poseStack.translate(-ox, -oy, -oz);
        }
    }

    /**
     * Same pivot pattern as a group, using the cube's own origin and rotation.
     */
    private static void rotateCubeAroundOrigin(PoseStack poseStack, Cube cube) {
        float ox = px(cube.ox());
        float oy = px(cube.oy());
        float oz = px(cube.oz());
        poseStack.translate(ox, oy, oz);
        applyRotation(poseStack, cube.rx(), cube.ry(), cube.rz());
        poseStack.translate(-ox, -oy, -oz);
    }

    /**
     * The Z turn is multiplied first and the X turn last, so each vertex is turned about X, then
     * Y, then Z. Angles are in degrees. Angles within 0.001 of zero are skipped, so untouched axes
     * cost no matrix multiply.
     */
    private static void applyRotation(PoseStack poseStack, float rx, float ry, float rz) {
        if (Math.abs(rz) > 0.001F) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(rz));
        }
        if (Math.abs(ry) > 0.001F) {
            poseStack.mulPose(Axis.YP.rotationDegrees(ry));
        }
        if (Math.abs(rx) > 0.001F) {
            poseStack.mulPose(Axis.XP.rotationDegrees(rx));
        }
    }

    /**
     * Each constant's lowercase name matches a face key in the model JSON, such as "north".
     * parseCube uses that name to look the face up.
     */
    private enum FaceDir { NORTH, EAST, SOUTH, WEST, UP, DOWN }

    /**
     * texture indexes MODEL_TEXTURES; coin stacks ignore it. The UVs were divided by 16 at parse
     * time, so the file's 0..16 range becomes 0..1.
     */
    private record Face(int texture, float u0, float v0, float u1, float v1) {
    }

    /**
     * The pivot is in model pixels, 1/16 of a block, and the rotation is in degrees. px converts
     * the pivot when it is applied.
     */
    private record GroupTransform(float ox, float oy, float oz, float rx, float ry, float rz) {
    }

    /**
     * The from corner, to corner, origin and rotation are all kept in model pixels and converted
     * at draw time. faces holds only faces that had a texture and a full UV array. groups is
     * ordered outermost first.
     */
    private record Cube(
            float fx,
            float fy,
            float fz,
            float tx,
            float ty,
            float tz,
            float ox,
            float oy,
            float oz,
            float rx,
            float ry,
            float rz,
            Map<FaceDir, Face> faces,
            List<GroupTransform> groups) {
    }

    /**
     * Position is already in block units and UV already in 0..1, because both were converted by
     * parseMesh.
     */
    private record MeshVertex(float x, float y, float z, float u, float v) {
    }

    /**
     * Holds exactly four corners in the order the file lists them. The normal is computed from the
     * first three and shared by all four vertices.
     */
    private record MeshFace(
            int texture,
            MeshVertex a,
            MeshVertex b,
            MeshVertex c,
            MeshVertex d,
            float nx,
            float ny,
            float nz) {
    }

    /**
     * The origin is in model pixels and the rotation in degrees. Unlike MeshVertex, these are
     * converted when drawn.
     */
    private record Mesh(
            float ox,
            float oy,
            float oz,
            float rx,
            float ry,
            float rz,
            List<MeshFace> faces,
            List<GroupTransform> groups) {
    }

    /**
     * Both lists are immutable. The model is empty when the file could not be read or had no
     * elements array, and renderers then skip it.
     */
    private record ModelData(List<Cube> cubes, List<Mesh> meshes) {
        boolean isEmpty() {
            return cubes.isEmpty() && meshes.isEmpty();
        }
    }

    /**
     * Reading the volatile field once into a local keeps the common path down to a single volatile
     * read. The null check is repeated under the lock so only the first caller loads.
     */
    private static ModelData getBaseModel() {
        ModelData cached = baseModel;
        if (cached != null) {
            return cached;
        }
        synchronized (ShovelKnightStatueRenderer.class) {
            if (baseModel == null) {
                baseModel = loadModel(BASE_MODEL);
            }
            return baseModel;
        }
    }

    private static ModelData getLitModel() {
        ModelData cached = litModel;
        if (cached != null) {
            return cached;
        }
        synchronized (ShovelKnightStatueRenderer.class) {
            if (litModel == null) {
                litModel = loadModel(LIT_MODEL);
            }
            return litModel;
        }
    }

    /**
     * Clamps the slot first, so -1 reads slot 0 and 25 reads slot 19. Since loadModel never
     * returns null, each slot is loaded at most once.
     */
    private static ModelData getCoinStackModel(int index) {
        int safeIndex = Mth.clamp(index, 0, coinStackModels.length - 1);
        ModelData cached = coinStackModels[safeIndex];
        if (cached != null) {
            return cached;
        }
        synchronized (ShovelKnightStatueRenderer.class) {
            if (coinStackModels[safeIndex] == null) {
                coinStackModels[safeIndex] = loadModel(coinStackModelLocation(safeIndex));
            }
            return coinStackModels[safeIndex];
        }
    }

    /**
     * Any exception is caught and printed to stderr: a missing resource, malformed JSON, or a JSON
     * value of the wrong type. Whatever cubes and meshes were collected before the failure are
     * still returned, so a bad element can leave a partial model.
     */
    private static ModelData loadModel(ResourceLocation modelLocation) {
        List<Cube> cubes = new ArrayList<>();
        List<Mesh> meshes = new ArrayList<>();
        try {
            Resource resource = Minecraft.getInstance().getResourceManager().getResourceOrThrow(modelLocation);
            try (Reader reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray elements = root.getAsJsonArray("elements");
                // A file without an elements array yields an empty model, which every renderer
                // skips.
                if (elements == null) {
                    return new ModelData(List.of(), List.of());
                }
                // First maps each group uuid to its pivot and rotation, then walks the outliner so
                // each element uuid gets its full chain of enclosing groups.
                Map<String, GroupTransform> groupDefinitions = parseGroupDefinitions(root.getAsJsonArray("groups"));
                Map<String, List<GroupTransform>> elementGroups = new HashMap<>();
                JsonArray outliner = root.getAsJsonArray("outliner");
                if (outliner != null) {
                    for (JsonElement node : outliner) {
                        collectElementGroups(node, List.of(), groupDefinitions, elementGroups);
                    }
                }
                for (JsonElement raw : elements) {
                    JsonObject element = raw.getAsJsonObject();
                    // An element is skipped when visibility or export is explicitly false. When
                    // either flag is missing, the element is included.
                    if ((element.has("visibility") && !element.get("visibility").getAsBoolean())
                            || (element.has("export") && !element.get("export").getAsBoolean())) {
                        continue;
                    }
                    // type defaults to "cube". Any type other than cube or mesh is ignored.
                    String type = element.has("type") ? element.get("type").getAsString() : "cube";
                    String uuid = element.has("uuid") ? element.get("uuid").getAsString() : "";
                    List<GroupTransform> groups = elementGroups.getOrDefault(uuid, List.of());
                    if ("cube".equals(type)) {
                        Cube cube = parseCube(element, groups);
                        if (cube != null) {
                            cubes.add(cube);
                        }
                    } else if ("mesh".equals(type)) {
                        Mesh mesh = parseMesh(element, groups);
                        // A mesh whose faces were all rejected during parsing is dropped, so
                        // drawing never visits an empty mesh.
                        if (mesh != null && !mesh.faces().isEmpty()) {
                            meshes.add(mesh);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            System.err.println("[Belvotor] Could not load Shovel Knight statue model "
                    + modelLocation + ": " + exception.getMessage());
        }
        return new ModelData(List.copyOf(cubes), List.copyOf(meshes));
    }

    /**
     * Entries that are not objects, or that lack a uuid, are skipped. A missing origin or rotation
     * defaults to zero. If a uuid appears twice, the later entry replaces the earlier one in the
     * map.
     */
    private static Map<String, GroupTransform> parseGroupDefinitions(JsonArray groups) {
        Map<String, GroupTransform> parsed = new HashMap<>();
        if (groups == null) return parsed;
        for (JsonElement raw : groups) {
            if (!raw.isJsonObject()) continue;
            JsonObject group = raw.getAsJsonObject();
            if (!group.has("uuid")) continue;
            float[] origin = group.has("origin") ? vec(group.getAsJsonArray("origin")) : new float[] {0.0F, 0.0F, 0.0F};
            float[] rotation = group.has("rotation") ? vec(group.getAsJsonArray("rotation")) : new float[] {0.0F, 0.0F, 0.0F};
            parsed.put(group.get("uuid").getAsString(), new GroupTransform(
                    origin[0], origin[1], origin[2], rotation[0], rotation[1], rotation[2]));
        }
        return parsed;
    }

    /**
     * Walks the outliner recursively. A string leaf is an element uuid and receives the chain it
     * inherited. An object is a group that adds its own transform, when defined, before its
     * children are visited. For example, G1 containing G2 containing "e" maps e to [G1, G2].
     */
    private static void collectElementGroups(
            JsonElement node,
            List<GroupTransform> inherited,
            Map<String, GroupTransform> definitions,
            Map<String, List<GroupTransform>> elementGroups) {
        if (node == null || node.isJsonNull()) return;
        if (node.isJsonPrimitive()) {
            if (node.getAsJsonPrimitive().isString()) {
                // An element listed twice keeps the chain from whichever listing is visited last.
                elementGroups.put(node.getAsString(), List.copyOf(inherited));
            }
            return;
        }
        if (!node.isJsonObject()) return;
        JsonObject object = node.getAsJsonObject();
        String uuid = object.has("uuid") ? object.get("uuid").getAsString() : "";
        // A group object with no matching definition passes its parent's chain through unchanged.
        GroupTransform own = definitions.get(uuid);
        List<GroupTransform> next = inherited;
        if (own != null) {
            // Each group builds a fresh list, so sibling branches never see each other's
            // transforms.
            ArrayList<GroupTransform> copy = new ArrayList<>(inherited.size() + 1);
            copy.addAll(inherited);
            copy.add(own);
            next = List.copyOf(copy);
        }
        JsonArray children = object.getAsJsonArray("children");
        if (children == null) return;
        for (JsonElement child : children) {
            collectElementGroups(child, next, definitions, elementGroups);
        }
    }

    /**
     * Returns null when from, to or faces is missing, or when no face is usable. A face needs a
     * non-null texture and at least four UV numbers. UVs are divided by 16; for example, [4, 0, 8,
     * 16] becomes 0.25, 0, 0.5, 1.
     */
    private static Cube parseCube(JsonObject element, List<GroupTransform> groups) {
        JsonArray fromJson = element.getAsJsonArray("from");
        JsonArray toJson = element.getAsJsonArray("to");
        JsonObject facesObj = element.getAsJsonObject("faces");
        if (fromJson == null || toJson == null || facesObj == null) return null;
        float[] from = vec(fromJson);
        float[] to = vec(toJson);
        float[] origin = element.has("origin") ? vec(element.getAsJsonArray("origin")) : new float[] {0.0F, 0.0F, 0.0F};
        float[] rotation = element.has("rotation") ? vec(element.getAsJsonArray("rotation")) : new float[] {0.0F, 0.0F, 0.0F};
        EnumMap<FaceDir, Face> faces = new EnumMap<>(FaceDir.class);
        for (FaceDir dir : FaceDir.values()) {
            String key = dir.name().toLowerCase(Locale.ROOT);
            if (!facesObj.has(key)) continue;
            JsonObject faceJson = facesObj.getAsJsonObject(key);
            if (!faceJson.has("texture") || faceJson.get("texture").isJsonNull()) continue;
            JsonArray uv = faceJson.getAsJsonArray("uv");
            if (uv == null || uv.size() < 4) continue;
            int texture = faceJson.get("texture").getAsInt();
            faces.put(dir, new Face(texture, uv.get(0).getAsFloat() / 16.0F, uv.get(1).getAsFloat() / 16.0F,
                    uv.get(2).getAsFloat() / 16.0F, uv.get(3).getAsFloat() / 16.0F));
        }
        if (faces.isEmpty()) return null;
        return new Cube(from[0], from[1], from[2], to[0], to[1], to[2], origin[0], origin[1], origin[2],
                rotation[0], rotation[1], rotation[2], Map.copyOf(faces), List.copyOf(groups));
    }

    /**
     * Builds a map from vertex id to pixel position, then converts each face's four referenced
     * corners to block units and 0..1 UVs at parse time. Faces without a texture are skipped.
     */
    private static Mesh parseMesh(JsonObject element, List<GroupTransform> groups) {
        JsonObject verticesObj = element.getAsJsonObject("vertices");
        JsonObject facesObj = element.getAsJsonObject("faces");
        if (verticesObj == null || facesObj == null) return null;
        Map<String, float[]> vertices = new LinkedHashMap<>();
        for (var entry : verticesObj.entrySet()) {
            vertices.put(entry.getKey(), vec(entry.getValue().getAsJsonArray()));
        }
        List<MeshFace> faces = new ArrayList<>();
        for (var faceEntry : facesObj.entrySet()) {
            JsonObject faceJson = faceEntry.getValue().getAsJsonObject();
            if (!faceJson.has("texture") || faceJson.get("texture").isJsonNull()) continue;
            JsonArray ids = faceJson.getAsJsonArray("vertices");
            JsonObject uvObj = faceJson.getAsJsonObject("uv");
            // Only faces with exactly four vertex ids are kept, because drawing emits quads. Faces
            // with three ids, or with more than four, are dropped.
            if (ids == null || ids.size() != 4 || uvObj == null) continue;
            int texture = faceJson.get("texture").getAsInt();
            MeshVertex[] corners = new MeshVertex[4];
            boolean valid = true;
            for (int i = 0; i < 4; i++) {
                String id = ids.get(i).getAsString();
                float[] xyz = vertices.get(id);
                JsonArray uv = uvObj.getAsJsonArray(id);
                // A corner that names an unknown vertex, or that has no UV pair, invalidates the
                // whole face rather than leaving a hole in it.
                if (xyz == null || uv == null || uv.size() < 2) {
                    valid = false;
                    break;
                }
                corners[i] = new MeshVertex(px(xyz[0]), px(xyz[1]), px(xyz[2]),
                        uv.get(0).getAsFloat() / 16.0F, uv.get(1).getAsFloat() / 16.0F);
            }
            if (!valid) continue;
            float[] normal = faceNormal(corners[0], corners[1], corners[2]);
            faces.add(new MeshFace(texture, corners[0], corners[1], corners[2], corners[3],
                    normal[0], normal[1], normal[2]));
        }
        // As with cubes, a missing origin or rotation defaults to zero.
        float[] origin = element.has("origin") ? vec(element.getAsJsonArray("origin")) : new float[] {0.0F, 0.0F, 0.0F};
        float[] rotation = element.has("rotation") ? vec(element.getAsJsonArray("rotation")) : new float[] {0.0F, 0.0F, 0.0F};
        return new Mesh(origin[0], origin[1], origin[2], rotation[0], rotation[1], rotation[2],
                List.copyOf(faces), List.copyOf(groups));
    }

    /**
     * Normalised cross product of (b - a) and (c - a). For example, a = (0,0,0), b = (1,0,0), c =
     * (0,1,0) gives (0,0,1). Coincident or collinear corners fall back to straight up.
     */
    private static float[] faceNormal(MeshVertex a, MeshVertex b, MeshVertex c) {
        float ux = b.x() - a.x();
        float uy = b.y() - a.y();
        float uz = b.z() - a.z();
        float vx = c.x() - a.x();
        float vy = c.y() - a.y();
        float vz = c.z() - a.z();
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float length = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0E-5F) return new float[] {0.0F, 1.0F, 0.0F};
        return new float[] {nx / length, ny / length, nz / length};
    }

    /**
     * Reads only the first three numbers. A shorter array throws, and loadModel's catch handles
     * it.
     */
    private static float[] vec(JsonArray a) {
        return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static ResourceLocation textureFor(int index) {
        return index >= 0 && index < MODEL_TEXTURES.length ? MODEL_TEXTURES[index] : null;
    }

    /**
     * Model pixels to blocks at 16 per block, so 8 becomes 0.5.
     */
    private static float px(float value) {
        return value / 16.0F;
    }

    /**
     * Converts the cube to block units and emits the four corners of one side with an axis-aligned
     * normal. Each side lists its two bottom corners first and then its two top corners, for
     * example SOUTH goes (x0,y0), (x1,y0), (x1,y1), (x0,y1), which runs counter-clockwise seen
     * from outside.
     */
    private static void drawCubeFace(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int packedLight,
            int packedOverlay,
            Cube cube,
            FaceDir dir,
            Face face,
            int fireFrame) {
        float x0 = px(cube.fx());
        float y0 = px(cube.fy());
        float z0 = px(cube.fz());
        float x1 = px(cube.tx());
        float y1 = px(cube.ty());
        float z1 = px(cube.tz());

        switch (dir) {
            case NORTH -> quad(consumer, pose, packedLight, packedOverlay, 0, 0, -1,
                    x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, face, fireFrame);
            case EAST -> quad(consumer, pose, packedLight, packedOverlay, 1, 0, 0,
                    x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, face, fireFrame);
            case SOUTH -> quad(consumer, pose, packedLight, packedOverlay, 0, 0, 1,
                    x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, face, fireFrame);
            case WEST -> quad(consumer, pose, packedLight, packedOverlay, -1, 0, 0,
                    x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, face, fireFrame);
            case UP -> quad(consumer, pose, packedLight, packedOverlay, 0, 1, 0,
                    x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, face, fireFrame);
            case DOWN -> quad(consumer, pose, packedLight, packedOverlay, 0, -1, 0,
                    x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, face, fireFrame);
        }
    }

    /**
     * Corners a and b take v1 and corners c and d take v0. The V coordinate is assigned this way
     * for every side, while U runs u0, u1, u1, u0 from a to d.
     */
    private static void quad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int packedLight,
            int packedOverlay,
            float nx,
            float ny,
            float nz,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            Face face,
            int fireFrame) {
        vertex(consumer, pose, ax, ay, az, face.u0(), face.v1(), packedLight, packedOverlay, nx, ny, nz, fireFrame);
        vertex(consumer, pose, bx, by, bz, face.u1(), face.v1(), packedLight, packedOverlay, nx, ny, nz, fireFrame);
        vertex(consumer, pose, cx, cy, cz, face.u1(), face.v0(), packedLight, packedOverlay, nx, ny, nz, fireFrame);
        vertex(consumer, pose, dx, dy, dz, face.u0(), face.v0(), packedLight, packedOverlay, nx, ny, nz, fireFrame);
    }

    /**
     * Emits the four corners in file order, each with the face's shared normal.
     */
    private static void drawMeshFace(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int packedLight,
            int packedOverlay,
            MeshFace face,
            int fireFrame) {
        meshVertex(consumer, pose, face.a(), packedLight, packedOverlay, face.nx(), face.ny(), face.nz(), fireFrame);
        meshVertex(consumer, pose, face.b(), packedLight, packedOverlay, face.nx(), face.ny(), face.nz(), fireFrame);
        meshVertex(consumer, pose, face.c(), packedLight, packedOverlay, face.nx(), face.ny(), face.nz(), fireFrame);
        meshVertex(consumer, pose, face.d(), packedLight, packedOverlay, face.nx(), face.ny(), face.nz(), fireFrame);
    }

    private static void meshVertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            MeshVertex v,
            int packedLight,
            int packedOverlay,
            float nx,
            float ny,
            float nz,
            int fireFrame) {
        vertex(consumer, pose, v.x(), v.y(), v.z(), v.u(), v.v(), packedLight, packedOverlay, nx, ny, nz, fireFrame);
    }

    /**
     * A frame index of 0 or more squeezes V into one of 32 equal bands. For example, frame 3 with
     * v 0.5 gives 3.5 / 32 = 0.109375. A flame face's UV should therefore span its full height for
     * one frame. Colour is always opaque white, and an overlay of 0 is replaced by NO_OVERLAY.
     */
    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            int packedLight,
            int packedOverlay,
            float nx,
            float ny,
            float nz,
            int fireFrame) {
        float finalV = fireFrame >= 0 ? (fireFrame + v) / FIRE_FRAME_COUNT : v;
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, finalV)
                .setOverlay(packedOverlay == 0 ? OverlayTexture.NO_OVERLAY : packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Splits the coins of the latest deposit into landed, falling and not yet started, then draws
     * every settled slot. For example, with base 5, amount 3, coins 0 and 1 landed and coin 2 in
     * flight, slot 7 falls and settled is min(20, deposited, 7).
     */
    private void renderCoinPile(
            ShovelKnightStatueBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        long animationStart = blockEntity.getDepositAnimationStartGameTime();
        // Long.MIN_VALUE means no deposit animation. Elapsed then becomes infinite, and every
        // recent coin is counted as landed.
        double elapsed = animationStart == Long.MIN_VALUE
                ? Double.POSITIVE_INFINITY
                : blockEntity.getLevel().getGameTime() - animationStart + partialTick;
        int recentAmount = blockEntity.getRecentDepositAmount();
        int recentBase = blockEntity.getRecentDepositBase();
        // Defaults to all recent coins landed. The loop below recounts only when a finite
        // animation is in progress.
        int landedRecent = recentAmount;

        if (Double.isFinite(elapsed) && recentAmount > 0) {
            landedRecent = 0;
            for (int i = 0; i < recentAmount; i++) {
                int absoluteIndex = recentBase + i;
                // Coin i starts i start intervals after the animation begins. It has landed once
                // its local time reaches the flight length, and before time zero it is not drawn
                // at all.
                double local = elapsed - i * ShovelKnightStatueBlockEntity.DEPOSIT_COIN_START_INTERVAL_TICKS;
                if (local >= ShovelKnightStatueBlockEntity.DEPOSIT_COIN_FLIGHT_TICKS) {
                    landedRecent++;
                    continue;
                }
                if (local < 0.0D) {
                    continue;
                }
                // The clamp keeps t in 0..1 for the entrance curve, even with float rounding at
                // the ends.
                float t = Mth.clamp((float) (local / ShovelKnightStatueBlockEntity.DEPOSIT_COIN_FLIGHT_TICKS), 0.0F, 1.0F);
                renderCoinEntrance(absoluteIndex, t, poseStack, bufferSource, packedLight, packedOverlay);
            }
        }

        // Runs before the settled stacks are drawn. The landed count from this frame decides
        // whether a chime plays.
        playNewLandingChime(blockEntity, animationStart, landedRecent);

        // The deposited count caps the pile, so settled slots never exceed the coins the block
        // entity reports.
        int settled = Math.min(MAX_SETTLED_COINS_RENDERED,
                Math.min(blockEntity.getDepositedCoins(), recentBase + landedRecent));
        for (int absoluteIndex = 0; absoluteIndex < settled; absoluteIndex++) {
            // Full alpha, normal brightness and an unlimited band count draw the whole stack
            // opaque.
            renderAuthoredCoin(absoluteIndex, 1.0F, 1.0F, Integer.MAX_VALUE,
                    poseStack, bufferSource, packedLight, packedOverlay);
        }
    }

    /**
     * Drops a newly deposited coin stack onto its slot (0..19) of the
     * authored 20-stack arrangement, with a small bounce at the end.
     */
    private void renderCoinEntrance(
            int absoluteIndex,
            float t,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        // Indices past the last slot all land on slot 19.
        int index = Mth.clamp(absoluteIndex, 0, MAX_SETTLED_COINS_RENDERED - 1);
        poseStack.pushPose();
        float y;
        // For the first 80% of t the coin falls from 1.02 blocks above its slot on an accelerating
        // curve, y = (1 - n squared) * 1.02. For example, t = 0.4 gives n = 0.5 and y = 0.765.
        if (t < 0.80F) {
            float n = t / 0.80F;
            float ease = n * n;
            y = (1.0F - ease) * 1.020F;
        } else {
            // The last 20% is one half-sine hop that peaks at 0.055 block. For example, t = 0.9
            // gives n = 0.5 and y = 0.055. At t = 0.8 both branches give 0, so there is no jump.
            float n = (t - 0.80F) / 0.20F;
            y = (float) Math.sin(n * Math.PI) * 0.055F;
        }
        poseStack.translate(0.0F, y, 0.0F);
        renderAuthoredCoin(index, 1.0F, 1.0F, Integer.MAX_VALUE,
                poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    private static void scaleAroundPileCentre(PoseStack poseStack, float scale) {
        float cx = px(-8.0F);
        float cy = px(19.35F);
        float cz = px(1.5F);
        poseStack.translate(cx, cy, cz);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-cx, -cy, -cz);
    }

    /**
     * Plays at most one pair of sounds per frame, whenever more coins of the current deposit have
     * landed than were last heard, however many landed since then.
     */
    private void playNewLandingChime(
            ShovelKnightStatueBlockEntity blockEntity,
            long animationStart,
            int landedRecent) {
        if (blockEntity.getLevel() == null || animationStart == Long.MIN_VALUE) {
            return;
        }
        long key = blockEntity.getBlockPos().asLong();
        // A new entry starts at the current landed count, so coins that had already landed when
        // the statue was first drawn do not chime.
        LandingSoundState state = LANDING_SOUND_STATE.computeIfAbsent(
                key, ignored -> new LandingSoundState(animationStart, landedRecent));
        // A different start time means a new deposit, so the count resets to 0 and its landings
        // chime again.
        if (state.animationStart != animationStart) {
            state.animationStart = animationStart;
            state.landed = 0;
        }
        if (landedRecent > state.landed) {
            // Pitch cycles over five steps. For example, 3 landed gives 1.48 + 3 * 0.055 = 1.645.
            // The chime plays 0.2 higher than the orb sound.
            float pitch = 1.48F + (landedRecent % 5) * 0.055F;
            Minecraft minecraft = Minecraft.getInstance();
            // The count below is updated even when there is no client level, so a skipped chime is
            // not replayed later.
            if (minecraft.level != null) {
                double x = blockEntity.getBlockPos().getX() + 0.5D;
                double y = blockEntity.getBlockPos().getY() + 0.30D;
                double z = blockEntity.getBlockPos().getZ() + 0.5D;
                minecraft.level.playLocalSound(x, y, z, SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.BLOCKS, 0.28F, pitch, false);
                minecraft.level.playLocalSound(x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 0.13F, pitch + 0.20F, false);
            }
            state.landed = landedRecent;
        }
    }

    /**
     * Mutable per-position record, updated in place by playNewLandingChime.
     */
    private static final class LandingSoundState {
        long animationStart;
        int landed;

        LandingSoundState(long animationStart, int landed) {
            this.animationStart = animationStart;
            this.landed = landed;
        }
    }

    /**
     * Draws the cached model for a slot with one texture chosen by COIN_STACK_VARIANTS, so a
     * single buffer serves every face. visibleBandCount limits how many cubes, in file order, are
     * drawn; for example, 3 draws only the first three.
     */
    private void renderAuthoredCoin(
            int index,
            float alpha,
            float brightness,
            int visibleBandCount,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        int safeIndex = Mth.clamp(index, 0, MAX_SETTLED_COINS_RENDERED - 1);
        ModelData coinModel = getCoinStackModel(safeIndex);
        if (coinModel == null || coinModel.isEmpty()) {
            return;
        }

        int textureIndex = COIN_STACK_VARIANTS[safeIndex];
        ResourceLocation texture = COIN_TEXTURES[textureIndex];
        // Alpha values close to 1 stay on the cutout layer. Lower values switch the whole stack to
        // translucent.
        boolean translucent = alpha < 0.995F;
        VertexConsumer consumer = bufferSource.getBuffer(translucent
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture));

        int rendered = 0;
        for (var cube : coinModel.cubes()) {
            if (rendered >= visibleBandCount) {
                break;
            }
            poseStack.pushPose();
            applyGroupTransforms(poseStack, cube.groups());
            rotateCubeAroundOrigin(poseStack, cube);
            for (var entry : cube.faces().entrySet()) {
                drawCoinCubeFace(poseStack.last(), consumer, packedLight, packedOverlay,
                        cube, entry.getKey(), entry.getValue(), alpha, brightness);
            }
            poseStack.popPose();
            rendered++;
        }
    }

    /**
     * Same corner order and normals as drawCubeFace, but it carries alpha and brightness instead
     * of a flame frame.
     */
    private static void drawCoinCubeFace(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int packedLight,
            int packedOverlay,
            Cube cube,
            FaceDir dir,
            Face face,
            float alpha,
            float brightness) {
        float x0 = px(cube.fx());
        float y0 = px(cube.fy());
        float z0 = px(cube.fz());
        float x1 = px(cube.tx());
        float y1 = px(cube.ty());
        float z1 = px(cube.tz());

        switch (dir) {
            case NORTH -> coinQuad(consumer, pose, packedLight, packedOverlay, 0, 0, -1,
                    x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, face, alpha, brightness);
            case EAST -> coinQuad(consumer, pose, packedLight, packedOverlay, 1, 0, 0,
                    x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, face, alpha, brightness);
            case SOUTH -> coinQuad(consumer, pose, packedLight, packedOverlay, 0, 0, 1,
                    x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, face, alpha, brightness);
            case WEST -> coinQuad(consumer, pose, packedLight, packedOverlay, -1, 0, 0,
                    x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, face, alpha, brightness);
            case UP -> coinQuad(consumer, pose, packedLight, packedOverlay, 0, 1, 0,
                    x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, face, alpha, brightness);
            case DOWN -> coinQuad(consumer, pose, packedLight, packedOverlay, 0, -1, 0,
                    x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, face, alpha, brightness);
        }
    }

    private static void coinQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int packedLight,
            int packedOverlay,
            float nx,
            float ny,
            float nz,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            Face face,
            float alpha,
            float brightness) {
        coinVertex(consumer, pose, ax, ay, az, face.u0(), face.v1(), packedLight, packedOverlay, nx, ny, nz, alpha, brightness);
        coinVertex(consumer, pose, bx, by, bz, face.u1(), face.v1(), packedLight, packedOverlay, nx, ny, nz, alpha, brightness);
        coinVertex(consumer, pose, cx, cy, cz, face.u1(), face.v0(), packedLight, packedOverlay, nx, ny, nz, alpha, brightness);
        coinVertex(consumer, pose, dx, dy, dz, face.u0(), face.v0(), packedLight, packedOverlay, nx, ny, nz, alpha, brightness);
    }

    /**
     * Brightness scales all three colour channels and is clamped to 0..255, so 0.5 gives 128 and
     * anything above 1 saturates to white. Above 1.08, the vertex also switches to full-bright
     * light. Alpha is scaled and clamped the same way.
     */
    private static void coinVertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            int packedLight,
            int packedOverlay,
            float nx,
            float ny,
            float nz,
            float alpha,
            float brightness) {
        int rgb = Mth.clamp(Math.round(255.0F * brightness), 0, 255);
        int a = Mth.clamp(Math.round(255.0F * alpha), 0, 255);
        consumer.addVertex(pose, x, y, z)
                .setColor(rgb, rgb, rgb, a)
                .setUv(u, v)
                .setOverlay(packedOverlay == 0 ? OverlayTexture.NO_OVERLAY : packedOverlay)
                .setLight(brightness > 1.08F ? LightTexture.FULL_BRIGHT : packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Vertical or unexpected facings fall to the default of 0, the same as NORTH. render then
     * subtracts a further 90 degrees.
     */
    private float rotationFor(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> -90.0F;
            default -> 0.0F;
        };
    }
}
