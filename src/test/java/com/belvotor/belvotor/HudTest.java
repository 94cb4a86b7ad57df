package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class HudTest {
	@Test
	void hudShowsTheBracePartsWhileBracingThenThePouchAndTheUltMeter() {
		ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
		BelvotorRocketData.setLoadedRockets(shovel, 1);
		BelvotorUpgradeData.setChainBinding(shovel, true);
		HostExample.Game game = airborne(shovel, 41.0);
		game.tick();
		GuiGraphics idle = game.renderGui();
		assertTrue(crosshair(idle));
		assertEquals(0, meterFill(idle));
		assertFalse(any(idle, fill(f -> f.x0() >= idle.guiWidth() - 22)));

		Minecraft.getInstance().options.keyUse.click();
		for (int tick = 0; tick < 3; tick++) {
			game.tick();
		}
		GuiGraphics braced = game.renderGui();
		assertFalse(crosshair(braced));
		assertTrue(meterFill(braced) > 0);
		// The aim arc (white, or yellow as far as the fall has charged it), the two intact chains of a
		// chain-bound shovel, and the rocket icon at the right edge.
		assertTrue(any(braced, fill(f -> (f.argb() & 0xFFFFFF) == 0xF4F4F4 || (f.argb() & 0xFFFFFF) == 0xFFA83D)));
		int chainX = braced.guiWidth() / 2 + 18;
		assertTrue(any(braced, fill(f -> f.argb() == -1513240 && f.x0() == chainX + 1)));
		assertTrue(any(braced, fill(f -> f.argb() == -1513240 && f.x0() == chainX + 13)));
		assertTrue(any(braced, fill(f -> f.x0() >= braced.guiWidth() - 22)));
		// Crouching past 3 blocks of fall swaps the aim arc for the slam hammer.
		game.player().setShiftKeyDown(true);
		for (int tick = 0; tick < 6; tick++) {
			game.tick();
		}
		GuiGraphics crouched = game.renderGui();
		assertTrue(any(crouched, fill(f -> f.argb() == 0xFFF1F1F1)));
		assertFalse(any(crouched, fill(f -> (f.argb() & 0xFFFFFF) == 0xF4F4F4 || (f.argb() & 0xFFFFFF) == 0xFFA83D)));
		game.player().setShiftKeyDown(false);

		CommandSourceStack source = new CommandSourceStack(game.player(), game.level(), game.server(), 2);
		Minecraft.getInstance().options.keyUse.setDown(false);
		game.player().setPos(0.5, 1.0, 0.5);
		game.player().setOnGround(true);
		game.commands().performPrefixedCommand(source, "/spadeboundcoin give 3");
		game.level().getEntitiesOfClass(ItemEntity.class, game.player().getBoundingBox().inflate(2.0)).get(0).playerTouch(game.player());
		game.commands().performPrefixedCommand(source, "/spadeboundpersistance give");
		game.player().getInventory().selected = 1;
		game.commands().performPrefixedCommand(source, "/spadeboundult fill");
		for (int tick = 0; tick < 10; tick++) {
			game.tick();
		}
		GuiGraphics after = game.renderGui();
		assertTrue(crosshair(after));
		assertTrue(blitAlpha(after, "verdant_coin_pouch_state2_frame_grey") > 0.0F);
		assertTrue(blitAlpha(after, "persistance_ult_bottle") > 0.0F);
		assertTrue(texts(after).contains("ULT READY"));
	}

	@Test
	void theStartupTitleShowsOnceALaunchForEightyTicks() throws Exception {
		// A fresh launch: the mod's and the host's classes loaded anew.
		URL classes = HostExample.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader launch = new URLClassLoader(new URL[] {classes}, HudTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					try {
						return loaded != null ? loaded : findClass(name);
					} catch (ClassNotFoundException notOurs) {
						return super.loadClass(name, resolve);
					}
				}
			}
		}) {
			Object game = launch.loadClass("host.HostExample").getMethod("boot").invoke(null);
			List<Boolean> shown = new ArrayList<>();
			for (int tick = 0; tick < 83; tick++) {
				shown.add(titleAfterTick(game));
			}
			// Set on the first tick with a world, counted down from the next: drawn for 79 frames.
			assertEquals(79, shown.stream().filter(Boolean::booleanValue).count());
			assertTrue(shown.get(1) && shown.get(79) && !shown.get(80));
			// Joining another world in the same launch shows no title.
			Object again = launch.loadClass("host.HostExample").getMethod("boot").invoke(null);
			assertFalse(titleAfterTick(again) || titleAfterTick(again));
		}
	}

	private static boolean titleAfterTick(Object game) throws ReflectiveOperationException {
		game.getClass().getMethod("tick").invoke(game);
		Object graphics = game.getClass().getMethod("renderGui").invoke(game);
		return graphics.getClass().getField("drawn").get(graphics).toString().contains("belvotor_startup_title");
	}

	@Test
	void meterReadsTheFallOnItsCurveAndLingersAfterTheBraceEnds() {
		HostExample.Game game = airborne(new ItemStack(Items.IRON_SHOVEL), 91.0);
		game.tick();
		Minecraft.getInstance().options.keyUse.click();
		// Read on each frame of the fall, until the landing resets the fall distance.
		for (int tick = 0; tick < 60; tick++) {
			double before = game.clientPlayer().fallDistance;
			game.tick();
			double fall = game.clientPlayer().fallDistance;
			if (fall < before) {
				break;
			}
			GuiGraphics hud = game.renderGui();
			// 64 blocks fill the 182 px bar (32 read half); past it the overload strip grows, the
			// warning triangles show from 66; ALMOST from 58.5 to 69 around the PERFECT window.
			assertEquals(Math.min(182, (int) Math.floor(182 * fall / 64.0)), meterFill(hud), "fall " + fall);
			assertEquals(Math.max(0, (int) Math.floor(182 * (fall / 64.0 - 1.0))), overload(hud), "fall " + fall);
			assertEquals(fall >= 66.0, any(hud, fill(f -> (f.argb() & 0xFFFFFF) == 0xFFD21A)), "fall " + fall);
			assertEquals(BelvotorRules.isPerfectJump(fall), texts(hud).contains("PERFECT"), "fall " + fall);
			assertEquals(fall >= 58.5 && fall <= 69.0 && !BelvotorRules.isPerfectJump(fall), texts(hud).contains("ALMOST"), "fall " + fall);
		}

		// Released mid-fall, the meter keeps its last reading at full opacity for 20 ticks, then fades
		// over 10: half at 25.
		HostExample.Game released = airborne(new ItemStack(Items.IRON_SHOVEL), 141.0);
		released.tick();
		Minecraft.getInstance().options.keyUse.click();
		List<GuiGraphics> frames = new ArrayList<>();
		for (int tick = 0; tick < 60; tick++) {
			if (tick == 30) {
				Minecraft.getInstance().options.keyUse.setDown(false);
			}
			released.tick();
			frames.add(released.renderGui());
		}
		int lastBraced = 0;
		while (!crosshair(frames.get(lastBraced + 1))) {
			lastBraced++;
		}
		int lastFill = meterFill(frames.get(lastBraced));
		assertEquals(List.of(lastFill, 208, lastFill, 104, 0), List.of(meterFill(frames.get(lastBraced + 20)), meterBorderAlpha(frames.get(lastBraced + 20)),
				meterFill(frames.get(lastBraced + 25)), meterBorderAlpha(frames.get(lastBraced + 25)), meterFill(frames.get(lastBraced + 30))));
	}

	@Test
	void pouchAndUltMeterFadeOnTheirTimesAndTheCursedShovelWhispers() {
		HostExample.Game game = HostExample.boot();
		CommandSourceStack source = new CommandSourceStack(game.player(), game.level(), game.server(), 2);
		game.commands().performPrefixedCommand(source, "/spadeboundcoin give 2");
		game.level().getEntitiesOfClass(ItemEntity.class, game.player().getBoundingBox().inflate(2.0)).get(0).playerTouch(game.player());
		game.commands().performPrefixedCommand(source, "/spadeboundpersistance give");
		game.commands().performPrefixedCommand(source, "/spadeboundult add");
		// The pouch fades in over 16 ticks and holds until 140 after the last change, then fades over
		// 18. A partial ult charge fades in over 6 ticks, holds until 106, then fades over 18.
		List<GuiGraphics> frames = new ArrayList<>();
		for (int tick = 0; tick < 160; tick++) {
			game.tick();
			frames.add(game.renderGui());
		}
		assertEquals(List.of(0.5F, 1.0F, 1.0F, 0.5F, 0.0F), List.of(blitAlpha(frames.get(8), "pouch_state2_frame"), blitAlpha(frames.get(16), "pouch_state2_frame"),
				blitAlpha(frames.get(140), "pouch_state2_frame"), blitAlpha(frames.get(149), "pouch_state2_frame"), blitAlpha(frames.get(158), "pouch_state2_frame")));
		assertEquals(List.of(0.5F, 1.0F, 1.0F, 0.5F, 0.0F), List.of(blitAlpha(frames.get(3), "ult_bottle"), blitAlpha(frames.get(6), "ult_bottle"),
				blitAlpha(frames.get(106), "ult_bottle"), blitAlpha(frames.get(115), "ult_bottle"), blitAlpha(frames.get(124), "ult_bottle")));
		assertFalse(frames.stream().anyMatch(frame -> texts(frame).contains("ULT READY")));

		// Holding the unawakened cursed shovel whispers a line of its story now and then.
		game.player().getInventory().setItem(2, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		game.player().getInventory().selected = 2;
		boolean whispered = false;
		for (int tick = 0; tick < 250 && !whispered; tick++) {
			game.tick();
			whispered = any(game.renderGui(), drawn -> drawn instanceof GuiGraphics.Text text && (text.argb() & 0xFFFFFF) == 0xE0A257);
		}
		assertTrue(whispered);
	}

	private static HostExample.Game airborne(ItemStack held, double y) {
		HostExample.Game game = HostExample.boot();
		game.player().getInventory().setItem(0, held);
		game.player().setXRot(85.0F);
		game.player().setPos(0.5, y, 0.5);
		game.player().setOnGround(false);
		return game;
	}

	private static boolean crosshair(GuiGraphics graphics) {
		return any(graphics, drawn -> drawn instanceof GuiGraphics.Blit blit && blit.texture().equals(HostExample.CROSSHAIR_TEXTURE));
	}

	/** The brace meter's filled width: its gradient is one 4-high column fill a pixel, 66 above the bottom. */
	private static int meterFill(GuiGraphics graphics) {
		int y = graphics.guiHeight() - 66;
		return (int) graphics.drawn.stream().filter(fill(f -> f.x1() - f.x0() == 1 && f.y0() == y && f.y1() == y + 4)).count();
	}

	/** The width of the overload strip right of the bar. */
	private static int overload(GuiGraphics graphics) {
		int y = graphics.guiHeight() - 66;
		int end = graphics.guiWidth() / 2 + 91;
		return graphics.drawn.stream().filter(fill(f -> f.x0() == end && f.y0() == y && f.y1() == y + 4))
				.mapToInt(drawn -> ((GuiGraphics.Fill) drawn).x1() - end).max().orElse(0);
	}

	private static int meterBorderAlpha(GuiGraphics graphics) {
		return graphics.drawn.stream().filter(fill(f -> f.x0() == graphics.guiWidth() / 2 - 93 && f.y0() == graphics.guiHeight() - 67))
				.mapToInt(drawn -> ((GuiGraphics.Fill) drawn).argb() >>> 24).findFirst().orElse(0);
	}

	private static Predicate<GuiGraphics.Drawn> fill(Predicate<GuiGraphics.Fill> test) {
		return drawn -> drawn instanceof GuiGraphics.Fill fill && test.test(fill);
	}

	private static boolean any(GuiGraphics graphics, Predicate<GuiGraphics.Drawn> test) {
		return graphics.drawn.stream().anyMatch(test);
	}

	/** The alpha the named texture was last blitted with; 0 if it was not. */
	private static float blitAlpha(GuiGraphics graphics, String texture) {
		float alpha = 0.0F;
		for (GuiGraphics.Drawn drawn : graphics.drawn) {
			if (drawn instanceof GuiGraphics.Blit blit && blit.texture().getPath().contains(texture)) {
				alpha = blit.color()[3];
			}
		}
		return alpha;
	}

	private static List<String> texts(GuiGraphics graphics) {
		return graphics.drawn.stream().filter(GuiGraphics.Text.class::isInstance).map(drawn -> ((GuiGraphics.Text) drawn).text()).toList();
	}
}
