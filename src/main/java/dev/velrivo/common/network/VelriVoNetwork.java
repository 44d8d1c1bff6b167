/*
 * Registers the two display packets as client-to-server payloads under protocol string "2" and
 * gives client code one send method for each. The registrar takes this string as the version for
 * the payloads registered through it, so a client and server that register different strings do
 * not match. Each handler only forwards to the packet class's own static handle method.
 */
package dev.velrivo.common.network;

import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class VelriVoNetwork {
    private static final String PROTOCOL = "2";

    private VelriVoNetwork() {
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        registrar.playToServer(
            DisplayActionPacket.TYPE,
            DisplayActionPacket.STREAM_CODEC,
            (packet, context) -> DisplayActionPacket.handle(packet, context)
        );
        registrar.playToServer(
            DisplayConfigurationPacket.TYPE,
            DisplayConfigurationPacket.STREAM_CODEC,
            (packet, context) -> DisplayConfigurationPacket.handle(packet, context)
        );
    }

    public static void sendDisplayAction(final DisplayActionPacket packet) {
        // The packet is routed to the server and arrives at the handler registered for its type
        // above.
        PacketDistributor.sendToServer(packet);
    }

    public static void sendDisplayConfiguration(final DisplayConfigurationPacket packet) {
        PacketDistributor.sendToServer(packet);
    }
}
