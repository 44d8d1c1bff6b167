/** Stand-in for the game's BakedModel: a block model; the stand-in renderer draws none. */
package net.minecraft.client.resources.model;

public interface BakedModel
{
}
