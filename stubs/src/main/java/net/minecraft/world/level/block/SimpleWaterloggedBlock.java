package net.minecraft.world.level.block;

/** Stand-in for the game's SimpleWaterloggedBlock: marks a block that can hold a water source. */
public interface SimpleWaterloggedBlock
{
}
