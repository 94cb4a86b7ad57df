// Stand-in for the host's net.minecraft.world.item.HangingEntityItem: holds only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** An item that places a hanging entity (a painting, an item frame) of its type. */
public class HangingEntityItem extends Item {
    private final EntityType<? extends Entity> type;

    public HangingEntityItem(EntityType<? extends Entity> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    /**
     * Hangs a painting on the clicked wall face, with the variant its entity data names (the only
     * paintings the mod's items place); it stays in the hand where the painting cannot hang.
     */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        net.minecraft.core.Direction face = context.getClickedFace();
        if (type != EntityType.PAINTING || face.getAxis().isVertical()) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        net.minecraft.world.level.Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        net.minecraft.nbt.CompoundTag data = stack.getOrDefault(net.minecraft.core.component.DataComponents.ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        net.minecraft.core.Holder<net.minecraft.world.entity.decoration.PaintingVariant> variant = !data.contains("variant") ? null : level.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.PAINTING_VARIANT)
                .getHolder(net.minecraft.resources.ResourceLocation.parse(data.getString("variant"))).orElse(null);
        if (variant == null) {
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        net.minecraft.world.entity.decoration.Painting painting = new net.minecraft.world.entity.decoration.Painting(
                level, context.getClickedPos().relative(face), face, variant);
        if (!painting.survives()) {
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (!level.isClientSide()) {
            painting.playPlacementSound();
            level.addFreshEntity(painting);
        }
        stack.shrink(1);
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide());
    }
}
