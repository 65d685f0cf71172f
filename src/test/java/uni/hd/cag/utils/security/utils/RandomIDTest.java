package uni.hd.cag.utils.security.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each generator must give non-empty text that differs between two calls; the hex one must give
 * exactly 40 lowercase hex digits.
 */
public class RandomIDTest {

	@Test
	public void idsAreNonEmptyAndDiffer() {
		String id = RandomID.generate();
		assertFalse(id.isEmpty());
		assertNotEquals(id, RandomID.generate());

		String small = RandomID.generateSmall();
		assertFalse(small.isEmpty());
		assertNotEquals(small, RandomID.generateSmall());

		String hexa = RandomID.generateSmallHexa();
		// matches tests the whole string, so longer or uppercase output fails.
		assertTrue(hexa, hexa.matches("[0-9a-f]{40}"));
		assertNotEquals(hexa, RandomID.generateSmallHexa());
	}

}
