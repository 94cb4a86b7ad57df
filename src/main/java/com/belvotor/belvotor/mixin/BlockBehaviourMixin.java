package com.belvotor.belvotor.mixin;

import com.belvotor.belvotor.BelvotorLeafPass;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the block-level collision shape, which every block state's shape for a moving entity
 * asks and which leaves do not override.
 */
@Mixin(BlockBehaviour.class)
public abstract class BlockBehaviourMixin {
    /**
     * HEAD with cancellable lets an empty shape replace a leaf's collision for a player passing
     * through; each such leaf is recorded as a contact (the hook keeps one per leaf).
     */
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void belvotor$passThroughLeaves(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context,
            CallbackInfoReturnable<VoxelShape> callbackInfo
    ) {
        if (state.is(BlockTags.LEAVES)
                && context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player
                && BelvotorLeafPass.shouldIgnoreLeafCollision(player, pos)) {
            BelvotorLeafPass.recordLeafContact(player, pos, state);
            callbackInfo.setReturnValue(Shapes.empty());
        }
    }
}
