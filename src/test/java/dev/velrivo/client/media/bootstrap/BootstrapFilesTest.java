/*
 * Exercises the bootstrap's file-level helpers in a JUnit temporary directory. SafeZipExtractor
 * picks one executable out of an archive within entry, size and path limits, and ToolManifestStore
 * persists and reloads per-tool entries whose paths stay inside its root. NativeToolProbe parses
 * and checks a tool's reported version, SafeFileOperations deletes a tree without leaving its
 * root, and FileIntegrity hashes content. Each test builds its inputs on disk first and asserts
 * that a refused operation leaves no destination file behind.
 */
package dev.velrivo.client.media.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapFilesTest
{
	@TempDir
	Path root;

	/**
	 * Takes alternating entry names and contents, so an odd count fails with
	 * ArrayIndexOutOfBoundsException. The archive is always written to the same path, and each
	 * call truncates the previous one.
	 */
	private Path zip(String... namesAndContents) throws IOException
	{
		var archive = root.resolve("archive.zip");
		try (var zip = new ZipOutputStream(Files.newOutputStream(archive)))
		{
			for (var index = 0; index < namesAndContents.length; index += 2)
			{
				zip.putNextEntry(new ZipEntry(namesAndContents[index]));
				zip.write(namesAndContents[index + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return archive;
	}

	@Test
	void zipExtractorTakesTheMatchingExecutable() throws IOException
	{
		var destination = root.resolve("out/ffmpeg");
		// The wanted name "ffmpeg" matches an entry named FFmpeg.exe two directories deep, so
		// matching ignores case, the directories and the .exe ending; the README entry is skipped.
		SafeZipExtractor.extractExecutable(zip("ffmpeg-7.0/README", "docs", "ffmpeg-7.0/bin/FFmpeg.exe", "binary"),
			destination, "ffmpeg");
		assertEquals("binary", Files.readString(destination));
		Files.delete(destination);
		// An archive with no matching entry throws and must not leave a partly written
		// destination.
		assertThrows(IOException.class, () -> SafeZipExtractor.extractExecutable(zip("a/deno", "x"), destination, "ffmpeg"));
		assertFalse(Files.exists(destination));
	}

	@Test
	void zipExtractorRefusesEntriesEscapingTheDestination() throws IOException
	{
		var destination = root.resolve("out/ffmpeg");
		// Parent-directory steps with either separator, a leading slash and a drive letter are
		// each refused. The entry name doubles as the assertion message, so a failure shows which
		// name got through.
		for (var name : new String[] {"../../ffmpeg", "..\\..\\ffmpeg", "/ffmpeg", "C:/ffmpeg"})
		{
			assertThrows(IOException.class, () -> SafeZipExtractor.extractExecutable(zip(name, "x"), destination, "ffmpeg"),
				name);
		}
		assertFalse(Files.exists(destination));
	}

	@Test
	void zipExtractorCapsEntriesAndExpandedBytes() throws IOException
	{
		var destination = root.resolve("out/ffmpeg");
		var many = root.resolve("many.zip");
		try (var zip = new ZipOutputStream(Files.newOutputStream(many)))
		{
			// The loop runs from 0 to 10,000 inclusive, giving 10,001 empty entries and no
			// executable, so the count alone must trigger the refusal checked by its message.
			for (var index = 0; index <= 10_000; index++)
			{
				zip.putNextEntry(new ZipEntry("f" + index));
				zip.closeEntry();
			}
		}
		assertEquals("Archive contains too many entries",
			assertThrows(IOException.class, () -> SafeZipExtractor.extractExecutable(many, destination, "ffmpeg")).getMessage());
		var large = root.resolve("large.zip");
		try (var zip = new ZipOutputStream(Files.newOutputStream(large)))
		{
			// All-zero data at the fastest level still compresses to a small file, while 255 MiB
			// of padding plus 2 MiB for the matching entry expand to 257 MiB. putNextEntry closes
			// the padding entry before the second one starts.
			zip.setLevel(Deflater.BEST_SPEED);
			zip.putNextEntry(new ZipEntry("padding"));
			writeZeros(zip, 255L << 20);
			zip.putNextEntry(new ZipEntry("ffmpeg"));
			writeZeros(zip, 2L << 20);
			zip.closeEntry();
		}
		// The exact message proves the size limit, not a missing match, stopped the extraction.
		assertEquals("Archive expands beyond the configured limit",
			assertThrows(IOException.class, () -> SafeZipExtractor.extractExecutable(large, destination, "ffmpeg")).getMessage());
		assertFalse(Files.exists(destination));
	}

	private static void writeZeros(OutputStream output, long bytes) throws IOException
	{
		// Writes whole 1 MiB blocks, so the byte count rounds up to a multiple of the block; both
		// callers pass exact multiples.
		var block = new byte[1 << 20];
		for (long written = 0; written < bytes; written += block.length)
			output.write(block);
	}

	@Test
	void manifestRoundTripsAndKeepsPathsInsideTheRoot() throws IOException
	{
		// The executable lies under the store root, so relativePath yields the forward-slash form
		// checked below. touchCheckedAt sets the check time to 30, which a fresh store reads back
		// from disk.
		var store = new ToolManifestStore(root);
		var executable = root.resolve("yt_dlp/2024.08.06-0123456789ab/yt-dlp");
		store.put(ToolId.YT_DLP, new ToolManifestStore.ManifestEntry("2024.08.06", "2024.08.06", store.relativePath(executable),
			"aa", "bb", "https://github.com/yt-dlp", 10L, 20L));
		store.touchCheckedAt(ToolId.YT_DLP, 30L);
		var reloaded = new ToolManifestStore(root);
		var entry = reloaded.entry(ToolId.YT_DLP).orElseThrow();
		assertEquals("yt_dlp/2024.08.06-0123456789ab/yt-dlp", entry.path);
		assertEquals("aa", entry.sha256);
		assertEquals(30L, reloaded.lastCheckedAt(ToolId.YT_DLP));
		assertEquals(executable, reloaded.resolveEntryPath(entry));
		assertTrue(reloaded.entry(ToolId.DENO).isEmpty());
		// No manifest.json.part may remain once the write has completed.
		assertFalse(Files.exists(root.resolve("manifest.json.part")));

		// entry.path is a mutable field, so the same entry is reused to show that resolveEntryPath
		// refuses a path climbing out with .. and also an absolute path, even one inside the root.
		entry.path = "../outside";
		assertThrows(IOException.class, () -> reloaded.resolveEntryPath(entry));
		entry.path = root.resolve("x").toString();
		assertThrows(IOException.class, () -> reloaded.resolveEntryPath(entry));
		assertThrows(IOException.class, () -> reloaded.relativePath(root.resolveSibling("elsewhere")));
		// A manifest of another schema is ignored rather than half read.
		Files.writeString(root.resolve("manifest.json"), Files.readString(root.resolve("manifest.json"))
			.replace("\"schemaVersion\": 1", "\"schemaVersion\": 2"));
		// The replacement depends on the writer emitting exactly "schemaVersion": 1 with one
		// space. A manifest with version 2 then yields an empty snapshot rather than partial
		// entries.
		assertTrue(new ToolManifestStore(root).snapshot().isEmpty());
	}

	@Test
	void versionIsParsedFromToolOutput()
	{
		// The first dotted version in the output is taken, with a leading v dropped and a suffix
		// such as -static kept. Later lines are ignored, and a bare number such as 42 gives an
		// empty string.
		assertEquals("6.1.1-static", NativeToolProbe.parseVersion("ffmpeg version 6.1.1-static Copyright (c)"));
		assertEquals("2.3.1", NativeToolProbe.parseVersion("deno 2.3.1 (stable, release, x86_64)\nv8 13.5"));
		assertEquals("1.46.3", NativeToolProbe.parseVersion("v1.46.3"));
		assertEquals("2024.08.06", NativeToolProbe.parseVersion("2024.08.06\n"));
		assertEquals("", NativeToolProbe.parseVersion("build 42"));
	}

	@Test
	void probeRunsTheToolAndChecksItsVersion() throws IOException
	{
		// The script needs a shell and POSIX permissions, so the test is skipped elsewhere. It
		// exits with 3 unless its first argument is -version, and otherwise prints version 4.4.2,
		// which the probe reads yet still marks unusable.
		assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
		var tool = root.resolve("tool");
		Files.writeString(tool, "#!/bin/sh\n[ \"$1\" = \"-version\" ] || exit 3\necho 'ffmpeg version 4.4.2'\n");
		SafeFileOperations.makeExecutable(tool);
		var old = new NativeToolProbe().probe(ToolId.FFMPEG, tool);
		assertFalse(old.usable());
		assertEquals("4.4.2", old.version());
		assertEquals("version is incompatible with VelriVo", old.detail());
		// Tools other than FFmpeg are asked with --version.
		assertEquals("process exited with code 3", new NativeToolProbe().probe(ToolId.YT_DLP, tool).detail());
	}

	@Test
	void deleteTreeStaysInsideTheRootAndDoesNotFollowLinks() throws IOException
	{
		// outside sits next to tools, and staging gets a file plus, where the platform allows, a
		// symbolic link to outside. Deleting the run directory must remove the link itself without
		// reaching keep.
		var tools = Files.createDirectory(root.resolve("tools"));
		var outside = Files.createDirectory(root.resolve("outside"));
		Files.writeString(outside.resolve("keep"), "x");
		var staging = Files.createDirectories(tools.resolve(".staging/run/install"));
		Files.writeString(staging.resolve("yt-dlp"), "x");
		try
		{
			Files.createSymbolicLink(staging.resolve("link"), outside);
		}
		catch (UnsupportedOperationException | IOException noLinks)
		{
			// Without links the tree is still deleted below.
		}
		SafeFileOperations.deleteTree(tools, tools.resolve(".staging/run"));
		assertFalse(Files.exists(tools.resolve(".staging/run"), LinkOption.NOFOLLOW_LINKS));
		assertTrue(Files.exists(outside.resolve("keep")));
		// A target that resolves outside the given root is refused with IOException and nothing is
		// deleted.
		assertThrows(IOException.class, () -> SafeFileOperations.deleteTree(tools, tools.resolve("../outside")));
		assertTrue(Files.exists(outside.resolve("keep")));
	}

	@Test
	void sha256IsLowerCaseHexOfTheContent() throws IOException
	{
		// Expects the digest as 64 lowercase hex characters computed over the file's bytes.
		var file = Files.writeString(root.resolve("abc"), "abc");
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileIntegrity.sha256(file));
	}
}
