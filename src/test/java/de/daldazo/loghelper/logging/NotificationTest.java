/*
 * Checks that Notification.getLanguage cuts user.language to two letters and returns en when the
 * property is empty, restoring the property after each test.
 */
package de.daldazo.loghelper.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NotificationTest {

	private final String language = System.getProperty("user.language");

	@AfterEach
	void restoreLanguage() {
		System.setProperty("user.language", language);
	}

	@Test
	void cutsLanguageToTwoLettersAndFallsBackToEnglish() {
		System.setProperty("user.language", "zh_TW");
		assertEquals("zh", Notification.getLanguage());

		System.setProperty("user.language", "");
		assertEquals("en", Notification.getLanguage());
	}
}
