package dev.velrivo.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.velrivo.common.display.DisplaySettingsDraft;
import dev.velrivo.common.display.MediaDisplayData;
import dev.velrivo.common.display.RedstoneBehavior;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class DisplayPacketCodecTest {
	private static final BlockPos POSITION = new BlockPos(-1234, -60, 29_999_000);

	@Test
	void actionPacketRoundTripsWithItsPayloadBound() {
		ByteBuf raw = Unpooled.buffer();
		FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
		DisplayActionPacket packet = new DisplayActionPacket(POSITION, DisplayAction.SET_AUTOPLAY, "é".repeat(4096));
		DisplayActionPacket.STREAM_CODEC.encode(buffer, packet);
		DisplayActionPacket.STREAM_CODEC.encode(buffer, new DisplayActionPacket(POSITION, DisplayAction.PLAY, null));
		assertEquals(packet, DisplayActionPacket.STREAM_CODEC.decode(buffer));
		assertEquals(new DisplayActionPacket(POSITION, DisplayAction.PLAY, ""), DisplayActionPacket.STREAM_CODEC.decode(buffer));
		assertEquals(0, raw.readableBytes());

		DisplayActionPacket tooLong = new DisplayActionPacket(POSITION, DisplayAction.SET_URL, "a".repeat(4097));
		assertThrows(RuntimeException.class, () -> DisplayActionPacket.STREAM_CODEC.encode(buffer, tooLong));
		FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
		forged.writeBlockPos(POSITION);
		forged.writeEnum(DisplayAction.SET_URL);
		forged.writeUtf("a".repeat(4097), 32767);
		assertThrows(RuntimeException.class, () -> DisplayActionPacket.STREAM_CODEC.decode(forged));
	}

	@Test
	void configurationPacketCarriesTheWholeDraft() {
		MediaDisplayData data = new MediaDisplayData();
		data.setRedstoneBehavior(RedstoneBehavior.POWER_TO_TOGGLE);
		data.setCrop(0.1F, 0.3F, 0.0F, 0.2F);
		DisplaySettingsDraft draft = DisplaySettingsDraft.from(data);
		draft.setOffsetForward(-3.25D);
		draft.setMuted(true);
		ByteBuf raw = Unpooled.buffer();
		FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
		DisplayConfigurationPacket.STREAM_CODEC.encode(buffer, new DisplayConfigurationPacket(POSITION, draft));
		DisplayConfigurationPacket decoded = DisplayConfigurationPacket.STREAM_CODEC.decode(buffer);
		assertEquals(POSITION, decoded.position());
		assertEquals(draft.save(), decoded.draft().save());
		assertEquals(0, raw.readableBytes());

		buffer.writeBlockPos(POSITION);
		buffer.writeNbt((CompoundTag) null);
		assertThrows(IllegalArgumentException.class, () -> DisplayConfigurationPacket.STREAM_CODEC.decode(buffer));
	}
}
