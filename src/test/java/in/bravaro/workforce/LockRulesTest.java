/*
 * Plain unit checks of the lock rules: how the timeout is normalised and where its millisecond
 * boundary lies, and how BiometricAttempt refuses old, cancelled or finished attempts.
 */
package in.bravaro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockRulesTest {
    @Test public void timeoutIsTenOrTwentyMinutesAndLocksOnceReached() {
        assertEquals(10, AppLockTiming.normalize(10)); assertEquals(20, AppLockTiming.normalize(20));
        assertEquals(10, AppLockTiming.normalize(15)); assertEquals(10, AppLockTiming.normalize(0));
        // Ten minutes is 600,000 ms, so 599,999 ms elapsed stays unlocked and 600,000 locks; 7
        // normalises to 10, and under 20 minutes 1,199,999 ms is still short.
        assertFalse(AppLockTiming.shouldLock(5_000, 5_000 + 599_999, 10));
        assertTrue(AppLockTiming.shouldLock(5_000, 5_000 + 600_000, 10));
        assertTrue(AppLockTiming.shouldLock(5_000, 5_000 + 600_000, 7));
        assertFalse(AppLockTiming.shouldLock(5_000, 5_000 + 1_199_999, 20));
    }

    @Test public void onlyTheRunningBiometricAttemptCounts() {
        BiometricAttempt attempt = new BiometricAttempt(); int first = attempt.begin();
        assertTrue(attempt.isRunning()); assertTrue(attempt.accepts(first, true, true));
        assertFalse(attempt.accepts(first, false, true)); assertFalse(attempt.accepts(first, true, false));
        attempt.cancel(); assertFalse(attempt.isRunning());
        assertFalse(attempt.accepts(first, true, true)); assertFalse(attempt.finish(first));
        // begin raises the generation, so the cancelled first number stays refused even while a
        // new attempt runs.
        int second = attempt.begin();
        assertFalse(attempt.accepts(first, true, true)); assertFalse(attempt.finish(first));
        assertTrue(attempt.finish(second)); assertFalse(attempt.isRunning()); assertFalse(attempt.finish(second));
    }
}
