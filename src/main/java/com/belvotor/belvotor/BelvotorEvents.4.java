package com.belvotor.belvotor;

import com.belvotor.belvotor.block.ShovelKnightStatueBlock;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Places one statue and one clue board per village, using the village structure starts found in a
 * given chunk.
 */
public final class BelvotorEvents {

    private static void trySpawnVillageStatue(ServerLevel level, ChunkPos loadedChunk) {
        // Skips unless the given chunk is already loaded. Nothing here forces a load.
        if (level == null || level.getChunkSource().getChunkNow(loadedChunk.x, loadedChunk.z) == null) {
            return;
        }
        var structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        List<StructureStart> villageStarts = level.structureManager().startsForStructure(loadedChunk,
                structure -> structureRegistry.getHolder(structureRegistry.getId(structure))
                        .map(holder -> holder.is(StructureTags.VILLAGE))
                        .orElse(false));
        if (villageStarts.isEmpty()) {
            return;
        }

        BelvotorWorldData worldData = BelvotorWorldData.get(level.getServer());
        for (StructureStart villageStart : villageStarts) {
            if (villageStart == null || !villageStart.isValid()) {
                continue;
            }

            // The key is the dimension plus the start chunk, e.g. "minecraft:overworld@12,-5".
            // Every chunk of one village gives the same key, so each village is handled at most
            // once, whichever of its chunks triggers it.
            String villageKey = level.dimension().location() + "@" + villageStart.getChunkPos().x + "," + villageStart.getChunkPos().z;
            if (worldData.hasGeneratedVillageStatue(villageKey)) {
                continue;
            }

            // Sorting a copy leaves the start's own piece list untouched.
            List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = new ArrayList<>(villageStart.getPieces());
            pieces.sort(java.util.Comparator.comparingInt(BelvotorEvents::villageStatuePiecePriority));

            boolean placed = false;
            // Tiers run from 0 (well or fountain) down to 3 (houses). Pieces of priority 100 are
            // never tried.
            for (int priorityTier = 0; priorityTier <= 3 && !placed; priorityTier++) {
                boolean sawPieceInThisTier = false;
                boolean waitingForThisTier = false;

                for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : pieces) {
                    if (villageStatuePiecePriority(piece) != priorityTier) {
                        continue;
                    }
                    sawPieceInThisTier = true;

                    if (!isVillagePiecePlacementAreaLoaded(level, piece)) {
                        waitingForThisTier = true;
                        continue;
                    }

                    BlockPos placement = findVillageStatuePlacement(level, piece);
                    if (placement == null) {
                        continue;
                    }

                    BlockPos faceTarget = piece.getBoundingBox().getCenter();
                    Direction horizontal = directionToward(placement, faceTarget);
                    BlockState statue = BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get().defaultBlockState()
                            .setValue(ShovelKnightStatueBlock.FACING, horizontal)
                            .setValue(ShovelKnightStatueBlock.LIT, false);

                    // Flag 3 updates neighbours and sends the change to clients. If the block
                    // isn't set, the village stays unmarked and the next piece is tried.
                    if (level.setBlock(placement, statue, 3)) {
                        worldData.markVillageStatueGenerated(villageKey);
                        placed = true;
                        break;
                    }
                }

                // This tier had pieces whose area was not loaded yet, so stop instead of dropping
                // to a lower-priority tier. The village stays unmarked, so a later call retries
                // it.
                if (!placed && sawPieceInThisTier && waitingForThisTier) {
                    break;
                }
            }
        }
    }

    /**
     * Same search as the statue but with its own flag, so statue and board are tracked separately.
     * Pieces are ranked by the statue priority.
     */
    private static void trySpawnVillageHintPainting(ServerLevel level, ChunkPos loadedChunk) {
        if (level == null || level.getChunkSource().getChunkNow(loadedChunk.x, loadedChunk.z) == null) {
            return;
        }

        var structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<StructureStart> villageStarts = level.structureManager().startsForStructure(loadedChunk,
                structure -> structureRegistry.getHolder(structureRegistry.getId(structure))
                        .map(holder -> holder.is(StructureTags.VILLAGE))
                        .orElse(false));
        if (villageStarts.isEmpty()) {
            return;
        }

        BelvotorWorldData worldData = BelvotorWorldData.get(level.getServer());
        for (StructureStart villageStart : villageStarts) {
            if (villageStart == null || !villageStart.isValid()) {
                continue;
            }

            String villageKey = level.dimension().location() + "@" + villageStart.getChunkPos().x + "," + villageStart.getChunkPos().z;
            if (worldData.hasGeneratedVillageClueBoard(villageKey)) {
                continue;
            }

            List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = new ArrayList<>(villageStart.getPieces());
            pieces.sort(java.util.Comparator.comparingInt(BelvotorEvents::villageStatuePiecePriority));

            boolean placed = false;
            for (int priorityTier = 0; priorityTier <= 3 && !placed; priorityTier++) {
                boolean sawPieceInThisTier = false;
                boolean waitingForThisTier = false;

                for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : pieces) {
                    if (villageStatuePiecePriority(piece) != priorityTier) {
                        continue;
                    }
                    sawPieceInThisTier = true;

                    if (!isVillagePiecePlacementAreaLoaded(level, piece)) {
                        waitingForThisTier = true;
                        continue;
                    }

                    BlockPos base = findVillageClueBoardPlacement(level, piece);
                    if (base == null) {
                        continue;
                    }

                    Direction front = directionToward(base, piece.getBoundingBox().getCenter());
                    if (placeVillageClueBoard(level, base, front, villageKey)) {
                        worldData.markVillageClueBoardGenerated(villageKey);
                        placed = true;
                        break;
                    }
                }

                if (!placed && sawPieceInThisTier && waitingForThisTier) {
                    break;
                }
            }
        }
    }

    private static BlockPos findVillageClueBoardPlacement(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        if (box == null) {
            return null;
        }

        BlockPos center = box.getCenter();
        // Rings 4..10 start farther out than the statue search (rings 1..3). Each ring's perimeter
        // is tried nearest the center first.
        for (int ring = 4; ring <= 10; ring++) {
            int minX = box.minX() - ring;
            int maxX = box.maxX() + ring;
            int minZ = box.minZ() - ring;
            int maxZ = box.maxZ() + ring;

            List<BlockPos> candidates = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                candidates.add(new BlockPos(x, 0, minZ));
                if (maxZ != minZ) {
                    candidates.add(new BlockPos(x, 0, maxZ));
                }
            }
            // Runs from minZ+1 to maxZ-1 because the x loop already added the corner columns.
            for (int z = minZ + 1; z < maxZ; z++) {
                candidates.add(new BlockPos(minX, 0, z));
                if (maxX != minX) {
                    candidates.add(new BlockPos(maxX, 0, z));
                }
            }

            // Candidates sit at y=0 while the center keeps its real y. That gap adds the same
            // amount to every distance, so the order is by horizontal distance to the piece
            // center.
            candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(center)));
            for (BlockPos horizontal : candidates) {
                if (!isFullChunkLoaded(level, horizontal.getX(), horizontal.getZ())) {
                    continue;
                }

                // The heightmap gives the first y above the top motion-blocking, non-leaf block.
                // So base is the first open block and base.below() is the ground.
                int floorY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal.getX(), horizontal.getZ());
                BlockPos base = new BlockPos(horizontal.getX(), floorY, horizontal.getZ());
                Direction front = directionToward(base, center);
                if (canPlaceVillageClueBoard(level, base, front)) {
                    return base;
                }
            }
        }
        return null;
    }

    private static boolean canPlaceVillageClueBoard(ServerLevel level, BlockPos base, Direction front) {
        // Refuses a spot with a statue within 7 blocks horizontally and -3..+4 vertically.
        if (hasNearbyVillageStatue(level, base, 7)) {
            return false;
        }

        Direction side = front.getClockWise();
        // The footprint is five columns along the side axis: posts at ±2 and planks at -1..1. Each
        // column needs a sturdy, dry floor below and five clear blocks above (dy 0..4).
        for (int width = -2; width <= 2; width++) {
            BlockPos postBase = base.relative(side, width);
            BlockPos floorPos = postBase.below();
            BlockState floor = level.getBlockState(floorPos);
            if (floor.isAir() || !floor.getFluidState().isEmpty() || !floor.isFaceSturdy(level, floorPos, Direction.UP)) {
                return false;
            }

            for (int dy = 0; dy <= 4; dy++) {
                BlockState state = level.getBlockState(postBase.above(dy));
                if (!state.getFluidState().isEmpty()) {
                    return false;
                }
                if (!state.isAir() && !state.canBeReplaced()) {
                    return false;
                }
            }

            // Rows 1..3 in front of and behind the board must also be open, where the paintings
            // hang.
            for (Direction side2 : new Direction[]{front, front.getOpposite()}) {
                for (int dy = 1; dy <= 3; dy++) {
                    BlockState state = level.getBlockState(postBase.above(dy).relative(side2));
                    if (!state.getFluidState().isEmpty()) {
                        return false;
                    }
                    if (!state.isAir() && !state.canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Re-checks the site before building. The board counts as placed once the first painting
     * hangs.
     */
    private static boolean placeVillageClueBoard(ServerLevel level, BlockPos base, Direction front, String villageKey) {
        if (!canPlaceVillageClueBoard(level, base, front)) {
            return false;
        }

        Direction side = front.getClockWise();
        List<BlockPos> placedBlocks = new ArrayList<>();

        // Generic open-field clue board: two posts, three plank slats, and a tiny fence roof.
        // Painting #1 rides the boards. Painting #2 is roughly a coin flip.
        for (int offset = -1; offset <= 1; offset++) {
            for (int dy = 1; dy <= 3; dy++) {
                BlockPos pos = base.relative(side, offset).above(dy);
                level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                placedBlocks.add(pos);
            }
        }
        for (int offset : new int[]{-2, 2}) {
            for (int dy = 0; dy <= 4; dy++) {
                BlockPos pos = base.relative(side, offset).above(dy);
                level.setBlock(pos, Blocks.OAK_FENCE.defaultBlockState(), 3);
                placedBlocks.add(pos);
            }
        }
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos pos = base.relative(side, offset).above(4);
            level.setBlock(pos, Blocks.OAK_FENCE.defaultBlockState(), 3);
            placedBlocks.add(pos);
        }

        int entropy = mixVillageHintHash(villageKey, 0x2A71);
        int primaryIndex = Math.floorMod(entropy, VILLAGE_HINT_PAINTING_IDS.length);
        ResourceLocation primaryId = VILLAGE_HINT_PAINTING_IDS[primaryIndex];

        boolean primaryPlaced = spawnCluePaintingOnBoard(level, base, front, primaryId);
        if (!primaryPlaced) {
            // The first painting is required. If it can't hang, every block placed above is set to
            // air, and any replaceable block that stood there is not restored. The caller then
            // keeps searching.
            for (BlockPos pos : placedBlocks) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            return false;
        }

        int secondaryEntropy = mixVillageHintHash(villageKey, 0x5D31);
        // The low bit of a separately salted hash decides the second painting, so roughly half the
        // villages get one.
        if ((secondaryEntropy & 1) == 0) {
            // Picks a variant other than the primary: adding 1 plus a value in 0..N-2 before
            // wrapping always skips primaryIndex. With N=4 and primary 3, the offsets 0..2 give
            // 4,5,6 mod 4 = 0,1,2. Needs at least two ids, since floorMod by N-1 = 0 throws
            // ArithmeticException.
            int secondaryIndex = Math.floorMod(primaryIndex + 1 + Math.floorMod(mixVillageHintHash(villageKey, 0x7423), VILLAGE_HINT_PAINTING_IDS.length - 1), VILLAGE_HINT_PAINTING_IDS.length);
            ResourceLocation secondaryId = VILLAGE_HINT_PAINTING_IDS[secondaryIndex];
            // The result is ignored, so a missing second painting doesn't undo the board.
            spawnCluePaintingOnBoard(level, base, front.getOpposite(), secondaryId);
        }

        return true;
    }

    private static boolean spawnCluePaintingOnBoard(ServerLevel level, BlockPos base, Direction front, ResourceLocation variantId) {
        var paintingRegistry = level.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT);
        Holder.Reference<PaintingVariant> variant = paintingRegistry.getHolder(variantId).orElse(null);
        // Only 2x2 variants are accepted.
        if (variant == null || variant.value().width() != 2 || variant.value().height() != 2) {
            return false;
        }

        // Hangs one block out from the board face, two blocks above base.
        BlockPos attachPos = base.above(2).relative(front);
        Painting painting = new Painting(level, attachPos, front, variant);
        if (!painting.survives() || !level.addFreshEntity(painting)) {
            return false;
        }
        painting.playPlacementSound();
        return true;
    }

    private static boolean hasNearbyVillageStatue(ServerLevel level, BlockPos center, int radius) {
        // A radius below 1 is raised to 1.
        int r = Math.max(1, radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Only columns within a circle of radius r count. For r=7 that is 149 of 225
                // columns, times 8 heights (dy -3..4), about 1,192 block reads per call.
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                for (int dy = -3; dy <= 4; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (level.getBlockState(pos).is(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result depends only on the key and salt, so a village always gets the same choices, and
     * each salt gives its own value. The result can be negative, so callers reduce it with
     * Math.floorMod.
     */
    private static int mixVillageHintHash(String villageKey, int salt) {
        int h = villageKey.hashCode() ^ salt;
        h ^= (h >>> 16);
        h *= 0x7FEB352D;
        h ^= (h >>> 15);
        h *= 0x846CA68B;
        return h ^ (h >>> 16);
    }

    /**
     * Hangs a 2x2 painting on an air block inside the house box that can't see the sky, trying the
     * block nearest the center first.
     */
    private static boolean spawnVillageHintPainting(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece house, String villageKey, ResourceLocation variantId, int clueIndex) {
        var paintingRegistry = level.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT);
        Holder.Reference<PaintingVariant> variant = paintingRegistry.getHolder(variantId).orElse(null);
        if (variant == null || variant.value().width() != 2 || variant.value().height() != 2) {
            return false;
        }

        BoundingBox box = house.getBoundingBox();
        if (box == null) {
            return false;
        }

        BlockPos center = box.getCenter();
        List<BlockPos> candidates = new ArrayList<>();
        // Skips the piece's bottom and top layers, and keeps one block above the lowest and two
        // below the highest build level.
        int minY = Math.max(level.getMinBuildHeight() + 1, box.minY() + 1);
        int maxY = Math.min(level.getMaxBuildHeight() - 2, box.maxY() - 1);

        for (int y = minY; y <= maxY; y++) {
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        continue;
                    }
                    // Interior hint: no direct sky peeking.
                    if (level.canSeeSky(pos)) {
                        continue;
                    }
                    candidates.add(pos);
                }
            }
        }

        candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(center)));
        Direction[] orderedFacings = new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        // The facing order rotates by a hash of the village and clue, so hints don't all try the
        // same wall first. clueIndex*97 gives each clue its own salt.
        int shift = Math.floorMod(mixVillageHintHash(villageKey, 0x19B7 + clueIndex * 97), orderedFacings.length);

        for (BlockPos pos : candidates) {
            for (int i = 0; i < orderedFacings.length; i++) {
                Direction facing = orderedFacings[(i + shift) % orderedFacings.length];
                Painting painting = new Painting(level, pos, facing, variant);
                if (!painting.survives()) {
                    continue;
                }
                // survives() alone can accept a painting whose position lies outside the piece.
                // This keeps the hint inside the house box.
                if (!box.isInside(BlockPos.containing(painting.position()))) {
                    continue;
                }
                if (level.addFreshEntity(painting)) {
                    painting.playPlacementSound();
                    return true;
                }
            }
        }
        return false;
    }

    private static int villageStatuePiecePriority(net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        if (piece == null) {
            return 100;
        }

        // Tiers come from substring matches on the piece's text form, tested in order, so a piece
        // matching both "well" and "house" gets 0. Unmatched pieces get 100, which the 0..3 tier
        // loops never reach.
        String id = piece.toString().toLowerCase(java.util.Locale.ROOT);
        if (id.contains("well") || id.contains("fountain")) {
            return 0;
        }
        if (id.contains("town_centers") || id.contains("meeting_point") || id.contains("meeting")) {
            return 1;
        }
        if (id.contains("church") || id.contains("temple")) {
            return 2;
        }

        if (id.contains("/houses/") || id.contains("house")) {
            return 3;
        }

        return 100;
    }

    private static int villagePaintingPiecePriority(net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        // Houses come first here. Unmatched pieces get 3 rather than 100, so every non-null piece
        // falls in 0..3.
        if (piece == null) {
            return 100;
        }

        String id = piece.toString().toLowerCase(java.util.Locale.ROOT);
        if (id.contains("/houses/") || id.contains("house")) {
            return 0;
        }
        if (id.contains("church") || id.contains("temple")) {
            return 1;
        }
        if (id.contains("town_centers") || id.contains("meeting_point") || id.contains("meeting")) {
            return 2;
        }

        return 3;
    }

    private static boolean isVillagePiecePlacementAreaLoaded(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        if (box == null) {
            return false;
        }

        int minX = box.minX() - 3;
        int maxX = box.maxX() + 3;
        int minZ = box.minZ() - 3;
        int maxZ = box.maxZ() + 3;
        level.getSeaLevel();

        // Only the four corner chunks of the box padded by 3 are checked. Each candidate column is
        // still checked on its own, and the clue board rings (up to 10) reach past this padding.
        return isFullChunkLoaded(level, minX, minZ)
                && isFullChunkLoaded(level, minX, maxZ)
                && isFullChunkLoaded(level, maxX, minZ)
                && isFullChunkLoaded(level, maxX, maxZ);
    }

    private static boolean isFullChunkLoaded(ServerLevel level, int blockX, int blockZ) {
        // The arithmetic shift rounds down for negatives, so x=-17 maps to chunk -2. getChunkNow
        // returns null for a chunk that is not loaded and does not load it.
        return level.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4) != null;
    }

    private static BlockPos findVillageStatuePlacement(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        if (box == null) {
            return null;
        }

        // Search rings just outside the piece's bounds, not inside the building.
        for (int ring = 1; ring <= 3; ring++) {
            int minX = box.minX() - ring;
            int maxX = box.maxX() + ring;
            int minZ = box.minZ() - ring;
            int maxZ = box.maxZ() + ring;
            List<BlockPos> candidates = new ArrayList<>();

            for (int x = minX; x <= maxX; x++) {
                candidates.add(new BlockPos(x, 0, minZ));
                if (maxZ != minZ) {
                    candidates.add(new BlockPos(x, 0, maxZ));
                }
            }
            for (int z = minZ + 1; z < maxZ; z++) {
                candidates.add(new BlockPos(minX, 0, z));
                if (maxX != minX) {
                    candidates.add(new BlockPos(maxX, 0, z));
                }
            }

            BlockPos center = box.getCenter();
            candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(center)));
            for (BlockPos pos : candidates) {
                BlockPos columnCheckPos = new BlockPos(pos.getX(), level.getSeaLevel(), pos.getZ());
                if (!isFullChunkLoaded(level, pos.getX(), pos.getZ())) {
                    continue;
                }
                int floorY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
                BlockPos candidate = new BlockPos(pos.getX(), floorY, pos.getZ());
                if (canPlaceVillageStatue(level, candidate)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    private static boolean canPlaceVillageStatue(ServerLevel level, BlockPos pos) {
        // Keeps y above the lowest build level and y+3 below the top, so all four checked blocks
        // stay in range.
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() + 3 >= level.getMaxBuildHeight()) {
            return false;
        }

        BlockPos floorPos = pos.below();
        BlockState floor = level.getBlockState(floorPos);
        if (floor.isAir() || !floor.getFluidState().isEmpty() || !floor.isFaceSturdy(level, floorPos, Direction.UP)) {
            return false;
        }

        // The statue position and the three blocks above must be dry and either air or
        // replaceable.
        for (int dy = 0; dy <= 3; dy++) {
            BlockState state = level.getBlockState(pos.above(dy));
            if (!state.getFluidState().isEmpty()) {
                return false;
            }
            if (!state.isAir() && !state.canBeReplaced()) {
                return false;
            }
        }

        return true;
    }

    private static Direction directionToward(BlockPos from, BlockPos target) {
        int dx = target.getX() - from.getX();
        int dz = target.getZ() - from.getZ();
        // Faces along the dominant axis, and ties go to the z axis. Example: dx=3, dz=-5 gives
        // NORTH; dx=dz=0 gives SOUTH.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
