// Stand-in for the host's net.minecraft.world.level.block.state.BlockState: holds only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values; equal when the block and every value are equal. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null && TagLoader.contains(tag, id);
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    public java.util.Collection<Property<?>> getProperties() {
        return java.util.Collections.unmodifiableSet(values.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    /**
     * Each call builds a new state object, and the value is not checked against the property's
     * allowed values; the game returns a cached state and throws for a value that is not allowed.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) {
        return block.properties().soundType;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }

    /** The shape an entity (named by the context) collides with here; the block decides. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return block.getCollisionShape(this, level, pos, context);
    }

    /**
     * Any non-empty collision shape counts as a full block here, since the stub's shapes are only
     * the full cube or nothing.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return !getCollisionShape(level, pos).isEmpty();
    }

    /** Whether the face can hold things up: here, when the collision shape is the whole block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction direction) {
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return false;
        }
        net.minecraft.world.phys.AABB box = shape.bounds();
        return box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1;
    }

    public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable;
    }

    public FluidState getFluidState() {
        return block.properties().fluid;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        block.onRemove(this, level, pos, newState, movedByPiston);
    }

    /**
     * States compare by block and values here, while the game keeps one shared instance per
     * combination and does not override equals.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : values);
    }
}
