package net.minecraft.world;

/** Stand-in for the game's InteractionResult: how a use or placement ended. */
public enum InteractionResult
{
	SUCCESS,
	CONSUME,
	PASS,
	FAIL;

	/** SUCCESS on the client (which swings the arm), CONSUME on the server. */
	public static InteractionResult sidedSuccess(boolean clientSide)
	{
		return clientSide ? SUCCESS : CONSUME;
	}

	public boolean consumesAction()
	{
		return this == SUCCESS || this == CONSUME;
	}
}
