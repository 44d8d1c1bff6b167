package net.neoforged.api.distmarker;

/** Stand-in for the loader's Dist: the physical side a class or subscriber belongs to. */
public enum Dist
{
	CLIENT,
	DEDICATED_SERVER;

	public boolean isClient()
	{
		return this == CLIENT;
	}

	public boolean isDedicatedServer()
	{
		return this == DEDICATED_SERVER;
	}
}
