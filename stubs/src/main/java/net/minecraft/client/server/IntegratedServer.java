/** Stand-in for the game's IntegratedServer: the single-player server running beside the client. */
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer
{
}
