/*
 * Drives the Wind Ghust enchantment end to end in a booted game. A helper puts an enchanted iron
 * shovel in slot 0 and zeroes the player's yaw and pitch, so the gust points along +z. A
 * WindGustPayload is then sent as a client would send it, and the level is ticked so the server
 * acts on it. The first test checks what one gust does to things in its path: zombie, fireball,
 * sand and grass. The second checks reach, the 40-tick cooldown, the launch when looking down and
 * the cases where no gust fires. Wind-charge throw sounds recorded by the level serve as the count
 * of gusts that fired.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.VegetationRumblePayload;
import com.belvotor.belvotor.network.WindGustPayload;
import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class WindGhustTest {
	@Test
	void gustPushesMobsSlidesSandRumblesGrassAndRedirectsFireballs() {
		HostExample.Game game = HostExample.boot();
		holdGustShovel(game, 1);
		Zombie zombie = new Zombie(game.level());
		zombie.setPos(0.5, 1.0, 6.5);
		game.level().addFreshEntity(zombie);
		LargeFireball fireball = new LargeFireball(EntityType.FIREBALL, game.level());
		fireball.setPos(0.5, 2.0, 4.5);
		// The fireball starts moving back toward the player at -1 on z, so the later check that z
		// is above 2 means the gust reversed it and sped it up, not just slowed it.
		fireball.setDeltaMovement(new Vec3(0.0, 0.0, -1.0));
		game.level().addFreshEntity(fireball);
		LandingJobsTest.place(game, new BlockPos(0, 1, 5), Blocks.SAND.defaultBlockState());
		LandingJobsTest.place(game, new BlockPos(1, 1, 3), Blocks.SHORT_GRASS.defaultBlockState());

		PacketDistributor.sendToServer(new WindGustPayload(false));
		// Ten ticks give the server time to handle the payload and the pushed entities time to
		// move.
		for (int tick = 0; tick < 10; tick++) {
			game.tick();
		}

		assertTrue(zombie.getDeltaMovement().z > 1.0);
		assertTrue(fireball.getDeltaMovement().z > 2.0);
		// A redirected fireball is expected to count as the player's own.
		assertEquals(game.player(), fireball.getOwner());
		// The sand must leave its cell and exactly one slide payload must go out for it, while the
		// grass only needs at least one rumble payload.
		assertFalse(game.level().getBlockState(new BlockPos(0, 1, 5)).is(Blocks.SAND));
		assertEquals(1, LandingJobsTest.sent(game, LooseBlockSlidePayload.class).size());
		assertFalse(LandingJobsTest.sent(game, VegetationRumblePayload.class).isEmpty());
	}

	@Test
	void gustReachCooldownEnchantmentAndGroundRules() {
		// A level-1 gust reaches 37 blocks: a mob at 30 is pushed, one at 45 is not.
		HostExample.Game game = HostExample.boot();
		holdGustShovel(game, 1);
		Zombie near = zombieAt(game, 30.5);
		Zombie far = zombieAt(game, 45.5);
		gust(game, 30);
		assertTrue(near.getDeltaMovement().z > 1.0);
		assertEquals(Vec3.ZERO, far.getDeltaMovement());
		assertEquals(1, throwSounds(game));

		// Within 40 ticks of a gust another is refused; after them it fires.
		gust(game, 10);
		// This request came 30 ticks after the first gust, so the cooldown refuses it and the
		// sound count stays at 1.
		assertEquals(1, throwSounds(game));
		// Sent after 30 + 10 = 40 ticks, so this one passes the cooldown and a second throw sound
		// is played.
		gust(game, 0);
		assertEquals(2, throwSounds(game));

		// Looking down, the gust throws its player up.
		HostExample.Game down = HostExample.boot();
		holdGustShovel(down, 1);
		// Pitch 90 looks straight down.
		down.player().setXRot(90.0F);
		gust(down, 0);
		assertTrue(down.player().getDeltaMovement().y > 1.0);

		// No Wind Ghust enchantment, or high in the air: no gust.
		HostExample.Game plain = HostExample.boot();
		// A plain iron shovel with no enchantment is the no-enchantment case.
		plain.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		gust(plain, 1);
		assertEquals(0, throwSounds(plain));
		HostExample.Game airborne = HostExample.boot();
		holdGustShovel(airborne, 1);
		// Ten blocks up with the ground flag cleared is what counts as high in the air here.
		airborne.player().setPos(0.5, 10.0, 0.5);
		airborne.player().setOnGround(false);
		gust(airborne, 1);
		assertEquals(0, throwSounds(airborne));
	}

	/**
	 * Every zombie stands at x 0.5 and y 1, on the +z line the gust follows, so z alone sets how
	 * far it is from the player.
	 */
	private static Zombie zombieAt(HostExample.Game game, double z) {
		Zombie zombie = new Zombie(game.level());
		zombie.setPos(0.5, 1.0, z);
		game.level().addFreshEntity(zombie);
		return zombie;
	}

	/**
	 * The tick count is the wait after this gust before the caller's next step, and that wait is
	 * what the cooldown checks measure.
	 */
	private static void gust(HostExample.Game game, int ticks) {
		PacketDistributor.sendToServer(new WindGustPayload(false));
		for (int tick = 0; tick < ticks; tick++) {
			game.tick();
		}
	}

	/**
	 * Counts every wind-charge throw sound the level has recorded since boot, one per gust that
	 * fired.
	 */
	private static long throwSounds(HostExample.Game game) {
		return game.level().sounds.stream().filter(sound -> sound.sound() == SoundEvents.WIND_CHARGE_THROW).count();
	}

	/**
	 * Package-visible so other tests can reuse it. The enchantment is looked up in the player's
	 * registry and throws if WIND_GHUST is missing. Yaw and pitch are reset so each test starts
	 * with the gust along +z.
	 */
	static void holdGustShovel(HostExample.Game game, int level) {
		ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
		shovel.enchant(game.player().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
				.get(BelvotorEnchantments.WIND_GHUST).orElseThrow(), level);
		game.player().getInventory().setItem(0, shovel);
		game.player().setXRot(0.0F);
		game.player().setYRot(0.0F);
	}
}
