package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

/**
 * Stand-in for the game's ServerPlayer: a player on the server. Chat lines are printed as
 * "[NAME] text" and handed to message listeners; opened menus go to menu listeners, which stand
 * where the game sends the opening packet.
 */
public class ServerPlayer extends Player
{
	private final MinecraftServer server;
	private final List<Consumer<Component>> messageListeners = new CopyOnWriteArrayList<>();
	private final List<MenuListener> menuListeners = new CopyOnWriteArrayList<>();
	private int permissionLevel;
	private GameType gameMode = GameType.SURVIVAL;
	private int containerCounter;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile)
	{
		super(level, gameProfile);
		this.server = server;
	}

	public MinecraftServer getServer()
	{
		return server;
	}

	public ServerLevel serverLevel()
	{
		return (ServerLevel) level();
	}

	@Override
	public boolean hasPermissions(int level)
	{
		// The game takes the level from the server's operator list; here it is a plain field, 0
		// until setPermissionLevel.
		return permissionLevel >= level;
	}

	public int getPermissionLevel()
	{
		return permissionLevel;
	}

	public void setPermissionLevel(int permissionLevel)
	{
		this.permissionLevel = permissionLevel;
	}

	public GameType gameMode()
	{
		return gameMode;
	}

	public void setGameMode(GameType gameMode)
	{
		this.gameMode = gameMode;
		// The game also sets invulnerable in creative and spectator, turns flying on in spectator
		// and updates mayBuild; here only instabuild, mayfly and flying-off change.
		getAbilities().instabuild = gameMode == GameType.CREATIVE;
		getAbilities().mayfly = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
		if (!getAbilities().mayfly)
		{
			getAbilities().flying = false;
		}
	}

	@Override
	public void sendSystemMessage(Component message)
	{
		System.out.println("[" + getGameProfile().getName() + "] " + message.getString());
		for (Consumer<Component> listener : messageListeners)
		{
			listener.accept(message);
		}
	}

	public void addMessageListener(Consumer<Component> listener)
	{
		messageListeners.add(listener);
	}

	/** Creates the menu here and hands it with its opening data writer to the menu listeners. */
	public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData)
	{
		if (containerMenu != null)
		{
			closeContainer();
		}
		containerCounter = containerCounter % 100 + 1;
		AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
		if (menu == null)
		{
			return OptionalInt.empty();
		}
		containerMenu = menu;
		for (MenuListener listener : menuListeners)
		{
			listener.menuOpened(this, menu, provider.getDisplayName(), extraData);
		}
		return OptionalInt.of(containerCounter);
	}

	public void addMenuListener(MenuListener listener)
	{
		menuListeners.add(listener);
	}

	@FunctionalInterface
	public interface MenuListener
	{
		void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData);
	}
}
