package net.minecraft.network;

/** Stand-in for the game's network Connection: in one JVM there is no wire, so it holds nothing. */
public class Connection
{
}
