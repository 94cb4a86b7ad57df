// Stand-in for the host's net.minecraft.world.level.Level: holds only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A level as plain state: blocks by position (air elsewhere), entities, block entities and game
 * time. What the mod asks it to play or show is kept in the sounds and particles lists.
 */
public abstract class Level implements LevelReader {
    private static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<ShownParticles> particles = new ArrayList<>();

    /** A sound the mod played; except is the player who does not hear it (null: everyone). */
    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Particles the mod showed; viewer is null when every nearby player sees them. */
    public record ShownParticles(Player viewer, ParticleOptions options, double x, double y, double z, int count) {
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * In this stub, flags are ignored: no neighbour updates, no onPlace call, and true comes back
     * every time. The game returns false for a position outside the build height or an unchanged
     * state, and uses the flags to choose which updates to send.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState previous = getBlockState(key);
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (!isClientSide && !previous.equals(state)) {
            previous.onRemove(this, key, state, false);
        }
        BlockEntity added = null;
        if (previous.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(key, state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(key, blockEntity);
                    added = blockEntity;
                }
            }
        }
        BlockEntity blockEntity = blockEntities.get(key);
        if (blockEntity != null) {
            blockEntity.setBlockState(state);
        }
        if (added != null) {
            added.onLoad();
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // In this stub, air always takes the block's place, so a waterlogged block leaves no water
        // behind; the game puts the block's fluid in its place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** One tick of every block entity whose block gives a ticker for this side. */
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (!blockEntity.isRemoved() && blockEntities.get(blockEntity.getBlockPos()) == blockEntity) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
            net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker = entityBlock.getTicker(
                    this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** The blocks set, by position (what the server's chunk and block updates carry to a client). */
    public Map<BlockPos, BlockState> blocks() {
        return java.util.Collections.unmodifiableMap(blocks);
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Entities still in the level (removed ones are dropped on each call). */
    public List<Entity> entities() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities())) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    public abstract List<? extends Player> players();

    private net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();
    private boolean raining;
    private boolean thundering;
    /** Block updates sent to clients (sendBlockUpdated), in order. */
    public final List<BlockPos> blockUpdates = new ArrayList<>();
    /** Game events (vibrations) the mod emitted, in order. */
    public final List<EmittedGameEvent> gameEvents = new ArrayList<>();
    /** Block events (a note block's note, a chest lid…), in order. */
    public final List<BlockEventData> blockEvents = new ArrayList<>();
    /** Neighbour updates the mod asked for, in order. */
    public final List<BlockPos> neighborUpdates = new ArrayList<>();
    /** Block ticks scheduled for a later game time. */
    public final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    public record EmittedGameEvent(Entity source, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) {
    }

    public record BlockEventData(BlockPos pos, net.minecraft.world.level.block.Block block, int type, int data) {
    }

    public record ScheduledTick(BlockPos pos, net.minecraft.world.level.block.Block block, long triggerTick) {
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void setRegistryAccess(net.minecraft.core.RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    protected void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** The overworld spans y -64..319; the other dimensions 0..255. */
    public int getMinBuildHeight() {
        return dimension == OVERWORLD ? -64 : 0;
    }

    /** One above the highest block y. */
    public int getMaxBuildHeight() {
        return dimension == OVERWORLD ? 320 : 256;
    }

    public int getSeaLevel() {
        return dimension == NETHER ? 32 : 63;
    }

    /** The y just above the highest block of the column that the heightmap type counts (the bottom when none). */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState state = blocks.get(new BlockPos(x, y, z));
            if (state != null && type.isOpaque().test(state)) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** Open to the sky: nothing but air above pos. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            // In this stub, any stored block, glass included, hides the sky; the game checks sky
            // light, which transparent blocks let through.
            if (blocks.containsKey(new BlockPos(pos.getX(), y, pos.getZ()))) {
                return false;
            }
        }
        return true;
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    public void gameEvent(Entity source, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) {
        gameEvents.add(new EmittedGameEvent(source, event, pos.immutable()));
    }

    public void blockEvent(BlockPos pos, net.minecraft.world.level.block.Block block, int type, int data) {
        blockEvents.add(new BlockEventData(pos.immutable(), block, type, data));
    }

    public void updateNeighborsAt(BlockPos pos, net.minecraft.world.level.block.Block block) {
        neighborUpdates.add(pos.immutable());
    }

    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        // In this stub, the same position and block can be scheduled more than once, and each
        // entry is kept; the game keeps a single pending tick for them.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null, 512);
    }

    /** Breaks the block (dropping its item when asked); false when there was only air. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            net.minecraft.world.level.block.Block.dropResources(state, this, pos, getBlockEntity(pos), breaker,
                    net.minecraft.world.item.ItemStack.EMPTY);
        }
        // A state holding a fluid is set back unchanged, so the block stays in place; the game
        // swaps in the fluid's own block. No break particles, sound or game event is emitted in
        // this stub, unlike the game.
        return setBlock(pos, state.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState() : state, 3);
    }

    public Player getPlayerByUUID(java.util.UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities())) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // As the game's levels do before a sound plays: the event may change or cancel it.
        net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition event = new net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition(
                this, new net.minecraft.world.phys.Vec3(x, y, z), net.minecraft.core.Holder.direct(sound), source, volume, pitch);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled() || event.getSound() == null) {
            return;
        }
        sounds.add(new PlayedSound(except, x, y, z, event.getSound().value(), event.getSource(), event.getNewVolume(), event.getNewPitch()));
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // A local sound plays straight away, with no sound event.
        sounds.add(new PlayedSound(null, x, y, z, sound, source, volume, pitch));
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // Recorded on either side in this stub; in the game, a server level shows nothing from
        // this call.
        particles.add(new ShownParticles(null, options, x, y, z, 1));
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }
}
