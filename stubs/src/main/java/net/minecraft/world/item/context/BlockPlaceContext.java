// Stand-in for the host's net.minecraft.world.item.context.BlockPlaceContext: holds only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A block item placing its block: into the clicked block when that can be replaced, otherwise
 * next to it on the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced();
        this.relativePos = replaceClicked ? hitResult.getBlockPos() : hitResult.getBlockPos().relative(hitResult.getDirection());
    }

    /** Where the block goes. */
    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }
}
