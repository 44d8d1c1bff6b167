/*
 * Tests the client half in the same JVM. Each test starts a server world, joins the shared client
 * to it and registers server and client commands on one dispatcher. It then drives the media frame
 * screen through typed clicks, drags and keys. Screen state comes from typing screen and parsing
 * its widget lines, server state from the block entity, and asynchronous effects are polled by
 * eventually. The client and its saved config live for the whole class, so tests that switch to
 * the advanced screen switch back in a finally block.
 */
package host.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.client.gui.MediaDisplayScreen;
import dev.velrivo.common.audio.AttenuationCurve;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.display.MediaDisplayData;
import dev.velrivo.common.display.RedstoneBehavior;
import dev.velrivo.common.playlist.PlaylistLoopMode;

import host.InputDispatcher;
import host.LoadedMod;
import host.ServerInput;
import host.ServerWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each client job of the client-half issue, typed into the launcher (server and client half) in-process. */
class ClientJobsTest
{
	/**
	 * Matches a widget line: a type token, the quoted label, x, y, width, height and whether it is
	 * active.
	 */
	private static final Pattern WIDGET = Pattern.compile("\\[screen\\] {3}\\S+ \"(.*)\" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+) (active|inactive).*");
	private static final BlockPos FRAME = new BlockPos(0, 64, 2);
	private static final String VIDEO = "https://www.youtube.com/watch?v=abcdefghijk";

	/**
	 * One client for the whole class, from LoadedMod, so the screen mode saved by one test is seen
	 * by the next.
	 */
	private static ClientHalf client;
	private ServerWorld world;
	private InputDispatcher input;

	@BeforeAll
	static void loadMod() throws Exception
	{
		client = LoadedMod.client();
	}

	@AfterEach
	void quit()
	{
		// Stops the client before the world it joined. start calls this too, so one test may start
		// several worlds in turn.
		if (world != null)
		{
			client.stop();
			world.stop();
			world = null;
		}
	}

	private void start(Path worldDirectory, String serverConfig) throws Exception
	{
		quit();
		world = LoadedMod.startWorld(worldDirectory, serverConfig);
		client.join(world);
		input = new InputDispatcher(world::print);
		ServerInput.register(input, world);
		ClientInput.register(input, world, client);
	}

	private List<String> type(String... lines)
	{
		return LoadedMod.type(world, input, lines);
	}

	/** The open screen's widget whose text starts with the label: {x, y, w, h, active}. */
	private int[] widget(String label)
	{
		// Returns the first widget whose label starts with the text, so Volume also finds Volume:
		// 100 %; the active flag comes back as 1 or 0.
		for (String line : type("screen"))
		{
			Matcher matcher = WIDGET.matcher(line);
			if (matcher.matches() && matcher.group(1).startsWith(label))
			{
				return new int[] {Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)),
					Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)), matcher.group(6).equals("active") ? 1 : 0};
			}
		}
		// Types screen again so the failure shows the current widget list.
		throw new AssertionError("No widget " + label + " in " + type("screen"));
	}

	private List<String> click(String label)
	{
		int[] bounds = widget(label);
		// Clicks 4 pixels in from the widget's left edge at its vertical middle: a widget at x
		// 100, y 40, height 20 gets click 104 50.
		return type("click " + (bounds[0] + 4) + " " + (bounds[1] + bounds[3] / 2));
	}

	private MediaDisplayData server(BlockPos pos)
	{
		return ((MediaDisplayBlockEntity) world.level().getBlockEntity(pos)).data();
	}

	private static void eventually(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 50 ms for at most 60 tries, about 3 s, then asserts once more so the message
		// names the condition.
		for (int attempt = 0; attempt < 60 && !condition.getAsBoolean(); attempt++)
		{
			Thread.sleep(50L);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	private boolean frameShows(String text)
	{
		return type("screen").contains("[frame] " + text);
	}

	@Test
	void useOpensTheScreenForEditorsAndReadOnlyForOthers(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		// Dev places a frame at 0 64 2. Bob places one at 0 64 4 and claims it by setting its URL.
		// Dev then uses his own frame.
		type("place 0 63 2 up", "join Bob", "as Bob place 0 63 4 up", "as Bob /velrivo seturl 0 64 4 " + VIDEO, "use 0 64 2");
		assertTrue(client.call(() -> client.minecraft().screen instanceof MediaDisplayScreen));
		assertEquals(1, widget("Load")[4]);
		assertEquals(1, widget("Volume")[4]);
		// On Bob's frame the editing controls are inactive while the viewing ones stay usable.
		type("close", "use 0 64 4");
		for (String control : new String[] {"Load", "Volume", "[ ] Mute", "+", "[x] Keep ratio"})
		{
			assertEquals(0, widget(control)[4], control);
		}
		for (String control : new String[] {"Close", "Advanced", "Retry", "Details"})
		{
			assertEquals(1, widget(control)[4], control);
		}
		// Clicks and a drag on the read-only screen must not reach the server: mute and volume
		// keep their defaults.
		type("click 220 130", "drag 400 130 300 130", "wait 0.3");
		assertFalse(server(new BlockPos(0, 64, 4)).muted());
		assertEquals(1.0F, server(new BlockPos(0, 64, 4)).volume());

		// A second world in a subfolder uses OPERATOR_ONLY, so even the placer cannot edit until
		// op is on and the screen is reopened.
		start(worldDirectory.resolve("operators"), "[permissions]\neditPermission = \"OPERATOR_ONLY\"\n");
		type("place 0 63 2 up", "use 0 64 2");
		assertEquals(0, widget("Load")[4]);
		type("op on", "close", "use 0 64 2");
		assertEquals(1, widget("Load")[4]);
	}

	@Test
	void urlTransportVolumeAndMuteReachTheServerAndStay(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("place 0 63 2 up", "use 0 64 2");
		click("Media URL");
		type("type " + VIDEO, "key enter");
		// Setting a URL starts playback, so the screen then offers Pause.
		eventually("the URL is set", () -> server(FRAME).sourceUrl().equals(VIDEO));
		eventually("the frame plays and the screen offers Pause", () -> server(FRAME).playback().playing() && widget("Pause")[4] == 1);
		click("Pause");
		eventually("the frame pauses", () -> !server(FRAME).playback().playing() && widget("Play")[4] == 1);
		click("Play");
		eventually("the frame plays", () -> server(FRAME).playback().playing());
		click("Stop");
		eventually("the frame stops", () -> !server(FRAME).playback().playing());

		int[] volume = widget("Volume");
		// Drags the volume slider from 2 px short of its right end to a third of its width, then
		// waits a second for the value to reach the server.
		type("drag " + (volume[0] + volume[2] - 2) + " " + (volume[1] + 5) + " " + (volume[0] + volume[2] / 3) + " " + (volume[1] + 5), "wait 1");
		float sent = server(FRAME).volume();
		assertTrue(sent < 0.5F, "volume " + sent);
		// The label shows the server's value as a rounded percent, for example 0.33 as Volume: 33
		// %.
		assertTrue(widget("Volume: " + Math.round(sent * 100) + " %")[4] == 1);
		int[] plus = widget("+");
		int[] mute = widget("[ ] Mute");
		// Mute, then a size change within the same tick: the size's draft goes out before the mute comes back.
		client.run(() ->
		{
			for (int[] at : new int[][] {mute, plus})
			{
				client.minecraft().screen.mouseClicked(at[0] + 4, at[1] + 4, 0);
				client.minecraft().screen.mouseReleased(at[0] + 4, at[1] + 4, 0);
			}
		});
		// The width reaching 2.0 shows the size change arrived. A second later the frame is still
		// muted at the same volume, so the size draft did not undo the mute.
		eventually("the width grows", () -> server(FRAME).width() == 2.0F);
		type("wait 1");
		assertTrue(server(FRAME).muted());
		assertEquals(sent, server(FRAME).volume());

		click("Media URL");
		// Home then x puts an x before the URL, so it no longer starts with http. The frame shows
		// the error and the server keeps the old URL.
		type("key home", "type x", "key enter");
		assertTrue(frameShows("Enter an http or https URL"));
		assertEquals(VIDEO, server(FRAME).sourceUrl());
	}

	@Test
	void simpleModeSizesAndTheModeButtonSavesTheChoice(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("place 0 63 2 up", "use 0 64 2");
		click("+");
		// One + step gives width 2.0 and, with the ratio locked, height 1.125, which is 2.0 × 9 /
		// 16.
		eventually("width and height follow the ratio", () -> server(FRAME).width() == 2.0F && server(FRAME).height() == 1.125F);
		click("[x] Keep ratio");
		eventually("the ratio is unlocked", () -> !server(FRAME).ratioLocked());
		click("Height");
		// An x appended to the height makes it invalid, so the server keeps 1.125.
		type("key end", "type x", "key enter");
		assertTrue(frameShows("Invalid size"));
		assertEquals(1.125F, server(FRAME).height());
		// Fit to media stays inactive while no media is set.
		assertFalse(widget("Fit to media")[4] == 1);

		click("Advanced");
		assertEquals(1, widget("Playback")[4]);
		assertTrue(VelriVoClientConfig.ADVANCED_SCREEN.get());
		// The choice is written to the client config in the loaded mod's game folder, not this
		// test's folder.
		assertTrue(Files.readString(LoadedMod.gameDirectory().resolve("config/velrivo-client.toml")).contains("advancedScreen = true"));
		click("Simple");
		assertFalse(VelriVoClientConfig.ADVANCED_SCREEN.get());
	}

	@Test
	void advancedTabsSendTheirDraftAndTheServerAppliesIt(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("place 0 63 2 up", "use 0 64 2");
		click("Advanced");
		// The finally returns to the simple screen so the saved advanced mode does not carry over
		// to later tests.
		try
		{
			// Each tab's clicks move one setting off its default, and each change is awaited on
			// the server before the next tab.
			click("Frame model: On");
			click("Rotation");
			eventually("image tab applied", () -> !server(FRAME).modelVisible() && server(FRAME).rotation() == 90.0F);
			click("Audio");
			click("Falloff");
			eventually("audio tab applied", () -> server(FRAME).attenuationCurve() != AttenuationCurve.SMOOTHSTEP);
			click("Playback");
			click("Loop: Off");
			eventually("playback tab applied", () -> server(FRAME).playlistLoopMode() != PlaylistLoopMode.NONE);
			click("Advanced");
			click("Debug: Off");
			eventually("advanced tab applied", () -> server(FRAME).debug());
			// Waits a second before the next field. The sync group edit replaces its last
			// character with x, which leaves no valid UUID.
			type("wait 1");
			click("Sync group");
			type("key end", "key backspace", "type x", "key enter");
			assertTrue(frameShows("The group must be a UUID"));
		}
		finally
		{
			click("Simple");
		}
	}

	@Test
	void redstoneFollowsTheBehaviourChosenOnTheScreen(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("place 0 63 2 up", "/velrivo seturl 0 64 2 " + VIDEO, "use 0 64 2");
		// The first click switches to the advanced screen, the second opens its Advanced tab, as
		// in the previous test.
		click("Advanced");
		click("Advanced");
		try
		{
			click("Redstone: Ignore");
			eventually("power plays", () -> server(FRAME).redstoneBehavior() == RedstoneBehavior.POWER_TO_PLAY);
			type("power 0 64 2 on");
			assertTrue(server(FRAME).playback().playing());
			type("power 0 64 2 off");
			assertFalse(server(FRAME).playback().playing());
			type("wait 1");
			// The redstone button cycles its label; two clicks from Power plays reach
			// POWER_TO_TOGGLE.
			click("Redstone: Power plays");
			click("Redstone: Power pauses");
			eventually("power toggles", () -> server(FRAME).redstoneBehavior() == RedstoneBehavior.POWER_TO_TOGGLE);
			// Toggle flips on each power-on: on then off leaves it playing, and the next on pauses
			// it.
			type("power 0 64 2 on", "power 0 64 2 off");
			assertTrue(server(FRAME).playback().playing());
			type("power 0 64 2 on");
			assertFalse(server(FRAME).playback().playing());
		}
		finally
		{
			click("Simple");
		}
	}

	@Test
	void rendererShowsTheSurfaceMessages(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("place 0 63 2 up");
		// An empty frame shows its two hints, debug adds a stats line containing drift=, and 200
		// blocks away the frame shows Out of range.
		eventually("the empty frame", () -> frameShows("No media") && frameShows("Right-click the frame to set it up"));
		type("/velrivo seturl 0 64 2 " + VIDEO, "/velrivo debug 0 64 2");
		eventually("the stats line", () -> type("screen").stream().anyMatch(line -> line.startsWith("[frame] ") && line.contains(" drift=")));
		type("tp 0 64 200");
		eventually("out of range", () -> frameShows("Out of range"));
	}

	@Test
	void runtimeFollowsLoadUpdateAndUnloadAndClosesSessionsOnLogout(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		type("place 0 63 2 up", "place 0 63 4 up");
		// Both placed frames become tracked, but only the one given a URL gets a session.
		eventually("two tracked", () -> ClientMediaRuntime.trackedDisplayCount() == 2);
		type("/velrivo seturl 0 64 2 " + VIDEO);
		eventually("a session for the update", () -> ClientMediaRuntime.activeSessionCount() == 1);
		assertTrue(type("status").stream().anyMatch(line -> line.startsWith("[status] 0, 64, 2 ") && line.endsWith("url=" + VIDEO)));
		type("setblock 0 64 4 air");
		eventually("one tracked", () -> ClientMediaRuntime.trackedDisplayCount() == 1);
		// Stopping the client closes every session and drops all tracked displays.
		client.stop();
		assertEquals(0, ClientMediaRuntime.activeSessionCount());
		assertEquals(0, ClientMediaRuntime.trackedDisplayCount());
	}

	@Test
	void screenInputMistakesAreReported(@TempDir Path worldDirectory) throws Exception
	{
		start(worldDirectory, null);
		// With no screen open, a click is refused with a hint. Each later mistake gets one reply,
		// and escape closes the screen.
		assertEquals(List.of("[host] No screen is open (use X Y Z opens one)"), type("click 10 10"));
		type("place 0 63 2 up", "use 0 64 2");
		assertTrue(type("key sideways").get(0).startsWith("[host] Unknown key sideways"));
		assertEquals(List.of("[host] Not a whole number: a"), type("click a 1"));
		assertEquals(List.of("[host] Nothing on the screen takes a click at 1 1"), type("click 1 1"));
		type("key escape");
		assertEquals("[screen] no screen open", type("screen").get(0));
	}
}
