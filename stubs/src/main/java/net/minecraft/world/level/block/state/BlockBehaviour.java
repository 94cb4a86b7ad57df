// Stand-in for the host's net.minecraft.world.level.block.state.BlockBehaviour: holds only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /**
     * Runs on the server when the level replaces this state (another block, or other property
     * values) at pos, before the old block entity goes.
     */
    protected void onRemove(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
    }

    /** Whether the block can stay at pos (e.g. on what is below it); most blocks always can. */
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** The block's collision shape for whoever the context names: the whole block, or none without collision. */
    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level,
                                                                         net.minecraft.core.BlockPos pos,
                                                                         net.minecraft.world.phys.shapes.CollisionContext context) {
        return properties.hasCollision && !state.isAir()
                ? net.minecraft.world.phys.shapes.Shapes.block() : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public float destroyTime;
        public float explosionResistance;
        public boolean requiresCorrectToolForDrops;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = state -> 0;
        public boolean canOcclude = true;
        public boolean hasCollision = true;
        public boolean isAir;
        public boolean replaceable;
        public FluidState fluid = FluidState.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /**
         * Besides marking air, this stub also makes the block replaceable and removes its
         * collision, while the game's air() only sets the air flag.
         */
        public Properties air() {
            this.isAir = true;
            return this.replaceable().noCollission();
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid(FluidState fluid) {
            this.fluid = fluid;
            return this.replaceable().noCollission();
        }
    }
}
