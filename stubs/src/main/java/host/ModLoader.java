package host;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader's part of the start (stand-in launcher): finds the mod's classes under MOD_PACKAGE,
 * constructs the @Mod class with (mod bus, container), routes @EventBusSubscriber methods by
 * event type, fills the registries in order, loads the non-server config files and posts
 * RegisterPayloadHandlersEvent. The server's part is in ServerWorld.
 */
public final class ModLoader
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
	static final String MOD_PACKAGE = "dev/velrivo/";

	/** The registries and the game bus are global, so the mod loads once a JVM; later loaders share it. */
	private static ModLoader loaded;

	private final Dist dist;
	private IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
	private ModContainer container;

	public ModLoader(Dist dist)
	{
		this.dist = dist;
	}

	public IEventBus modBus()
	{
		return modBus;
	}

	public IEventBus gameBus()
	{
		return NeoForge.EVENT_BUS;
	}

	public ModContainer container()
	{
		return container;
	}

	/** Steps 1 to 4 of the start; after it the registries hold the mod's entries. */
	public void load() throws IOException
	{
		synchronized (ModLoader.class)
		{
			if (loaded != null)
			{
				if (loaded.dist != dist)
				{
					throw new IllegalStateException("The mod is already loaded for " + loaded.dist);
				}
				modBus = loaded.modBus;
				container = loaded.container;
				return;
			}
			loadOnce();
			loaded = this;
		}
	}

	private void loadOnce() throws IOException
	{
		// The game's own blocks are in their registry before any mod, as the game's bootstrap does.
		Objects.requireNonNull(Blocks.AIR);
		List<Class<?>> classes = modClasses();
		Class<?> modClass = classes.stream().filter(type -> type.isAnnotationPresent(Mod.class)).findFirst()
			.orElseThrow(() -> new IllegalStateException("No @Mod class under " + MOD_PACKAGE));
		container = new ModContainer(modClass.getAnnotation(Mod.class).value(), modBus);
		construct(modClass);
		for (Class<?> type : classes)
		{
			EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
			// Only the dist list is checked here, and the annotation's modid is ignored, while
			// NeoForge's automatic subscriber also requires that modid to match the mod being
			// loaded.
			if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist))
			{
				subscribe(type);
			}
		}
		BuiltInRegistries.IN_ORDER.forEach(registry -> modBus.post(new RegisterEvent(registry)));
		LOGGER.info("Registered for {}: {}", container.getModId(), registered(container.getModId()));
		Path configDirectory = FMLPaths.CONFIGDIR.get();
		for (ModConfig config : container.getConfigs())
		{
			if (config.getType() != ModConfig.Type.SERVER)
			{
				ConfigFiles.load(config, configDirectory);
			}
		}
		modBus.post(new RegisterPayloadHandlersEvent());
	}

	/** Each registry's entries in the mod's namespace, and what each creative tab lists. */
	private static String registered(String namespace)
	{
		List<String> parts = new ArrayList<>();
		for (Registry<?> registry : BuiltInRegistries.IN_ORDER)
		{
			for (ResourceLocation id : registry.keySet())
			{
				if (id.getNamespace().equals(namespace))
				{
					String contents = registry.get(id) instanceof CreativeModeTab tab
						? " " + tab.getDisplayItems().stream().map(ItemStack::toString).toList()
						: "";
					parts.add(registry.key().location().getPath() + " " + id + contents);
				}
			}
		}
		return String.join(", ", parts);
	}

	/** The container's SERVER configs, loaded from the world's serverconfig folder. */
	public void loadServerConfigs(Path serverConfigDirectory) throws IOException
	{
		for (ModConfig config : container.getConfigs())
		{
			if (config.getType() == ModConfig.Type.SERVER)
			{
				ConfigFiles.load(config, serverConfigDirectory);
			}
		}
	}

	private void construct(Class<?> modClass)
	{
		try
		{
			for (Constructor<?> constructor : modClass.getConstructors())
			{
				List<Class<?>> parameters = Arrays.asList(constructor.getParameterTypes());
				if (parameters.stream().allMatch(type -> type == IEventBus.class || type == ModContainer.class || type == Dist.class))
				{
					Object[] arguments = parameters.stream()
						.map(type -> type == IEventBus.class ? modBus : type == ModContainer.class ? container : dist)
						.toArray();
					constructor.newInstance(arguments);
					return;
				}
			}
		}
		catch (InvocationTargetException failure)
		{
			throw new IllegalStateException("Constructing " + modClass.getName() + " failed", failure.getCause());
		}
		catch (ReflectiveOperationException failure)
		{
			throw new IllegalStateException("Cannot construct " + modClass.getName(), failure);
		}
		throw new IllegalStateException(modClass.getName() + " has no constructor the loader can call");
	}

	/** Each static @SubscribeEvent method goes to the mod bus for IModBusEvent events, else to the game bus. */
	@SuppressWarnings("unchecked")
	private void subscribe(Class<?> type)
	{
		for (Method method : type.getDeclaredMethods())
		{
			SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
			// A @SubscribeEvent method that is not static, or does not take exactly one Event, is
			// silently skipped here, while NeoForge's event bus throws IllegalArgumentException
			// when a class registered by type has such a method.
			if (annotation == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
				|| !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
			{
				continue;
			}
			method.setAccessible(true);
			Class<Event> eventType = (Class<Event>) method.getParameterTypes()[0];
			IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : gameBus();
			Consumer<Event> listener = event ->
			{
				try
				{
					method.invoke(null, event);
				}
				catch (InvocationTargetException failure)
				{
					throw failure.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(failure.getCause());
				}
				catch (IllegalAccessException failure)
				{
					throw new IllegalStateException(failure);
				}
			};
			bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, listener);
		}
	}

	/** Every class under MOD_PACKAGE on the class path (folders and jars), loaded without running it. */
	private static List<Class<?>> modClasses() throws IOException
	{
		List<String> names = new ArrayList<>();
		ClassLoader classLoader = ModLoader.class.getClassLoader();
		for (URL root : Collections.list(classLoader.getResources(MOD_PACKAGE)))
		{
			if (root.getProtocol().equals("file"))
			{
				Path folder = Path.of(URI.create(root.toString()));
				Path base = folder.getParent().getParent();
				try (Stream<Path> files = Files.walk(folder))
				{
					files.map(file -> base.relativize(file).toString().replace(java.io.File.separatorChar, '/')).forEach(names::add);
				}
			}
			else if (root.openConnection() instanceof JarURLConnection connection)
			{
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile())
				{
					jar.stream().map(JarEntry::getName).forEach(names::add);
				}
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names)
		{
			if (name.startsWith(MOD_PACKAGE) && name.endsWith(".class"))
			{
				try
				{
					classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, classLoader));
				}
				catch (ClassNotFoundException | LinkageError skipped)
				{
					// A class whose host side is not built (the client half) is left out.
				}
			}
		}
		return classes;
	}
}
