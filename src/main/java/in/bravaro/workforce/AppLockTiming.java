package in.bravaro.workforce;

/**
 * The background timeout: the settings offer 10 or 20 minutes, and any other stored value is 10.
 */
final class AppLockTiming {
    private AppLockTiming() { }
    static int normalize(int minutes) { return minutes == 20 ? 20 : 10; }
    // Both times are elapsed-realtime milliseconds.
    static boolean shouldLock(long stoppedAt, long now, int minutes) {
        return now - stoppedAt >= normalize(minutes) * 60_000L;
    }
}
