// Stand-in for the host's net.minecraft.server.level.ServerPlayerGameMode: holds only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** How the server carries out a player's clicks. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A right click on a block with the stack in that hand: PlayerInteractEvent.RightClickBlock goes
     * first (cancelled, it gives the result); then the item is used on the block.
     */
    public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(user, hand, hitResult.getBlockPos(), hitResult);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.getItem().useOn(new UseOnContext(user, hand, hitResult));
    }
}
