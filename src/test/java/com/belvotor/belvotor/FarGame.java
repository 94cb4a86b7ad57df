package com.belvotor.belvotor;

import com.belvotor.belvotor.network.BraceActionPayload;
import host.HostExample;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Games played away from the world origin: the mod keeps planted shovels, slams and floating
 * blocks per dimension for the JVM's life, and the other tests play at the origin.
 */
final class FarGame {
	private FarGame() {
	}

	/** A boot whose player stands on a grass floor of this radius around (x, 0, 0). */
	static HostExample.Game boot(int x, int radius) {
		HostExample.Game game = HostExample.boot();
		for (BlockPos pos : BlockPos.betweenClosed(x - radius, 0, -radius, x + radius, 0, radius)) {
			game.level().setBlockAndUpdate(pos, Blocks.GRASS_BLOCK.defaultBlockState());
		}
		game.player().setPos(x + 0.5, 1.0, 0.5);
		return game;
	}

	/** A braced fall from this height onto the floor, crouched or not, until the landing is resolved. */
	static void bracedFall(HostExample.Game game, double height, boolean crouched) {
		ServerPlayer player = game.player();
		player.setXRot(85.0F);
		player.setShiftKeyDown(crouched);
		player.setPos(player.getX(), 1.0 + height, player.getZ());
		player.setOnGround(false);
		PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
		for (int tick = 0; tick < 200 && !player.onGround(); tick++) {
			game.tick();
		}
		player.setShiftKeyDown(false);
	}

	static boolean sent(ServerPlayer player, Predicate<CustomPacketPayload> payload) {
		return NetworkRegistry.sentTo(player).stream().anyMatch(payload);
	}
}
