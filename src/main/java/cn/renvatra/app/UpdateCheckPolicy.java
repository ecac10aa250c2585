package cn.renvatra.app;

/**
 * Throttles automatic update checks; a manual check always goes to the network.
 */
public final class UpdateCheckPolicy {
  /** Time between automatic checks after one that succeeded. */
  static final long INTERVAL = 6 * 60 * 60 * 1000L;
  /** Shorter time before an automatic check is tried again after a failure. */
  static final long RETRY_INTERVAL = 30 * 60 * 1000L;

  private UpdateCheckPolicy() {}

  /**
   * lastAutomaticAttempt is -1 until the first attempt; times are elapsedRealtime milliseconds.
   */
  public static boolean shouldFetch(boolean automatic, long now, long lastAutomaticAttempt, boolean lastCheckFailed) {
    if (!automatic || lastAutomaticAttempt < 0) return true;
    return now - lastAutomaticAttempt >= (lastCheckFailed ? RETRY_INTERVAL : INTERVAL);
  }
}
