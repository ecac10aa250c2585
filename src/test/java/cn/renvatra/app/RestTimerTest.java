/*
 * Drives the rest-timer service through the page bridge under Robolectric. setRestTimer asks for
 * RestTimerService, startedService does the system's part of building and starting it, and idle
 * advances the main looper so the countdown runs in simulated time. Each test uses the state
 * launch sets up, and every deadline is written as an offset from now.
 */
package cn.renvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

import stubs.AppHost;

/** The rest timer's foreground service, its countdown, wake lock and vibration. */
@RunWith(RobolectricTestRunner.class)
public class RestTimerTest {
  private AppHost host;
  private Application app;
  private ShadowVibrator vibrator;
  private long now;

  @Before public void launch() throws Exception {
    host = AppHost.launch();
    app = RuntimeEnvironment.getApplication();
    vibrator = shadowOf(app.getSystemService(Vibrator.class));
    now = System.currentTimeMillis();
  }

  /** Plays the system's part: creates and starts the service that the app asked for. */
  private RestTimerService startedService() {
    // This fails unless the bridge call before it queued a start for RestTimerService.
    // startCommand(0, 1) then hands that intent over as start id 1.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(RestTimerService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(RestTimerService.class, started).create().startCommand(0, 1).get();
  }

  private static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test public void countdownNotificationIsReplacedByANewDeadlineAndVibratesAtItsEnd() throws Exception {
    host.bridge.setRestTimer(now + 90_000, "深蹲休息");
    RestTimerService service = startedService();
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("深蹲休息", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(now + 90_000, shown.when);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // The later deadline replaces the earlier one in the same notification, id 110. The call with
    // a deadline already past must change nothing, so the 30 s entry is still shown below.
    host.bridge.setRestTimer(now + 30_000, "第二组");
    host.bridge.setRestTimer(now - 1000, "已经过去");
    Notification replaced = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110);
    assertEquals("第二组", replaced.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(now + 30_000, replaced.when);
    // At 25 s the 30 s deadline is still ahead, so there is no vibration. Ten seconds more, 35 s
    // in all, passes it.
    idle(25);
    assertEquals(0, vibrator.getMilliseconds());
    idle(10);
    assertEquals(220, vibrator.getMilliseconds());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    ShadowVibrator.reset();
    // Setting again a deadline that has already rung must not vibrate a second time, even 61 s
    // later.
    host.bridge.setRestTimer(now + 30_000, "第二组");
    idle(61);
    assertEquals(0, vibrator.getMilliseconds());
  }

  @Test public void zeroClearsTheTimerAndVibrateVibrates() throws Exception {
    host.bridge.setRestTimer(now + 60_000, "组间休息");
    RestTimerService service = startedService();
    // Zero clears the timer: the service stops at once and the 60 s countdown never vibrates.
    host.bridge.setRestTimer(0, "");
    assertTrue(shadowOf(service).isStoppedBySelf());
    idle(61);
    assertEquals(0, vibrator.getMilliseconds());
    host.bridge.vibrate();
    assertTrue(vibrator.isVibrating());
    assertEquals(220, vibrator.getMilliseconds());
  }
}
