/*
 * Shared server-side checks and error handling for display packets. inRange and permit gate a
 * request by distance and by one static rate limiter, keyed by the player's UUID and a
 * dimension-plus-position string. execute runs the change and reports any failure to the player as
 * a translated message. onPlayerLoggedOut passes the leaving player's UUID to the limiter's
 * forget, since the limiter itself lives as long as the class.
 */
package dev.velrivo.common.network;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaException;
import dev.velrivo.common.control.DisplayRateLimiter;
import dev.velrivo.common.control.TranslatableMediaException;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ServerPacketGuard {
    private static final DisplayRateLimiter LIMITER = new DisplayRateLimiter();
    private static final double MAXIMUM_DISTANCE_SQUARED = 8.0 * 8.0;

    private ServerPacketGuard() {
    }

    public static boolean inRange(final ServerPlayer sender, final BlockPos position) {
        // A null sender is always rejected. Operators at permission level 2 or above skip the
        // distance check; everyone else must be within 8 blocks of the block centre, compared as a
        // squared distance of 64.
        return sender != null
            && (sender.hasPermissions(2)
                || sender.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5)
                    <= MAXIMUM_DISTANCE_SQUARED);
    }

    public static boolean permit(final ServerPlayer sender, final BlockPos position, final DisplayAction action) {
        // For example, "minecraft:overworld@" followed by the packed position. Including the
        // dimension keeps the same coordinates in different dimensions apart.
        String display = sender.level().dimension().location() + "@" + position.asLong();
        long now = System.currentTimeMillis();
        DisplayRateLimiter.Verdict verdict = action == null
            ? LIMITER.checkConfiguration(sender.getUUID(), display, now)
            : LIMITER.check(sender.getUUID(), display, action, now);
        // Only DROP_AND_WARN tells the player; any verdict other than ALLOW drops the request.
        if (verdict == DisplayRateLimiter.Verdict.DROP_AND_WARN) {
            sender.sendSystemMessage(Component.translatable("message.velrivo.rate_limited"));
        }
        return verdict == DisplayRateLimiter.Verdict.ALLOW;
    }

    public static void execute(final Operation operation, final Consumer<Component> reply) {
        try {
            operation.run();
        } catch (TranslatableMediaException failure) {
            reply.accept(failure.component());
        } catch (MediaException | IllegalArgumentException failure) {
            reply.accept(Component.translatable("message.velrivo.action_failed", failure.getMessage()));
        } catch (RuntimeException failure) {
            VelriVoMod.LOGGER.warn("VelriVo: display edit failed: {}", failure.toString());
            reply.accept(Component.translatable("message.velrivo.action_error"));
        }
    }

    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        LIMITER.forget(event.getEntity().getUUID());
    }

    /**
     * Like Runnable but allowed to throw MediaException, so controller calls can be passed in as
     * lambdas.
     */
    @FunctionalInterface
    public interface Operation {
        void run() throws MediaException;
    }
}
