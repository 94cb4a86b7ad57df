// Stand-in for the host's net.minecraft.world.entity.decoration.Painting: holds only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant;

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public Painting(Level level, BlockPos pos, Direction direction, Holder<PaintingVariant> variant) {
        super(EntityType.PAINTING, level, pos);
        this.variant = variant;
        setDirection(direction);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    @Override
    public int getWidth() {
        // With no variant this stub gives a 1x1 size; the game always holds a variant, in synced
        // entity data.
        return variant == null ? 1 : variant.value().width();
    }

    @Override
    public int getHeight() {
        return variant == null ? 1 : variant.value().height();
    }

    @Override
    public void playPlacementSound() {
        playSound(SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation.withDefaultNamespace("entity.painting.place")), 1.0F, 1.0F);
    }
}
