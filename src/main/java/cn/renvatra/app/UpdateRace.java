package cn.renvatra.app;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Asks every manifest source at once and keeps the first answer that is valid.
 */
public final class UpdateRace {
  private UpdateRace() {}

  /**
   * Returns the result of the first attempt that completes without throwing. Throws when every
   * attempt fails or timeoutMillis passes first; the attempts still running are interrupted.
   */
  public static <T> T firstValid(List<Callable<T>> attempts, long timeoutMillis) throws Exception {
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, attempts.size()), task -> {
      Thread thread = new Thread(task, "update-race");
      thread.setDaemon(true);
      return thread;
    });
    try {
      return pool.invokeAny(attempts, timeoutMillis, TimeUnit.MILLISECONDS);
    } finally {
      pool.shutdownNow();
    }
  }
}
