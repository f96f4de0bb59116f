package in.bravaro.workforce;

/**
 * Numbers biometric prompts so that the callbacks of an older or cancelled prompt are refused.
 */
final class BiometricAttempt {
    private int generation; private boolean running;
    int begin() { running = true; return ++generation; }
    boolean isRunning() { return running; }
    boolean accepts(int value, boolean foreground, boolean locked) {
        return running && value == generation && foreground && locked;
    }
    // Ends the running attempt, and answers false for any generation but the running one.
    boolean finish(int value) {
        if (!running || value != generation) return false;
        running = false; return true;
    }
    void cancel() { running = false; }
}
