/*
 * Round-trips network payloads through their stream codecs on one RegistryFriendlyByteBuf. An
 * impact feedback payload must decode equal to what was encoded, and the canceled() form must come
 * back with persistanceUltCharge -1. A brace action byte of 7, outside the known ids, must decode
 * as CANCEL instead of failing.
 */
package com.belvotor.belvotor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {
	@Test
	void impactFeedbackSurvivesTheWire() {
		ImpactFeedbackPayload sent = new ImpactFeedbackPayload(true, false, 1.5F, true, 0.25D, 1.75D, -0.5D,
				false, true, false, 3, 1, 120);
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
		ImpactFeedbackPayload.STREAM_CODEC.encode(buffer, sent);
		assertEquals(sent, ImpactFeedbackPayload.STREAM_CODEC.decode(buffer));
		ImpactFeedbackPayload.STREAM_CODEC.encode(buffer, ImpactFeedbackPayload.canceled());
		assertEquals(-1, ImpactFeedbackPayload.STREAM_CODEC.decode(buffer).persistanceUltCharge());
	}

	@Test
	void braceActionClampsAnUnknownId() {
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
		buffer.writeByte(7);
		assertEquals(BraceActionPayload.Action.CANCEL, BraceActionPayload.STREAM_CODEC.decode(buffer).action());
	}
}
