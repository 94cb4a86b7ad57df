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
public abstract class Level implements BlockGetter {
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

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState previous = getBlockState(key);
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (previous.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(key, state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(key, blockEntity);
                }
            }
        }
        BlockEntity blockEntity = blockEntities.get(key);
        if (blockEntity != null) {
            blockEntity.setBlockState(state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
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

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(except, pos, sound, source, 1.0F, 1.0F);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playSound(null, x, y, z, sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new ShownParticles(null, options, x, y, z, 1));
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }
}
