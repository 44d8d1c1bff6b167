/*
 * A client-to-server packet carrying a whole settings draft for the display at a position, sent as
 * the position followed by the draft saved as NBT. The server side follows the same path as
 * DisplayActionPacket. It queues onto the main thread, requires range and a media display there,
 * and passes the configuration rate limit. It then applies the draft through DisplayController
 * inside ServerPacketGuard.execute.
 */
package dev.velrivo.common.network;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;
import dev.velrivo.common.display.DisplaySettingsDraft;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DisplayConfigurationPacket(BlockPos position, DisplaySettingsDraft draft) implements CustomPacketPayload {
    public static final Type<DisplayConfigurationPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("velrivo", "display_configuration")
    );

    public static final StreamCodec<FriendlyByteBuf, DisplayConfigurationPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> encode(packet, buffer),
        DisplayConfigurationPacket::decode
    );

    public DisplayConfigurationPacket {
        // Both fields are required, so a packet cannot be built or decoded without them.
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(draft, "draft");
    }

    public static void encode(final DisplayConfigurationPacket packet, final FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.position);
        // The draft travels through save on one side and load on the other, so any field that save
        // leaves out is lost over the wire.
        buffer.writeNbt(packet.draft.save());
    }

    public static DisplayConfigurationPacket decode(final FriendlyByteBuf buffer) {
        BlockPos position = buffer.readBlockPos();
        CompoundTag tag = buffer.readNbt();
        // A null tag means no configuration was sent, and decoding throws rather than loading a
        // default draft.
        if (tag == null) {
            throw new IllegalArgumentException("Missing display configuration");
        }
        return new DisplayConfigurationPacket(position, DisplaySettingsDraft.load(tag));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DisplayConfigurationPacket packet, final IPayloadContext context) {
        // Same main-thread queueing and play-to-server cast as for display actions.
        context.enqueueWork(() -> handleOnServer(packet, (ServerPlayer) context.player()));
    }

    private static void handleOnServer(final DisplayConfigurationPacket packet, final ServerPlayer sender) {
        if (!ServerPacketGuard.inRange(sender, packet.position)) {
            return;
        }
        if (!(sender.level().getBlockEntity(packet.position) instanceof MediaDisplayBlockEntity display)) {
            return;
        }
        // A null action makes permit use the limiter's configuration check instead of the
        // per-action check.
        if (!ServerPacketGuard.permit(sender, packet.position, null)) {
            return;
        }
        ServerPacketGuard.execute(
            () -> DisplayController.applyConfiguration(sender, display, packet.draft),
            sender::sendSystemMessage
        );
    }
}
