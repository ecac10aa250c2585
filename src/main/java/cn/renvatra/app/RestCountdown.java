/*
 * Holds the single pending rest deadline in epoch milliseconds (0 means none) and the last
 * completed one.
 */
package cn.renvatra.app;

final class RestCountdown {
  private long deadline;
  private long completed;

  long deadline() { return deadline; }

  boolean update(long value, long now) {
    // 0 clears any pending deadline. A positive value is refused when it is unchanged, already
    // past, or equal to the deadline that just completed.
    if (value == deadline || value > 0 && (value <= now || value == completed)) return false;
    deadline = value;
    return true;
  }

  boolean complete(long value) {
    if (value <= 0 || deadline != value) return false;
    deadline = 0;
    completed = value;
    return true;
  }
}
