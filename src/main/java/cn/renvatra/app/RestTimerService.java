/*
 * Runs a rest-between-sets countdown as a foreground service. `setDeadline` stores the deadline in
 * the shared `COUNTDOWN`, posts an alarm on the main looper and starts the service.
 * `onStartCommand` posts a counting-down chronometer notification and holds a wake lock until just
 * past the deadline. When the alarm fires, `finishCountdown` clears the deadline and vibrates, and
 * `refreshCountdown` then sees 0 and stops the service. The static `active`, `starting` and
 * `alarm` fields link the static callers to the one running instance.
 */
package cn.renvatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class RestTimerService extends Service {
  private static final int NOTIFICATION = 110;
  private static final String CHANNEL = "workout-rest";
  /**
   * Alarms and state changes all run through the main looper, so static state is touched from one
   * thread when callers stay on it.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final RestCountdown COUNTDOWN = new RestCountdown();
  private static String title = "组间休息";
  private static Runnable alarm;
  /**
   * True from a successful start request until `onStartCommand` runs, so repeated calls do not
   * send a second start request.
   */
  private static boolean starting;
  private static RestTimerService active;
  private PowerManager.WakeLock wakeLock;

  static void setDeadline(Context context, long value, String newTitle) {
    // Duplicate, stale or already-completed deadlines return early without rescheduling.
    if (!COUNTDOWN.update(value, System.currentTimeMillis())) return;
    // Any earlier alarm is cancelled first, so at most one alarm is ever pending; a value of 0
    // leaves none.
    if (alarm != null) MAIN.removeCallbacks(alarm);
    alarm = null;
    if (value > 0) {
      title = newTitle == null || newTitle.isEmpty() ? "组间休息" : newTitle;
      // Captures this deadline, so an alarm that fires after a newer deadline replaced it is
      // ignored by `complete`.
      alarm = () -> finishCountdown(context, value);
      // A deadline that passes between the check and here fires at once, because the delay is
      // clamped to 0.
      MAIN.postDelayed(alarm, Math.max(0, value - System.currentTimeMillis()));
      ensureService(context);
    }
    // A running instance re-reads the deadline: with 0 it stops itself; otherwise it renews the
    // wake lock and reposts the notification with the new title and time.
    if (active != null) active.refreshCountdown(true);
  }

  static void ensureService(Context context) {
    // Nothing to start without a deadline, with an instance already running, or with a start
    // already pending.
    if (COUNTDOWN.deadline() == 0 || active != null || starting) return;
    try {
      context.startForegroundService(new Intent(context, RestTimerService.class));
      starting = true;
    } catch (RuntimeException ignored) {
      // The system may refuse to start the foreground service.
    }
  }

  private static void finishCountdown(Context context, long value) {
    // Fails, and skips the vibration, when the deadline was changed or cleared after this alarm
    // was posted.
    if (!COUNTDOWN.complete(value)) return;
    alarm = null;
    vibrate(context);
    if (active != null) active.refreshCountdown(false);
  }

  static void vibrate(Context context) {
    try {
      Vibrator vibrator = context.getSystemService(Vibrator.class);
      if (vibrator == null || !vibrator.hasVibrator()) return;
      VibrationEffect effect = VibrationEffect.createOneShot(220, VibrationEffect.DEFAULT_AMPLITUDE);
      // Android 13 and later take VibrationAttributes; older releases take AudioAttributes, and
      // both mark the cue as an alarm.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
      } else {
        vibrator.vibrate(effect, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
      }
    } catch (RuntimeException ignored) {
      // Vibration is a best-effort completion cue.
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    // Low importance with no sound or vibration keeps the ongoing notification silent; the only
    // completion cue is the direct `vibrate` call.
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, "健身记", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    channel.enableVibration(false);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    starting = false;
    active = this;
    // Declares the special-use foreground type on Android 14 and later, and passes 0 on older
    // releases.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
    // A service started with `startForegroundService` must call `startForeground` promptly, so it
    // is called before anything else.
    startForeground(NOTIFICATION, notification(), type);
    // False because `startForeground` has just posted the current notification.
    refreshCountdown(false);
    // Not sticky: after the process is killed, the system does not recreate the service.
    return START_NOT_STICKY;
  }

  private Notification notification() {
    Intent open = new Intent(this, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Tapping brings the existing main screen to the front instead of stacking a new one.
    PendingIntent tap = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(title)
        .setContentIntent(tap)
        .setCategory(Notification.CATEGORY_STOPWATCH)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(true)
        .setUsesChronometer(true)
        .setChronometerCountDown(true)
        .setWhen(COUNTDOWN.deadline())
        .build();
  }

  private void refreshCountdown(boolean updateNotification) {
    // Drops any earlier wake lock first, so each refresh holds at most one.
    releaseWakeLock();
    long value = COUNTDOWN.deadline();
    // No deadline left, so the instance unregisters, removes its notification and stops.
    if (value == 0) {
      active = null;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return;
    }
    PowerManager power = getSystemService(PowerManager.class);
    if (power != null) {
      wakeLock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":workout-rest");
      // Not reference-counted, so a single `release` frees it however often it was acquired.
      wakeLock.setReferenceCounted(false);
      // Times out 2 seconds after the deadline; a deadline 60 s away gives a 62000 ms lock.
      wakeLock.acquire(Math.max(0, value - System.currentTimeMillis()) + 2000);
    }
    if (updateNotification) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
  }

  @Override public void onDestroy() {
    // Clears `active` only if it still points to this instance.
    if (active == this) active = null;
    releaseWakeLock();
    super.onDestroy();
  }

  /**
   * Start-only service; binding is not supported.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
