/*
 * Swaps an item stack's hover name for the shovel naming helper's result whenever that result is
 * non-null, before vanilla builds its own name.
 */
package com.belvotor.belvotor.mixin;

import com.belvotor.belvotor.BelvotorShovelNaming;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackNameMixin {
    /**
     * HEAD with cancellable lets setReturnValue skip the vanilla body; a null from the helper
     * leaves vanilla naming untouched.
     */
    @Inject(method = "getHoverName", at = @At("HEAD"), cancellable = true)
    private void belvotor$dynamicShovelName(CallbackInfoReturnable<Component> callbackInfo) {
        // The double cast is needed because the mixin class is not an ItemStack at compile time.
        ItemStack stack = (ItemStack) (Object) this;
        Component name = BelvotorShovelNaming.dynamicName(stack);
        if (name != null) {
            callbackInfo.setReturnValue(name);
        }
    }
}
