/*
 * Drives the server side of the mod through the launcher's text input. Each test starts a
 * ServerWorld in its own temp folder, optionally writing a server config first. It types commands
 * as the player Dev or a joined player, then checks the printed replies and the block entity data
 * read straight from the level. The mod is loaded once for the class, and every world started is
 * kept in a list and stopped after each test. Tests that restart a world remove the stopped one
 * first.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each server job of the start issue, typed into the launcher's world as stubs/run would. */
class ServerJobsTest
{
	private static ModLoader loader;
	/**
	 * Every world this test started, so stopWorlds can stop them even when an assertion fails
	 * midway.
	 */
	private final List<ServerWorld> worlds = new ArrayList<>();
	private ServerWorld world;
	private InputDispatcher input;

	@BeforeAll
	static void loadMod() throws Exception
	{
		loader = LoadedMod.loader();
	}

	@AfterEach
	void stopWorlds()
	{
		worlds.forEach(ServerWorld::stop);
	}

	/**
	 * Each start gets a fresh dispatcher whose replies go to the world's printout, with the server
	 * commands bound to that world.
	 */
	private void start(Path worldDirectory, String serverConfig) throws Exception
	{
		world = LoadedMod.startWorld(worldDirectory, serverConfig);
		worlds.add(world);
		input = new InputDispatcher(world::print);
		ServerInput.register(input, world);
	}

	private List<String> type(String... lines)
	{
		return LoadedMod.type(world, input, lines);
	}

	/**
	 * Expects a media display block entity at the position; any other block entity throws
	 * ClassCastException, and no entity comes back as null.
	 */
	private MediaDisplayBlockEntity display(BlockPos pos)
	{
		return (MediaDisplayBlockEntity) world.level().getBlockEntity(pos);
	}

	@Test
	void startRegistersTheFrameAndWritesBothConfigFiles(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		ResourceLocation frame = ResourceLocation.fromNamespaceAndPath("velrivo", "media_frame");
		ResourceLocation display = ResourceLocation.fromNamespaceAndPath("velrivo", "media_display");
		assertNotNull(BuiltInRegistries.BLOCK.get(frame));
		assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(display));
		assertNotNull(BuiltInRegistries.MENU.get(display));
		// The mod's creative tab lists the frame item first.
		assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("velrivo", "velrivo"))
			.getDisplayItems().get(0).is(BuiltInRegistries.ITEM.get(frame)));
		// The mod loads once a JVM, so the client file is written again here, as a first start writes it.
		for (ModConfig config : loader.container().getConfigs())
		{
			if (config.getType() == ModConfig.Type.CLIENT)
			{
				ConfigFiles.load(config, worldDirectory.resolve("config"));
			}
		}
		// Default values written into the fresh files.
		assertTrue(Files.readString(worldDirectory.resolve("config/velrivo-client.toml")).contains("maxActiveSessions = 8"));
		assertTrue(Files.readString(worldDirectory.resolve("serverconfig/velrivo-server.toml")).contains("editPermission = \"OWNER_ONLY\""));
	}

	@Test
	void frameFacesTheClickedFaceAndBreaksWithItsSupport(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("setblock 0 70 0 stone");
		// Places a frame against each face of the stone block and checks the frame in that
		// neighbouring cell faces the same direction.
		for (Direction face : Direction.values())
		{
			type("place 0 70 0 " + face.getName());
			assertEquals(face, world.level().getBlockState(new BlockPos(0, 70, 0).relative(face)).getValue(MediaDisplayBlock.FACING));
		}
		// A frame placed from the south face of the stone at 0 71 1 goes into the water at 0 71 2
		// and is waterlogged.
		type("setblock 0 71 1 stone", "setblock 0 71 2 water", "place 0 71 1 south");
		BlockPos wet = new BlockPos(0, 71, 2);
		assertTrue(world.level().getBlockState(wet).getValue(MediaDisplayBlock.WATERLOGGED));
		// Removing the stone takes away the frame's support: the frame breaks, the water source
		// stays and one frame item drops. The second typed line checks the reply to a bad face
		// name.
		List<String> replies = type("setblock 0 71 1 air", "place 0 70 0 sideways");
		BlockState left = world.level().getBlockState(wet);
		assertTrue(left.is(Blocks.WATER) && left.getFluidState().isSource());
		// Items within 0.75 blocks around the broken frame's block.
		List<ItemEntity> drops = world.level().getEntitiesOfClass(ItemEntity.class, new AABB(wet).inflate(0.75));
		assertEquals(1, drops.size());
		assertTrue(drops.get(0).getItem().is(ModItems.MEDIA_FRAME.get()));
		assertTrue(replies.contains("[host] FACE is one of down up north south west east, not sideways"), replies::toString);
	}

	@Test
	void commandsReplyAndRefuseBadInput(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		// A frame placed up from 10 63 10 sits at 10 64 10, and the tp puts Dev on that spot so ~
		// ~ ~ names it.
		type("place 10 63 10 up", "tp 10 64 10");
		// Each line gets one reply, except audit: a non-operator cannot run it, and it yields the
		// parser's two error lines. Dev's URL change claims the frame, so Alex is refused
		// afterwards.
		List<String> replies = type(
			"/velrivo help",
			"/velrivo edit 10 64 10",
			"/velrivo seturl ~ ~ ~ https://youtu.be/abc123",
			"/velrivo seek 10 64 10 1:02:03",
			"/velrivo seek 10 64 10 1:3x",
			"/velrivo play 9000 64 10",
			"/velrivo play 11 64 10",
			"/velrivo audit 10 64 10",
			"join Alex",
			"as Alex /velrivo stop 10 64 10");
		assertEquals(List.of(
			"[Dev] VelriVo: /velrivo help | edit <pos> | play <pos> | pause <pos> | stop <pos> | seek <pos> <time> | seturl <pos> <url> | audit <pos> | debug <pos>",
			"[menu] Dev opened velrivo:media_display \"Media Frame\" pos=10, 64, 10 canEdit=true",
			"[Dev] Done: set URL",
			"[Dev] Done: seek",
			"[Dev] Invalid time; use seconds, mm:ss or hh:mm:ss",
			"[Dev] That position is not loaded or is outside the world",
			"[Dev] There is no media frame at 11, 64, 10",
			"[Dev] Incorrect argument for command",
			"[Dev] velrivo <--[HERE]",
			"[host] Alex joined the game",
			"[Alex] You may not edit this media frame"), replies);
		// 1:02:03 is 3 723 s, so the seek sets at least 3 723 000 ms; playback may have moved it
		// on since.
		assertTrue(display(new BlockPos(10, 64, 10)).data().playback().mediaPositionMs() >= 3_723_000L);
		// The first reply belongs to op on, so the audit line is the second.
		assertTrue(type("op on", "/velrivo audit 10 64 10").get(1).startsWith("[Dev] Media frame at 10, 64, 10: source https://youtu.be/abc123"));
	}

	@Test
	void firstEditorClaimsAndPermissionModesApply(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		// An operator's play leaves the frame unowned, so the first non-operator editor takes it.
		type("place 20 63 20 up", "place 22 63 20 up", "join Alex", "op on", "/velrivo play 20 64 20", "op off");
		assertFalse(display(new BlockPos(20, 64, 20)).hasOwner());
		assertEquals(List.of("[Alex] Done: pause", "[Dev] You may not edit this media frame"),
			type("as Alex /velrivo pause 20 64 20", "/velrivo pause 20 64 20"));
		// Removed before stopping so stopWorlds does not stop it a second time.
		worlds.remove(world);
		world.stop();
		// Restarts the same folder with the saved server file switched to OPERATOR_ONLY. The frame
		// at 22 64 20 was never claimed, so only the operator rule decides.
		start(worldDirectory, Files.readString(worldDirectory.resolve("serverconfig/velrivo-server.toml"))
			.replace("\"OWNER_ONLY\"", "\"OPERATOR_ONLY\""));
		assertEquals(List.of("[Alex] You may not edit this media frame", "[Dev] Done: pause"),
			type("join Alex", "as Alex /velrivo pause 22 64 20", "op on", "/velrivo pause 22 64 20").subList(1, 4).stream()
				.filter(line -> !line.startsWith("[host]")).toList());
	}

	@Test
	void urlRulesFollowTheServerConfig(@TempDir Path worldDirectory) throws Exception
	{
		// YouTube and Imgur are switched off and only youtube.com and example.com are allowlisted.
		start(worldDirectory, "[sources]\nallowYouTube = false\nallowImgur = false\nurlHostAllowlist = [\"youtube.com\", \"example.com\"]\n");
		type("place 30 63 30 up");
		// A subdomain of an allowlisted host passes. YouTube is refused by its switch even though
		// youtube.com is allowlisted, and the Imgur host fails the allowlist. velrivo: local
		// sources are refused outright.
		assertEquals(List.of(
			"[Dev] Done: set URL",
			"[Dev] Action failed: YouTube media is disabled by the server",
			"[Dev] Action failed: Host is not present in the server allowlist",
			"[Dev] Local velrivo: sources are not supported"), type(
			"/velrivo seturl 30 64 30 http://cdn.example.com/a.png",
			"/velrivo seturl 30 64 30 https://www.youtube.com/watch?v=abc123",
			"/velrivo seturl 30 64 30 https://i.imgur.com/a.png",
			"/velrivo seturl 30 64 30 velrivo:local/a.mp4"));
		// The accepted http URL is stored with https.
		assertEquals("https://cdn.example.com/a.png", display(new BlockPos(30, 64, 30)).data().sourceUrl());
	}

	@Test
	void redstoneReachesTheDisplayThroughTheBlock(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		BlockPos pos = new BlockPos(40, 64, 40);
		// With the frame's initial redstone behaviour, power on then off leaves it not playing.
		type("tp 40 64 41", "place 40 63 40 up", "power 40 64 40 on", "power 40 64 40 off");
		assertFalse(display(pos).data().playback().playing());
		type("action 40 64 40 set_redstone_behavior POWER_TO_PLAY", "power 40 64 40 on");
		assertTrue(display(pos).data().playback().playing());
		assertEquals("[host] Expected on or off, not maybe", type("power 40 64 40 maybe").get(0));
	}

	@Test
	void saveAndLoadBringTheDisplayBack(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		BlockPos pos = new BlockPos(50, 64, 50);
		// wait 0.3 lets the frame play for about 300 ms before the save, so after the reload
		// playback resumes at 250 ms or later.
		type("tp 50 64 51", "place 50 63 50 up", "/velrivo seturl 50 64 50 https://youtu.be/abc123",
			"action 50 64 50 set_dimensions 4,2.25", "/velrivo play 50 64 50", "wait 0.3");
		worlds.remove(world);
		world.stop();
		start(worldDirectory, null);
		MediaDisplayBlockEntity display = display(pos);
		assertEquals("https://youtu.be/abc123", display.data().sourceUrl());
		assertTrue(display.data().playback().playing());
		assertTrue(display.data().playback().mediaPositionMs() >= 250L);
		assertEquals(4.0F, display.data().width());
		// Index 1 skips Alex's join reply; Dev's ownership survives the restart.
		assertEquals(List.of("[Alex] You may not edit this media frame"), type("join Alex", "as Alex /velrivo stop 50 64 50").subList(1, 2));
	}

	@Test
	void limitsClampActions(@TempDir Path worldDirectory) throws Exception
	{
		// maxHeight is 999, yet the height is expected at 32, so a further cap applies beyond this
		// setting. Width 10 clamps to 2.0, and volume 2.0 clamps to 0.5 under the 50 percent
		// limit.
		start(worldDirectory, "[limits]\nmaxWidth = 2.0\nmaxVolumePercent = 50\nmaxHeight = 999.0\n");
		BlockPos pos = new BlockPos(60, 64, 60);
		type("tp 60 64 61", "place 60 63 60 up", "action 60 64 60 set_dimensions 10,40", "action 60 64 60 set_volume 2.0");
		assertEquals(2.0F, display(pos).data().width());
		assertEquals(32.0F, display(pos).data().height());
		assertEquals(0.5F, display(pos).data().volume());
	}
}
