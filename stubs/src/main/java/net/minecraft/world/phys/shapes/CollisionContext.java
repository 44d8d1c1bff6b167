package net.minecraft.world.phys.shapes;

/** Stand-in for the game's CollisionContext: who asks for a shape; nothing distinguishes askers here. */
public interface CollisionContext
{
	static CollisionContext empty()
	{
		return new CollisionContext()
		{
		};
	}
}
