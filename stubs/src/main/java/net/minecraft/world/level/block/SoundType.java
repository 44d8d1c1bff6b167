package net.minecraft.world.level.block;

/** Stand-in for the game's SoundType: which sounds a block makes (none are played here). */
public final class SoundType
{
	public static final SoundType STONE = new SoundType("stone");
	public static final SoundType METAL = new SoundType("metal");

	/**
	 * Holds only a name; the game's SoundType carries volume, pitch and its sound events.
	 */
	private final String name;

	private SoundType(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
