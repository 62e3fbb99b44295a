/*
 * Drives Archiver.addToArchiveFile on a Logs_TMP folder holding a nested file, then reads the
 * result back with Commons Compress to check entry names and contents in zip and 7z. It also
 * covers a single file, destinations without an extension, gz, a missing source, an unreadable
 * symlink and the monitor lines in the upload log. The Archiver of this package and the one in
 * de.daldazo.loghelper are held to the same expectations.
 */
package de.daldazo.loghelper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiverTest {

	@TempDir
	Path dir;

	private Path folder;

	@BeforeEach
	void createFolder() throws IOException {
		// The tests expect the entries of Logs_TMP under logs/, which pins how the folder name is
		// turned into the root entry.
		folder = dir.resolve("Logs_TMP");
		Files.createDirectories(folder.resolve("sub"));
		Files.write(folder.resolve("upload.log"), "first log".getBytes(StandardCharsets.UTF_8));
		Files.write(folder.resolve("sub/trace.txt"), "second file".getBytes(StandardCharsets.UTF_8));
	}

	/** Entry name to content ("/" for folders) of a .zip or .7z archive. */
	private static Map<String, String> entries(String archive) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		// The format is chosen by file name alone, so anything not ending in .zip is opened as 7z.
		if (archive.endsWith(".zip")) {
			try (ZipFile zip = ZipFile.builder().setFile(archive).get()) {
				for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements();) {
					ZipArchiveEntry entry = e.nextElement();
					// Folders map to "/" so they can be told apart from files, whose content is
					// decoded as UTF-8.
					entries.put(entry.getName(), entry.isDirectory() ? "/" : read(zip.getInputStream(entry)));
				}
			}
		} else {
			try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
				for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
					entries.put(entry.getName(), entry.isDirectory() ? "/" : read(sevenZ.getInputStream(entry)));
				}
			}
		}
		return entries;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, length);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void archivesFolderUnderItsNameWithoutTmpInZipAnd7z() throws IOException {
		for (String extension : new String[] { ".zip", ".7z" }) {
			// Both formats run through the same assertions, with the extension passed as the
			// message to show which one failed.
			String archive = Archiver.addToArchiveFile(folder, dir.resolve("out" + extension));

			// The return value is the absolute destination path as a string, not a status flag.
			assertEquals(dir.resolve("out" + extension).toAbsolutePath().toString(), archive);
			Map<String, String> entries = entries(archive);
			assertEquals("first log", entries.get("logs/upload.log"), extension);
			assertEquals("second file", entries.get("logs/sub/trace.txt"), extension);
			// Every entry, folders included, must sit under logs/, so the folder itself is the
			// single root.
			assertTrue(entries.keySet().stream().allMatch(name -> name.startsWith("logs/")), extension);
		}
	}

	@Test
	void archivesSingleFileUnderItsOwnName() throws IOException {
		// A single file becomes one entry named after the file, with no folder prefix.
		String archive = Archiver.addToArchiveFile(folder.resolve("upload.log"), dir.resolve("single.zip"));

		assertEquals(1, entries(archive).size());
		assertEquals("first log", entries(archive).get("upload.log"));
	}

	@Test
	void appends7zToDestinationWithoutExtension() throws IOException {
		// Without an extension, .7z is appended, so noextension becomes noextension.7z.
		String archive = Archiver.addToArchiveFile(folder, dir.resolve("noextension"));

		assertEquals(dir.resolve("noextension.7z").toAbsolutePath().toString(), archive);
		assertEquals("first log", entries(archive).get("logs/upload.log"));
		// a dot in a parent folder is no extension
		Path dotted = Files.createDirectories(dir.resolve("logs.d"));
		// Only the last name counts, so logs.d/out becomes out.7z rather than being read as having
		// the extension d.
		assertEquals(dotted.resolve("out.7z").toAbsolutePath().toString(),
				Archiver.addToArchiveFile(folder, dotted.resolve("out")));
		assertEquals(dotted.resolve("root.7z").toAbsolutePath().toString(),
				de.daldazo.loghelper.Archiver.addToArchiveFile(folder, dotted.resolve("root")));
	}

	@Test
	void givesNullForGzipAndForMissingSource() {
		// Both calls must return null without leaving an output file behind.
		assertNull(Archiver.addToArchiveFile(folder, dir.resolve("out.gz")));
		assertNull(Archiver.addToArchiveFile(dir.resolve("missing"), dir.resolve("out.zip")));
		assertTrue(!Files.exists(dir.resolve("out.zip")) && !Files.exists(dir.resolve("out.gz")));
	}

	@Test
	void givesNullWhenAFileInTheFolderCannotBeRead() throws IOException {
		// A symlink to a missing file is listed in the folder but cannot be opened, so each format
		// and each Archiver class is expected to return null.
		Files.createSymbolicLink(folder.resolve("gone.log"), dir.resolve("missing"));

		for (String extension : new String[] { ".zip", ".7z" }) {
			assertNull(Archiver.addToArchiveFile(folder, dir.resolve("out" + extension)), extension);
			assertNull(de.daldazo.loghelper.Archiver.addToArchiveFile(folder, dir.resolve("root" + extension)), extension);
		}
	}

	@Test
	void monitorLogsStartAndCompletion() throws IOException {
		// The monitor writes to loghelper/logs/upload.log under the working directory; only the
		// bytes appended by this call are checked, so older content is ignored.
		Path log = Paths.get(System.getProperty("user.dir"), "loghelper", "logs", "upload.log");
		int before = Files.exists(log) ? Files.readAllBytes(log).length : 0;
		Archiver.addToArchiveFile(folder, dir.resolve("monitored.zip"));
		byte[] after = Files.readAllBytes(log);

		String written = new String(after, before, after.length - before, StandardCharsets.UTF_8);
		// The backreference \1 makes the completed line carry the same zip- id of eight hex digits
		// as the started line.
		assertTrue(written.matches("(?s).*monitoring task \\{zip-([0-9a-f]{8})\\} started.*"
				+ "Process \\{zip-\\1\\} completed.*"), written);
	}
}
