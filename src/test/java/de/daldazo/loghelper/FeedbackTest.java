/*
 * Checks how Feedback is built from a JSON string. With all nine keys, each getter returns its
 * value and the file is found. With only some keys, the rest read as empty strings. With JSON that
 * cannot be parsed, every getter returns null and validation fails.
 */
package de.daldazo.loghelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedbackTest {

	@TempDir
	Path dir;

	@Test
	void readsAllNineKeysFromJson() throws IOException {
		// The archive is created empty on disk so that validateFbckFile sees an existing file; its
		// content is never read here.
		Path archive = Files.createFile(dir.resolve("incident.7z"));
		JSONObject json = new JSONObject().put("fbckFile", archive.toString()).put("fbckId", "4711")
				.put("fbckTimestamp", "2026_12_12-10_00_00").put("vin", "WVWZZZ1JZXW000001")
				.put("productVersion", "23.1.0").put("importerId", "123").put("retailId", "R42")
				.put("odisServicePath", "/opt/service").put("hardwareId", "HW9");

		Feedback feedback = new Feedback(json.toString());

		assertEquals(archive.toFile(), feedback.getFbckFile());
		assertEquals("4711", feedback.getFbckId());
		assertEquals("2026_12_12-10_00_00", feedback.getFbckTimestamp());
		assertEquals("WVWZZZ1JZXW000001", feedback.getVin());
		assertEquals("23.1.0", feedback.getProductVersion());
		assertEquals("123", feedback.getImporterId());
		assertEquals("R42", feedback.getRetailId());
		assertEquals("/opt/service", feedback.getOdisServicePath());
		assertEquals("HW9", feedback.getHardwareId());
		assertTrue(feedback.validateFbckFile());
	}

	@Test
	void missingKeysGiveEmptyStringsAndNoValidFile() {
		Feedback feedback = new Feedback("{\"vin\":\"WVWZZZ1JZXW000001\"}");

		assertEquals("", feedback.getFbckId());
		assertEquals("", feedback.getImporterId());
		assertEquals("", feedback.getOdisServicePath());
		assertEquals("WVWZZZ1JZXW000001", feedback.getVin());
		assertFalse(feedback.validateFbckFile());
	}

	@Test
	void malformedJsonLeavesEverythingNull() {
		// The closing brace is missing, so parsing fails, and the test expects even the fbckId
		// given in the text to stay null.
		Feedback feedback = new Feedback("{\"fbckId\": \"4711\"");

		assertNull(feedback.getFbckFile());
		assertNull(feedback.getFbckId());
		assertNull(feedback.getVin());
		assertFalse(feedback.validateFbckFile());
	}
}
