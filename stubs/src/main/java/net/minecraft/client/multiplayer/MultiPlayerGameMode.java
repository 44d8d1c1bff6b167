/**
 * Stand-in for the game's MultiPlayerGameMode: the player's interactions. useItemOn goes to the
 * handler the host gives (which carries it to the server, as the game's packet would).
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode
{
	private final UseItemOn useItemOn;

	public MultiPlayerGameMode(UseItemOn useItemOn)
	{
		this.useItemOn = useItemOn;
	}

	public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit)
	{
		return useItemOn.useItemOn(player, hand, hit);
	}

	@FunctionalInterface
	public interface UseItemOn
	{
		InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit);
	}
}
