/*
 * Runs MediaBootstrapManager end to end for a fixed Linux amd64 platform. Each test publishes
 * release records, checksums and small shell-script tools into a directory tree, serves it on
 * loopback with StaticHttpsServer, and lets LoopbackClient redirect every https request the
 * providers make to that server. Every manager built by manager() shares one runtime directory, so
 * what one manager writes there, its installed copies and manifest.json, is what the next one
 * starts from. The tests cover first install, reuse and repair, YT_DLP updates and cleanup,
 * network failure and retry, checksum refusal, and the environment-variable fallback.
 */
package dev.velrivo.client.media.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.api.MediaErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import web.StaticHttpsServer;

/**
 * Runs the bootstrap with its real providers, probe, extractor and manifest against a small copy of
 * the release site (fake tools that print a version) served on loopback by the stand-in server.
 */
class MediaBootstrapManagerTest
{
	/**
	 * A fixed platform makes asset names independent of the host running the tests. The tools are
	 * sh scripts, so running them still needs a POSIX system.
	 */
	private static final NativePlatform LINUX = NativePlatform.detect("Linux", "amd64");

	@TempDir
	Path temp;
	private Path site;
	private Path runtime;
	private StaticHttpsServer server;
	/**
	 * One client serves the whole test instance, and tests repoint base while a manager's work may
	 * read it, hence the volatile field.
	 */
	private final LoopbackClient http = new LoopbackClient();

	@BeforeEach
	void startSite() throws Exception
	{
		site = temp.resolve("site/127.0.0.1");
		runtime = temp.resolve("runtime");
		publish("2025.01.01", false);
		server = new StaticHttpsServer(temp.resolve("site"), new InetSocketAddress("127.0.0.1", 0), null, null);
		http.base = "http://127.0.0.1:" + server.port() + "/";
	}

	@AfterEach
	void stopSite()
	{
		server.stop();
	}

	@Test
	void firstStartInstallsVerifiedToolsAndListsThemInTheManifest() throws Exception
	{
		// The listener keeps the largest downloadedBytes seen in any snapshot, so a positive value
		// afterwards shows that downloads reported progress to listeners.
		AtomicLong shownBytes = new AtomicLong();
		try (var manager = manager(Duration.ofHours(24)))
		{
			manager.addListener(snapshot -> snapshot.tools().values()
				.forEach(status -> shownBytes.accumulateAndGet(status.downloadedBytes(), Math::max)));
			var ready = manager.ensureReady().get(20, TimeUnit.SECONDS);
			assertEquals(BootstrapState.READY, ready.state());
			assertEquals("2.4.0", ready.tool(ToolId.DENO).version());
			assertEquals("6.1.1-test", ready.tool(ToolId.FFMPEG).version());
			// Every tool must be installed below runtime/<its manifestKey> and be executable. The
			// YT_DLP copy sits in a directory whose name starts with its version and a dash.
			for (var id : ToolId.values())
			{
				Path executable = manager.require(id);
				assertTrue(executable.startsWith(runtime.resolve(id.manifestKey())), executable.toString());
				assertTrue(Files.isExecutable(executable));
			}
			assertTrue(manager.require(ToolId.YT_DLP).getParent().getFileName().toString().startsWith("2025.01.01-"));
		}
		String manifest = Files.readString(runtime.resolve("manifest.json"));
		assertTrue(manifest.contains("\"yt_dlp\"") && manifest.contains("\"deno\"") && manifest.contains("\"ffmpeg\""));
		assertTrue(shownBytes.get() > 0);
	}

	@Test
	void secondStartReusesInstalledCopiesAndReinstallsAnAlteredOne() throws Exception
	{
		// The server is stopped after installing, so the second manager can reach READY only from
		// what is already on disk.
		install();
		server.stop();
		Path ffmpeg;
		try (var manager = manager(Duration.ofHours(24)))
		{
			assertEquals(BootstrapState.READY, manager.ensureReady().get(20, TimeUnit.SECONDS).state());
			ffmpeg = manager.require(ToolId.FFMPEG);
		}
		String original = Files.readString(ffmpeg);
		// Changing 6.1.1 to 6.1.2 alters both the file's hash and its reported version while
		// keeping it executable. With the site back, the next manager must restore the original
		// bytes.
		Files.writeString(ffmpeg, original.replace("6.1.1", "6.1.2"));
		startAgain();
		try (var manager = manager(Duration.ofHours(24)))
		{
			assertEquals(BootstrapState.READY, manager.ensureReady().get(20, TimeUnit.SECONDS).state());
			assertEquals(original, Files.readString(manager.require(ToolId.FFMPEG)));
		}
	}

	@Test
	void updateCheckInstallsANewerYtDlpAndTheNextStartCleansTheOldVersion() throws Exception
	{
		// install returns the executable, so getParent is the versioned directory of the first
		// release. Publishing 2025.02.01 then overwrites the latest-release record.
		Path old = install().getParent();
		publish("2025.02.01", false);
		// Duration.ZERO makes the update check due at once. The loop polls the snapshot every 50
		// ms for up to 20 s because the new version appears only after ensureReady has completed.
		try (var manager = manager(Duration.ZERO))
		{
			manager.ensureReady().get(20, TimeUnit.SECONDS);
			long deadline = System.currentTimeMillis() + 20_000;
			while (!manager.snapshot().tool(ToolId.YT_DLP).version().equals("2025.02.01"))
			{
				assertTrue(System.currentTimeMillis() < deadline, "update was not installed");
				Thread.sleep(50);
			}
			// The old directory is still present while the manager that installed the update stays
			// open.
			assertTrue(Files.exists(old));
		}
		try (var manager = manager(Duration.ofHours(24)))
		{
			// A new manager has already removed the old directory before ensureReady is called,
			// leaving one version directory under yt_dlp.
			assertFalse(Files.exists(old));
			assertEquals(1, runtime.resolve("yt_dlp").toFile().list().length);
		}
	}

	@Test
	void unreachableSiteFailsAndRetryWorksOnceItIsBack() throws Exception
	{
		String live = http.base;
		// freePort closes its socket again, so nothing is expected to listen on that port. The
		// failure reaches the caller as BOOTSTRAP_NETWORK_ERROR wrapped in the ExecutionException.
		http.base = "http://127.0.0.1:" + freePort() + "/";
		try (var manager = manager(Duration.ofHours(24)))
		{
			var failure = assertThrows(ExecutionException.class, () -> manager.ensureReady().get(20, TimeUnit.SECONDS));
			assertEquals(MediaErrorCode.BOOTSTRAP_NETWORK_ERROR, assertInstanceOf(BootstrapException.class,
				failure.getCause()).code());
			assertEquals(BootstrapState.FAILED, manager.snapshot().state());
			assertFalse(manager.snapshot().detail().isBlank());
			// Restoring base lets retry on the same failed manager reach READY.
			http.base = live;
			assertEquals(BootstrapState.READY, manager.retry().get(20, TimeUnit.SECONDS).state());
		}
	}

	@Test
	void wrongPublishedChecksumIsRefused() throws Exception
	{
		// Republishes the first release with a checksum that does not match the executable, in
		// both the sums file and the asset digest, while the sums file's own digest stays correct.
		publish("2025.01.01", true);
		try (var manager = manager(Duration.ofHours(24)))
		{
			var failure = assertThrows(ExecutionException.class, () -> manager.ensureReady().get(20, TimeUnit.SECONDS));
			assertEquals(MediaErrorCode.TOOL_INTEGRITY_FAILED, assertInstanceOf(BootstrapException.class,
				failure.getCause()).code());
			assertEquals(ToolState.FAILED, manager.snapshot().tool(ToolId.YT_DLP).state());
		}
		// After the refusal, the yt_dlp directory must exist but hold no copy; list() would return
		// null if it were missing.
		assertEquals(0, runtime.resolve("yt_dlp").toFile().list().length);
	}

	@Test
	void developerFallbackToolsStayUsableAfterTheUpdateCheck() throws Exception
	{
		// The fallback reads the tools' environment variables, so it runs in a JVM of its own.
		Path tools = Files.createDirectories(temp.resolve("external"));
		// The child runs FallbackRun with the test classpath and the runtime directory as its only
		// argument. Each tool's environment variable points at a script in external that prints a
		// valid version.
		var command = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), FallbackRun.class.getName(), runtime.toString());
		for (var id : ToolId.values())
		{
			command.environment().put(id.environmentVariable(), script(tools.resolve(id.executableName()), version(id, "2025.01.01")).toString());
		}
		// Standard error is merged into the output and read to the end before waitFor, so a full
		// pipe cannot stall the child; the output also serves as the failure message.
		var process = command.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		// The expected line shows that YT_DLP still resolves to the external script after a forced
		// update against an unreachable site.
		assertTrue(output.contains("yt-dlp at " + tools.resolve("yt-dlp")), output);
	}

	/** Child JVM of the fallback test: the release site is unreachable. */
	static final class FallbackRun
	{
		/**
		 * Unlike manager(), passes true for the constructor's flag. The child exits with 2 if the
		 * state is not READY, and an exception escaping main ends it with a non-zero code.
		 * System.exit(0) after close ends the JVM even if threads remain.
		 */
		public static void main(String[] arguments) throws Exception
		{
			var http = new LoopbackClient();
			http.base = "http://127.0.0.1:" + freePort() + "/";
			try (var manager = new MediaBootstrapManager(Path.of(arguments[0]), LINUX, http, new NativeToolProbe(),
				providers(), true, Duration.ofHours(24)))
			{
				if (manager.ensureReady().get(20, TimeUnit.SECONDS).state() != BootstrapState.READY) System.exit(2);
				manager.forceYtDlpUpdate().get(20, TimeUnit.SECONDS);
				System.out.println("yt-dlp at " + manager.require(ToolId.YT_DLP));
			}
			System.exit(0);
		}
	}

	/**
	 * Installs from the current site and returns the YT_DLP executable, closing the manager before
	 * returning.
	 */
	private Path install() throws Exception
	{
		try (var manager = manager(Duration.ofHours(24)))
		{
			assertEquals(BootstrapState.READY, manager.ensureReady().get(20, TimeUnit.SECONDS).state());
			return manager.require(ToolId.YT_DLP);
		}
	}

	private void startAgain() throws Exception
	{
		// A new server gets a new ephemeral port, so base must be updated to match it.
		server = new StaticHttpsServer(temp.resolve("site"), new InetSocketAddress("127.0.0.1", 0), null, null);
		http.base = "http://127.0.0.1:" + server.port() + "/";
	}

	private MediaBootstrapManager manager(Duration updateInterval)
	{
		// One probe at a time: a tool written while another thread starts a process can be held open
		// by that child for a moment, and running it then fails with "Text file busy".
		var probe = new NativeToolProbe();
		ToolProbe oneAtATime = (id, executable) ->
		{
			synchronized (probe)
			{
				return probe.probe(id, executable);
			}
		};
		// Every manager shares runtime and passes false for the flag that FallbackRun sets. The
		// update interval comes from the caller: ZERO in the update test and 24 hours elsewhere.
		return new MediaBootstrapManager(runtime, LINUX, http, oneAtATime, providers(), false, updateInterval);
	}

	private static Map<ToolId, ToolReleaseProvider> providers()
	{
		return Map.of(ToolId.YT_DLP, new YtDlpReleaseProvider(), ToolId.DENO, new DenoReleaseProvider(),
			ToolId.FFMPEG, new FFmpegReleaseProvider());
	}

	private static String version(ToolId id, String ytDlp)
	{
		// YT_DLP prints its bare version, while the other two print full banner lines that
		// parseVersion reduces to 2.4.0 and 6.1.1-test.
		return switch (id)
		{
			case YT_DLP -> ytDlp;
			case DENO -> "deno 2.4.0 (stable, release, x86_64-unknown-linux-gnu)";
			case FFMPEG -> "ffmpeg version 6.1.1-test Copyright (c) the FFmpeg developers";
		};
	}

	private static Path script(Path file, String versionLine) throws IOException
	{
		// The version line is single-quoted inside the script, so it must not contain a quote.
		// setPosixFilePermissions throws UnsupportedOperationException on file systems without
		// POSIX attributes.
		Files.writeString(file, "#!/bin/sh\necho '" + versionLine + "'\n");
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
		return file;
	}

	/** Writes the three providers' files as the release servers publish them. */
	private void publish(String ytDlpVersion, boolean wrongChecksum) throws Exception
	{
		// YT_DLP gets the executable and a SHA2-256SUMS file of hash, two spaces and name. A
		// latest-release record lists both with sizes and sha256 digests. wrongChecksum swaps the
		// hash in both the sums line and the asset digest.
		String ytDlpAsset = YtDlpReleaseProvider.assetName(LINUX);
		Path ytDlp = script(file("github.com/yt-dlp/yt-dlp/releases/download/" + ytDlpVersion + "/" + ytDlpAsset),
			version(ToolId.YT_DLP, ytDlpVersion));
		String sha = wrongChecksum ? "0".repeat(64) : sha(ytDlp);
		Path sums = Files.writeString(file("github.com/yt-dlp/yt-dlp/releases/download/" + ytDlpVersion + "/SHA2-256SUMS"),
			sha + "  " + ytDlpAsset + "\n");
		release("api.github.com/repos/yt-dlp/yt-dlp/releases/latest", ytDlpVersion, asset(ytDlpAsset, ytDlp, sha),
			asset("SHA2-256SUMS", sums, sha(sums)));

		// DENO ships a zip holding the binary beside a README, plus a .sha256sum file; its release
		// tag carries a leading v.
		String denoAsset = DenoReleaseProvider.assetName(LINUX);
		Path deno = zip(file("github.com/denoland/deno/releases/download/v2.4.0/" + denoAsset), "deno",
			version(ToolId.DENO, ""));
		Path denoSum = Files.writeString(file("github.com/denoland/deno/releases/download/v2.4.0/" + denoAsset + ".sha256sum"),
			sha(deno) + "  " + denoAsset + "\n");
		release("api.github.com/repos/denoland/deno/releases/latest", "v2.4.0", asset(denoAsset, deno, sha(deno)),
			asset(denoAsset + ".sha256sum", denoSum, sha(denoSum)));

		// FFMPEG comes from a package-index record naming one wheel with its URL, size and sha256.
		// The binary is stored under imageio_ffmpeg/binaries inside the wheel zip.
		String wheelName = "imageio_ffmpeg-0.6.0-py3-none" + FFmpegReleaseProvider.wheelMarker(LINUX);
		Path wheel = zip(file("files.pythonhosted.org/packages/" + wheelName), "imageio_ffmpeg/binaries/ffmpeg-linux64-v6.1",
			version(ToolId.FFMPEG, ""));
		Files.writeString(file("pypi.org/pypi/imageio-ffmpeg/json"), "{\"info\": {\"version\": \"0.6.0\"}, \"urls\": [{\"filename\": \""
			+ wheelName + "\", \"url\": \"https://files.pythonhosted.org/packages/" + wheelName + "\", \"size\": "
			+ Files.size(wheel) + ", \"digests\": {\"sha256\": \"" + sha(wheel) + "\"}}]}");
	}

	private Path file(String relative) throws IOException
	{
		// Maps a host-and-path to its place in the site tree and creates the parent directories,
		// but not the file itself.
		Path file = site.resolve(relative);
		Files.createDirectories(file.getParent());
		return file;
	}

	private void release(String path, String tag, String... assets) throws IOException
	{
		// Writes a release record holding tag_name and the asset objects, which are already
		// rendered as JSON.
		Files.writeString(file(path), "{\"tag_name\": \"" + tag + "\", \"assets\": [" + String.join(", ", assets) + "]}");
	}

	private String asset(String name, Path file, String sha) throws IOException
	{
		// The URL is rebuilt from the file's place in the site, so LoopbackClient maps it back to
		// that same file. Backslashes become slashes for Windows paths.
		String url = "https://" + site.relativize(file).toString().replace('\\', '/');
		return "{\"name\": \"" + name + "\", \"browser_download_url\": \"" + url + "\", \"size\": " + Files.size(file)
			+ ", \"digest\": \"sha256:" + sha + "\"}";
	}

	private static Path zip(Path archive, String entry, String versionLine) throws IOException
	{
		try (var zip = new ZipOutputStream(Files.newOutputStream(archive)))
		{
			// README is left empty; putNextEntry closes it before the executable entry is written.
			zip.putNextEntry(new ZipEntry("README"));
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(("#!/bin/sh\necho '" + versionLine + "'\n").getBytes(StandardCharsets.UTF_8));
		}
		return archive;
	}

	private static String sha(Path file) throws Exception
	{
		// HexFormat.of() formats in lowercase, the same form that LoopbackClient.download reports.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
	}

	private static int freePort() throws IOException
	{
		// Binds an ephemeral loopback port and closes it at once, so the returned port normally
		// has no listener.
		try (var socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/** Maps each https://HOST/PATH the providers ask for to the loopback site, reporting size and SHA-256. */
	static final class LoopbackClient implements ToolHttpClient
	{
		private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		volatile String base;

		@Override
		public String getText(URI uri, int maximumBytes, Duration timeout) throws IOException, InterruptedException
		{
			try (InputStream body = open(uri, timeout).body())
			{
				// readNBytes stops at maximumBytes, so a longer body is cut off rather than
				// rejected.
				return new String(body.readNBytes(maximumBytes), StandardCharsets.UTF_8);
			}
		}

		@Override
		public DownloadResult download(URI uri, Path destination, long maximumBytes, Duration timeout,
			BiConsumer<Long, Long> progress) throws IOException, InterruptedException
		{
			var response = open(uri, timeout);
			// -1 stands for a missing Content-Length. The body is read whole into memory, and
			// progress is reported once with the full size.
			long length = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
			try (InputStream body = response.body(); OutputStream output = Files.newOutputStream(destination))
			{
				byte[] bytes = body.readAllBytes();
				output.write(bytes);
				progress.accept((long) bytes.length, length);
				// The result carries the byte count and the lowercase hex SHA-256 of exactly the
				// bytes written.
				return new DownloadResult(bytes.length, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
			}
			catch (java.security.NoSuchAlgorithmException impossible)
			{
				// Every Java platform must provide SHA-256, so this branch is not expected to run.
				throw new IllegalStateException(impossible);
			}
		}

		private HttpResponse<InputStream> open(URI uri, Duration timeout) throws IOException, InterruptedException
		{
			var mapped = URI.create(base + uri.getHost() + uri.getRawPath());
			var response = client.send(HttpRequest.newBuilder(mapped).timeout(timeout).build(),
				HttpResponse.BodyHandlers.ofInputStream());
			// Any status other than 200 closes the body stream and becomes an IOException naming
			// the original URI.
			if (response.statusCode() != 200)
			{
				response.body().close();
				throw new IOException("HTTP " + response.statusCode() + " for " + uri);
			}
			return response;
		}
	}
}
