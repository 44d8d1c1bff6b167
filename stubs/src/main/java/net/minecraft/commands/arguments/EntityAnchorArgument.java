package net.minecraft.commands.arguments;

/** Stand-in for the game's EntityAnchorArgument: which point of an entity looks at a target. */
public class EntityAnchorArgument
{
	/**
	 * Unlike the game's Anchor, these values carry no name and no function that picks the point.
	 */
	public enum Anchor
	{
		FEET,
		EYES
	}
}
