/*
 * Plain JUnit tests, without Robolectric, for the pure rules the updater uses. They cover which
 * URLs may be fetched, which manifests and downloaded packages are accepted, when an automatic
 * check may fetch, and how UpdateRace picks the first good answer from several sources.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** The rules that AppUpdater rests on: UpdatePolicy, UpdateCheckPolicy and UpdateRace. */
public class UpdateRulesTest {
  private static final Set<String> HOSTS = Set.of("update.fitness-app.example");
  /**
   * 64 hex digits in mixed case, so the digest check must accept both cases. Cutting one digit, or
   * swapping 'a' for the non-hex 'g', makes it invalid.
   */
  private static final String SHA = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";

  @Test public void allowedUrlTakesOnlyPlainHttpsOnTheListedHosts() {
    assertTrue(UpdatePolicy.allowedUrl("https://update.fitness-app.example/android/manifest.json", HOSTS));
    assertTrue(UpdatePolicy.allowedUrl("https://UPDATE.fitness-app.example/a.apk?v=2", HOSTS));
    // Refused in turn: plain http, user info, an explicit port even when it is 443, a fragment,
    // another host, a listed host used as the prefix of another, an unparsable URL, no scheme, and
    // null. A query string is still allowed, as the second URL above shows.
    for (String refused : new String[] {"http://update.fitness-app.example/a", "https://user@update.fitness-app.example/a",
        "https://update.fitness-app.example:443/a", "https://update.fitness-app.example/a#b", "https://elsewhere.example/a",
        "https://update.fitness-app.example.elsewhere.example/a", "https://[/a", "update.fitness-app.example/a", null}) {
      assertFalse(refused, UpdatePolicy.allowedUrl(refused, HOSTS));
    }
  }

  @Test public void validManifestChecksCodeSizeDigestAndName() {
    // The size limit is 100 MiB (100 << 20 = 104,857,600 bytes) and inclusive, so one byte more
    // fails. The version code and size must be above zero, and the name may be neither blank nor
    // 65 characters long.
    assertTrue(UpdatePolicy.validManifest(162, 100L << 20, SHA, "1.6.2"));
    assertFalse(UpdatePolicy.validManifest(0, 10, SHA, "1.6.2"));
    assertFalse(UpdatePolicy.validManifest(162, 0, SHA, "1.6.2"));
    assertFalse(UpdatePolicy.validManifest(162, (100L << 20) + 1, SHA, "1.6.2"));
    assertFalse(UpdatePolicy.validManifest(162, 10, SHA.substring(1), "1.6.2"));
    assertFalse(UpdatePolicy.validManifest(162, 10, SHA.replace('a', 'g'), "1.6.2"));
    assertFalse(UpdatePolicy.validManifest(162, 10, SHA, " "));
    assertFalse(UpdatePolicy.validManifest(162, 10, SHA, "1".repeat(65)));
  }

  @Test public void validPackageNeedsTheSamePackageTheOfferedNewerCodeAndTheSameSigners() {
    Set<String> signers = Set.of("aa");
    // Read positionally: installed package and code, archive package and code, offered code, then
    // the two signer sets. The archive must match the installed package, carry exactly the offered
    // code, be newer than the installed code, and have the same non-empty signer set, not a
    // superset.
    assertTrue(UpdatePolicy.validPackage("cn.renvatra.app", 161, "cn.renvatra.app", 162, 162, signers, Set.of("aa")));
    assertFalse(UpdatePolicy.validPackage("cn.renvatra.app", 161, "cn.other.app", 162, 162, signers, signers));
    assertFalse(UpdatePolicy.validPackage("cn.renvatra.app", 161, "cn.renvatra.app", 163, 162, signers, signers));
    assertFalse(UpdatePolicy.validPackage("cn.renvatra.app", 162, "cn.renvatra.app", 162, 162, signers, signers));
    assertFalse(UpdatePolicy.validPackage("cn.renvatra.app", 161, "cn.renvatra.app", 162, 162, Set.of(), Set.of()));
    assertFalse(UpdatePolicy.validPackage("cn.renvatra.app", 161, "cn.renvatra.app", 162, 162, signers, Set.of("aa", "bb")));
  }

  @Test public void automaticChecksWaitTheirIntervalAndAShorterOneAfterAFailure() {
    long hour = 60 * 60 * 1000L;
    // With false as the first argument the check always fetches, and -1 as the third fetches at
    // once. With 0 as the third, 5 h is too soon and 6 h is enough. With true as the last
    // argument, 15 min is too soon and 1 h is enough.
    assertTrue(UpdateCheckPolicy.shouldFetch(false, 1000, 999, false));
    assertTrue(UpdateCheckPolicy.shouldFetch(true, 1000, -1, false));
    assertFalse(UpdateCheckPolicy.shouldFetch(true, 5 * hour, 0, false));
    assertTrue(UpdateCheckPolicy.shouldFetch(true, 6 * hour, 0, false));
    assertFalse(UpdateCheckPolicy.shouldFetch(true, hour / 4, 0, true));
    assertTrue(UpdateCheckPolicy.shouldFetch(true, hour, 0, true));
  }

  @Test public void firstValidTakesTheFirstAnswerThatDoesNotThrow() throws Exception {
    Callable<String> broken = () -> { throw new IllegalStateException("bad manifest"); };
    Callable<String> slow = () -> { Thread.sleep(200); return "mirror"; };
    // The failing source is passed over, and the one answering after 200 ms wins.
    assertEquals("mirror", UpdateRace.firstValid(List.of(broken, slow), 5000));
    try {
      UpdateRace.firstValid(List.of(broken, broken), 5000);
      fail();
    } catch (ExecutionException expected) {
      // every source failed
    }
    CountDownLatch stopped = new CountDownLatch(1);
    Callable<String> hanging = () -> {
      try { Thread.sleep(60_000); } catch (InterruptedException interrupted) { stopped.countDown(); }
      return "late";
    };
    long start = System.nanoTime();
    try {
      // The hanging source must end in a TimeoutException well within 5 s and must be interrupted.
      // Interruption is the only way its latch counts down.
      UpdateRace.firstValid(List.of(hanging), 300);
      fail();
    } catch (TimeoutException expected) {
      assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }
    assertTrue(stopped.await(5, TimeUnit.SECONDS));
  }
}
