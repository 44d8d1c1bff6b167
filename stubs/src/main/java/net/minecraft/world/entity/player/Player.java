package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/** Stand-in for the game's Player: profile, inventory, abilities and the open menu. */
public abstract class Player extends LivingEntity
{
	private final GameProfile gameProfile;
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	public AbstractContainerMenu containerMenu;

	protected Player(Level level, GameProfile gameProfile)
	{
		super(level, 0.6F, 1.8F);
		this.gameProfile = gameProfile;
		setUUID(gameProfile.getId());
	}

	public GameProfile getGameProfile()
	{
		return gameProfile;
	}

	public String getScoreboardName()
	{
		return gameProfile.getName();
	}

	public Inventory getInventory()
	{
		return inventory;
	}

	public Abilities getAbilities()
	{
		return abilities;
	}

	@Override
	public float getEyeHeight()
	{
		return 1.62F;
	}

	public boolean isCreative()
	{
		return abilities.instabuild;
	}

	/**
	 * Always false here; the game compares the player's operator level.
	 */
	public boolean hasPermissions(int level)
	{
		return false;
	}

	public void closeContainer()
	{
		if (containerMenu != null)
		{
			containerMenu.removed(this);
		}
		// The game sets the player's own inventory menu here, so its containerMenu is never null.
		containerMenu = null;
	}
}
