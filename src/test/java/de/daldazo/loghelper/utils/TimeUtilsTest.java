/*
 * Checks that getNormalizedTime starts at the largest nonzero unit, gives seconds to three
 * decimals and returns null for null.
 */
package de.daldazo.loghelper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TimeUtilsTest {

	private Locale locale;

	/** The decimal point in "%.3f" follows the default locale. */
	@BeforeEach
	void useDotAsDecimalPoint() {
		locale = Locale.getDefault();
		Locale.setDefault(Locale.ROOT);
	}

	@AfterEach
	void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	void picksFormatByLargestUnit() {
		assertEquals("1.500 sec", TimeUtils.getNormalizedTime(Duration.ofMillis(1500)));
		assertEquals("02 min 5.500 sec", TimeUtils.getNormalizedTime(Duration.ofMillis(125500)));
		assertEquals("01 hr(s) 02 min 5.000 sec", TimeUtils.getNormalizedTime(Duration.ofMillis(3725000)));
		// 90061001 ms is 86400000 (one day) plus 3600000 (one hour) plus 60000 (one minute) plus
		// 1001 ms; days stay unpadded while hours and minutes get two digits.
		assertEquals("1 day(s) 01 hr(s) 01 min 1.001 sec", TimeUtils.getNormalizedTime(Duration.ofMillis(90061001)));
	}

	@Test
	void givesNullForNullDuration() {
		assertNull(TimeUtils.getNormalizedTime((Duration) null));
	}
}
