/*
 * Checks the pattern lock. It counts as enabled only once a pattern is saved, and it accepts just
 * that exact cell sequence. Clearing the password switches the lock off and makes the old pattern
 * fail.
 */
package cn.ralvitor.ecalendar.tools.locked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockScreenManagerTest {

	@Test
	public void theSavedPatternOpensTheLockAndClearingItSwitchesTheLockOff() {
		LockScreenManager lock = new LockScreenManager(RuntimeEnvironment.getApplication());
		// Enabling alone is not enough: isLockEnabled stays false until a pattern exists, which
		// the next assertion relies on.
		lock.enableLock();
		assertFalse("no pattern yet", lock.isLockEnabled());
		lock.saveLockPattern(Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0)));
		assertTrue(lock.isLockEnabled());
		assertTrue(lock.checkPattern(Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0))));
		// Same first and last cells with a different middle cell, so every cell in the sequence
		// must match, not just the ends.
		assertFalse(lock.checkPattern(Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 0))));
		lock.clearPassword();
		assertFalse(lock.isLockEnabled());
		assertFalse(lock.checkPattern(Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0))));
	}
}
