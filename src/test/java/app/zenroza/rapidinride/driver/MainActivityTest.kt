/*
 * Drives MainActivity the way Dart would, by sending method calls through the engine's messenger,
 * then checks through Robolectric shadows what Android shows: started activities, notification
 * channels, posted notifications, alarms and task state. JUnit makes a new test instance per
 * method, so each test gets its own activity, already set up. Each reply is the messenger's
 * "success …" or "error code: message" string, or null when the handler never answers. Delayed
 * work runs only when a test idles the main looper, so timing is advanced by hand. restartAppMap
 * ends its process, so that case runs DartSide in a child JVM and checks the alarm line it prints.
 */
package app.zenroza.rapidinride.driver

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.StrictMode
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = "app.zenroza.rapidinride.driver"
    private val permission = "$app/request/permission"
    private val system = "$app/system"
    private val push = "$app/notification/push"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notifications = activity.getSystemService(NotificationManager::class.java)!!

    /**
     * Returns the messenger's reply string; arguments default to null for calls that take none.
     */
    private fun send(channel: String, method: String, arguments: Any? = null) =
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments)

    /**
     * Consumes the next recorded start, so each start is reported once and null means nothing new
     * was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult

    private fun createChannel(id: String, sound: String) = send(push, "createNotificationChannel",
            hashMapOf("id" to id, "name" to "Rides", "description" to "Ride requests", "sound" to sound))

    @Test
    fun startRegistersTheFourChannelsAndLiftsTheThreadPolicy() {
        // A strict detectAll policy is set first, so a LAX policy afterwards can only come from
        // MainActivity's startup.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().build())
        val started = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Compares the whole key set, so an extra or missing channel registration fails.
        assertEquals(setOf(permission, "android_app_retain", system, push),
                started.flutterEngine!!.dartExecutor.binaryMessenger.handlers.keys)
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString())
    }

    @Test
    fun requestBatteryOpensTheSettingsOnlyWhileOptimized() {
        // The first call runs while the package is still battery-optimized and opens the settings;
        // once the PowerManager shadow reports it as ignored, the same call starts nothing.
        assertEquals("success null", send(permission, "requestBattery"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().intent.action)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app, true)
        send(permission, "requestBattery")
        assertNull(started())
    }

    @Test
    fun requestOverlayOpensTheSettingsForResultOneSecondLaterUnlessAllowed() {
        assertEquals("success null", send(permission, "requestOverlay"))
        // After 999 ms nothing has started, and 1 ms more brings it, which pins the delay at
        // exactly 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertNull(started())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val opened = started()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.action)
        assertEquals("package:$app", opened.intent.dataString)
        assertEquals(15856, opened.requestCode)
        // With overlays allowed, even a full second later nothing is started.
        ShadowSettings.setCanDrawOverlays(true)
        send(permission, "requestOverlay")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(started())
    }

    @Test
    fun sendToBackgroundMovesTheTaskBack() {
        assertEquals("success null", send("android_app_retain", "sendToBackground"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun restartAppMapSetsTheRelaunchAlarmAndExitsWithoutAReply() {
        // The child JVM runs DartSide with -Dcalls set to the single call "<system channel>
        // restartAppMap".
        val child = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dcalls=$system restartAppMap", "org.junit.runner.JUnitCore", DartSide::class.java.name)
                .redirectErrorStream(true).start()
        // readText returns only when the child closes its output, and stderr is merged in, which
        // is where DartSide's shutdown hook prints.
        val output = child.inputStream.bufferedReader().readText()
        assertEquals(output, 0, child.waitFor())
        // No reply line means the process ended inside the handler, before send returned.
        assertFalse(output, output.contains("reply:"))
        val alarm = Regex("alarm: type=RTC ahead=(\\d+)ms requestCode=404 immutable=true starts=$app.MainActivity\n").find(output)
        // The alarm must be set at least 100 ms after the send: ahead=102ms passes, ahead=50ms
        // fails.
        assertTrue(output, alarm!!.groupValues[1].toLong() >= 100)
    }

    @Test
    fun launchForegroundStartsMainActivityInANewTaskOutOfRecents() {
        assertEquals("success null", send(system, "launchForeground"))
        val intent = started().intent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Comparing the whole flags value means no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, intent.flags)
    }

    @Test
    fun createNotificationChannelMakesAMaxImportanceChannelWithTheBundledSound() {
        assertEquals("success true", createChannel("ride", "notify"))
        val channel = notifications.getNotificationChannel("ride")
        assertEquals("Rides", channel.name)
        assertEquals("Ride requests", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        // Read as Android vibration patterns are: wait 0 ms, vibrate 100, pause 1000, vibrate 300,
        // and so on, alternating.
        assertArrayEquals(longArrayOf(0, 100, 1_000, 300, 200, 100, 500, 200, 100), channel.vibrationPattern)
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)
        // The sound name "notify" becomes a raw resource URI under the app's package.
        assertEquals(Uri.parse("android.resource://$app/raw/notify"), channel.sound)
    }

    @Test
    fun anyOtherSoundGivesTheDefaultNotificationSound() {
        createChannel("misc", "ring")
        // "ring" does not map to a bundled raw sound here, so the channel gets the system default
        // notification URI.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("misc").sound)
    }

    @Test
    fun belowApi26CreateNotificationChannelRepliesAnError() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is changed by reflection to API 25, one below the API 26 where notification
        // channels start, and the finally restores it so later tests in this JVM see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            // The messenger formats errors as "code: message", so the handler answered with code
            // "Error Code" and message "Error Message".
            assertEquals("error Error Code: Error Message", createChannel("ride", "notify"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun postNotificationInBackgroundPostsId2AndEachPostReplacesTheLast() {
        // Both posts use id 2, so the second replaces the first: one notification stays active,
        // carrying the second post's channel, title and text.
        assertEquals("success true", send(push, "postNotificationInBackground", hashMapOf(
                "channel_id" to "ride", "viewID" to "travelNotify", "name" to "New ride", "description" to "Pick up")))
        send(push, "postNotificationInBackground", hashMapOf(
                "channel_id" to "misc", "viewID" to "home", "name" to "Hello", "description" to "World"))
        val posted = notifications.activeNotifications.single()
        assertEquals(2, posted.id)
        assertEquals("misc", posted.notification.channelId)
        assertEquals("Hello", posted.notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("World", posted.notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The small icon is the launcher mipmap, whatever viewID was sent.
        assertEquals(R.mipmap.ic_launcher, posted.notification.smallIcon.resId)
        assertTrue(posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }
}
