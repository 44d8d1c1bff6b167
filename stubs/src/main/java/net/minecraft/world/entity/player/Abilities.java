package net.minecraft.world.entity.player;

/** Stand-in for the game's Abilities: what the game mode lets a player do. */
public class Abilities
{
	public boolean invulnerable;
	public boolean flying;
	public boolean mayfly;
	public boolean instabuild;
	public boolean mayBuild = true;
}
