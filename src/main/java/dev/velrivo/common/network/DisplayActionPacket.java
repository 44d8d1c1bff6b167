/*
 * A client-to-server packet asking for one display action at a block position, with a string
 * payload whose meaning depends on the action. The codec writes the position, the action and the
 * payload in that order. On the server, handle queues the work onto the main thread.
 * handleOnServer then checks range, that a media display is there and the rate limit, and passes
 * the action to DisplayController through ServerPacketGuard.execute, which turns failures into
 * chat messages.
 */
package dev.velrivo.common.network;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DisplayActionPacket(BlockPos position, DisplayAction action, String payload)
    implements CustomPacketPayload {
    public static final Type<DisplayActionPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("velrivo", "display_action")
    );

    public static final StreamCodec<FriendlyByteBuf, DisplayActionPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> encode(packet, buffer),
        DisplayActionPacket::decode
    );

    // Upper bound on the payload string length, on both write and read.
    private static final int MAXIMUM_PAYLOAD_LENGTH = 64 * 64;

    public DisplayActionPacket {
        // A null payload becomes the empty string, so encode never writes null and actions with no
        // argument may pass null.
        payload = payload == null ? "" : payload;
    }

    public static void encode(final DisplayActionPacket packet, final FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.position);
        buffer.writeEnum(packet.action);
        // 64 * 64 = 4096 characters; writeUtf throws on a longer string, so an oversized payload
        // fails when sent.
        buffer.writeUtf(packet.payload, MAXIMUM_PAYLOAD_LENGTH);
    }

    public static DisplayActionPacket decode(final FriendlyByteBuf buffer) {
        // Reads the fields in the order encode wrote them; readUtf fails on a string longer than
        // 4096 characters.
        return new DisplayActionPacket(
            buffer.readBlockPos(),
            buffer.readEnum(DisplayAction.class),
            buffer.readUtf(MAXIMUM_PAYLOAD_LENGTH)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DisplayActionPacket packet, final IPayloadContext context) {
        // The work is queued onto the main thread before it touches the level. The cast to
        // ServerPlayer relies on the type being registered as play-to-server only.
        context.enqueueWork(() -> handleOnServer(packet, (ServerPlayer) context.player()));
    }

    private static void handleOnServer(final DisplayActionPacket packet, final ServerPlayer sender) {
        // Range and block-type checks run before the rate limiter, so requests that fail them
        // never reach it.
        if (!ServerPacketGuard.inRange(sender, packet.position)) {
            return;
        }
        if (!(sender.level().getBlockEntity(packet.position) instanceof MediaDisplayBlockEntity display)) {
            return;
        }
        if (!ServerPacketGuard.permit(sender, packet.position, packet.action)) {
            return;
        }
        ServerPacketGuard.execute(
            () -> DisplayController.apply(sender, display, packet.action, packet.payload),
            sender::sendSystemMessage
        );
    }
}
