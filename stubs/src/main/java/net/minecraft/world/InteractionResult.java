// Stand-in for the host's net.minecraft.world.InteractionResult: holds only what the mod uses.
package net.minecraft.world;

/** How an interaction went: handled (with or without the swing), passed on, or refused. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public static InteractionResult sidedSuccess(boolean isClientSide) {
        return isClientSide ? SUCCESS : CONSUME;
    }
}
