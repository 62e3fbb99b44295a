/*
 * Runs Starter.main against a RecordingServer, which listens on localhost and sets loghelper.url
 * while it is open. Each test checks which requests arrive, in what order, and whether the queued
 * diagprot file is removed. The expected path is permission, then the fbck file, then the archive.
 * Further tests cover a failed fbck upload, a refused or bodiless permission answer, refused
 * importer ids and missing arguments. Each test gets a fresh incident in its own temp folder.
 */
package de.daldazo.loghelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daldazo.tester.StarterTester;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarterTest {

	@TempDir
	Path dir;

	private Path diagprot;
	private Path archive;
	private byte[] diagprotBytes = "<diagprot id=\"4711\"/>".getBytes(StandardCharsets.UTF_8);
	/**
	 * Raw bytes, some of them negative, so the body check below must compare bytes rather than
	 * decoded UTF-8 text.
	 */
	private byte[] archiveBytes = new byte[] { 55, 122, -68, -81, 39, 28, 0, 4, -1, 13, 10, 0 };

	@BeforeEach
	void createIncident() throws IOException {
		// The diagprot file sits under service/Bin/queue and carries incident id 4711, the id the
		// tests pass along with dir/service as the service path.
		Path queue = Files.createDirectories(dir.resolve("service/Bin/queue"));
		diagprot = Files.write(queue.resolve("4711_diagprot.xml"), diagprotBytes);
		archive = Files.write(dir.resolve("incident.7z"), archiveBytes);
	}

	/**
	 * Builds the positional arguments in the order Starter.main reads them: archive path, incident
	 * id, timestamp, vin, product version, importer id, retail id, hardware id and service path.
	 */
	private String[] args(String incidentId, String importerId, String servicePath) {
		return new String[] { archive.toString(), incidentId, "2026_12_12-10_00_00", "WVWZZZ1JZXW000001",
				"23.1.0", importerId, "R42", "HW9", servicePath };
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so any byte sequence survives the conversion
	 * and String.contains works as a byte search inside a multipart body.
	 */
	private static boolean contains(byte[] body, byte[] part) {
		return new String(body, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
	}

	@Test
	void uploadsDiagprotThenArchiveAfterPermission() throws IOException {
		try (RecordingServer server = new RecordingServer()) {
			Starter.main(args("4711", "123", dir.resolve("service").toString()));

			// Requests are indexed in arrival order, because the server appends each one to its
			// list as it is handled.
			assertEquals(3, server.requests.size());
			RecordingServer.Request permit = server.requests.get(0);
			RecordingServer.Request fbck = server.requests.get(1);
			RecordingServer.Request upload = server.requests.get(2);
			assertEquals("/service/importer/permitupload", permit.path);
			assertEquals("4711", permit.headers.getFirst("incidentid"));
			assertEquals("123", permit.headers.getFirst("importerid"));
			assertEquals("/service/incident/uploadfbckfile", fbck.path);
			assertTrue(contains(fbck.body, diagprotBytes));
			assertEquals("/service/incident/uploadfeedbackarchive", upload.path);
			assertTrue(contains(upload.body, archiveBytes));
			assertTrue(contains(upload.body, "filename=\"incident.7z\"".getBytes(StandardCharsets.UTF_8)));
			assertEquals("4711", upload.headers.getFirst("incidentid"));
			assertEquals("2026_12_12-10_00_00", upload.headers.getFirst("fileFbckTimestamp"));
			assertEquals("WVWZZZ1JZXW000001", upload.headers.getFirst("vin"));
			assertEquals("23.1.0", upload.headers.getFirst("productversion"));
			assertEquals("R42", upload.headers.getFirst("retailid"));
			assertEquals("HW9", upload.headers.getFirst("hardwareid"));
			// A successful fbck upload is expected to delete the queued diagprot file.
			assertFalse(Files.exists(diagprot));
		}
	}

	@Test
	void keepsDiagprotWhenItsUploadFailsAndStillSendsArchive() throws IOException {
		// Only the fbck upload gets 500; permission still gets 202 and the archive gets 201.
		try (RecordingServer server = new RecordingServer().answer("/incident/uploadfbckfile", 500)) {
			Starter.main(args("4711", "123", dir.resolve("service").toString()));

			assertEquals(3, server.requests.size());
			assertEquals("/service/incident/uploadfeedbackarchive", server.requests.get(2).path);
			// After a failed fbck upload the diagprot file stays in the queue, yet the archive is
			// still sent.
			assertTrue(Files.exists(diagprot));
		}
	}

	@Test
	void uploadsNothingWithoutPermission() throws IOException {
		// 200 is not the 202 that counts as permission, so nothing is uploaded and both files
		// remain.
		try (RecordingServer server = new RecordingServer().answer("/importer/permitupload", 200)) {
			Starter.main(args("4711", "123", dir.resolve("service").toString()));

			assertEquals(1, server.requests.size());
			assertTrue(Files.exists(diagprot));
			assertTrue(Files.exists(archive));
		}
		// a refusal without body has no error stream to read
		try (RecordingServer server = new RecordingServer().answer("/importer/permitupload", 403).withoutBody()) {
			Starter.main(args("4711", "123", dir.resolve("service").toString()));

			assertEquals(1, server.requests.size());
			assertTrue(Files.exists(diagprot));
		}
	}

	@Test
	void sendsNoRequestForDeniedImporter() throws IOException {
		try (RecordingServer server = new RecordingServer()) {
			// Both importer ids are expected to be refused by Starter itself; the second keeps its
			// surrounding spaces.
			Starter.main(args("4711", "444", dir.resolve("service").toString()));
			Starter.main(args("4711", " mbu ", dir.resolve("service").toString()));

			assertEquals(0, server.requests.size());
			assertTrue(Files.exists(diagprot));
		}
	}

	@Test
	void sendsNoRequestWhenAnIdOrTheServicePathIsMissing() throws IOException {
		try (RecordingServer server = new RecordingServer()) {
			// An empty incident id, an empty importer id, an empty service path and a call with
			// only two arguments each stop Starter before it contacts the server.
			Starter.main(args("", "123", dir.resolve("service").toString()));
			Starter.main(args("4711", "", dir.resolve("service").toString()));
			Starter.main(args("4711", "123", ""));
			Starter.main(new String[] { archive.toString(), "4711" });

			assertEquals(0, server.requests.size());
		}
	}

	@Test
	void starterTesterAsksPermissionWithItsSampleIds() throws IOException {
		try (RecordingServer server = new RecordingServer().answer("/importer/permitupload", 403)) {
			// StarterTester supplies its own sample ids, and the 403 refusal stops it after the
			// permission request.
			StarterTester.main(new String[0]);

			assertEquals(1, server.requests.size());
			assertEquals("TEST_AUTO_2017_03_01-10_28_20", server.requests.get(0).headers.getFirst("incidentid"));
			assertEquals("99993", server.requests.get(0).headers.getFirst("importerid"));
		}
	}
}
