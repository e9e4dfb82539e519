// The README's example: Robolectric starts MainActivity as Android would, then this plays the Dart
// side. Each call of -Dcalls ("channel method key=value ...", calls split by ';') goes through the
// engine's messenger; its reply is printed, then what Android shows one second later.
package app.zenroza.rapidinride.driver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        // setup() runs create, start, postCreate, resume and visible, so onCreate has registered
        // the channel handlers before the first send.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // Time of the latest send; the shutdown hook subtracts it from each alarm's trigger time.
        var sent = 0L
        // restartAppMap ends the process without a reply, so the alarms are printed on the way out.
        // Surefire's own streams are closed by then, so this writes to the process's stderr.
        val out = PrintStream(FileOutputStream(FileDescriptor.err))
        // The hook runs on any JVM exit, so alarms are also printed after a normal finish.
        Runtime.getRuntime().addShutdownHook(Thread {
            for (alarm in alarms.scheduledAlarms) {
                val operation = shadowOf(alarm.operation)
                // alarm.type indexes AlarmManager's constants in order, 0 RTC_WAKEUP to 3
                // ELAPSED_REALTIME, so type 1 prints RTC; for RTC types, ahead is milliseconds
                // after the last send.
                out.println("alarm: type=${listOf("RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME")[alarm.type]}" +
                        " ahead=${alarm.triggerAtTime - sent}ms requestCode=${operation.requestCode}" +
                        " immutable=${operation.isImmutable} starts=${operation.savedIntent.component?.className}")
            }
        })
        // Blank pieces, as after a trailing ';', are dropped; without -Dcalls nothing is sent.
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            // Word 0 is the channel and word 1 the method; a call of one word throws on words[1].
            val words = call.trim().split(Regex("\\s+"))
            // Each later word splits at its first '=': "id=ride" maps id to ride, a word without
            // '=' maps to itself, and a repeated key keeps its last value; with only two words,
            // arguments is null.
            val arguments = if (words.size > 2) HashMap(words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }) else null
            println("> ${call.trim()}")
            sent = System.currentTimeMillis()
            val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.send(words[0], words[1], arguments)
            // A handler that answers neither success nor error leaves the reply null, printed as
            // none.
            println("reply: ${reply ?: "none"}")
            // Runs main-looper work due within one second, so delayed starts the handler posted
            // appear below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Each read consumes one start, so the loop drains every start of this call and stops
            // at null.
            while (true) {
                val started = shadowOf(activity).nextStartedActivityForResult ?: break
                val intent = started.intent
                println("started: action=${intent.action} data=${intent.data} component=${intent.component?.className}" +
                        " flags=0x${Integer.toHexString(intent.flags)} requestCode=${started.requestCode}")
            }
            // Channels and notifications are listed in full after each call, not only what that
            // call added.
            for (channel in notifications.notificationChannels) {
                println("channel: id=${channel.id} name=${channel.name} description=${channel.description}" +
                        " importance=${channel.importance} vibration=${channel.vibrationPattern?.toList()}" +
                        " lockscreen=${channel.lockscreenVisibility} sound=${channel.sound}")
            }
            for (posted in notifications.activeNotifications) {
                val notification = posted.notification
                println("notification: id=${posted.id} channel=${notification.channelId}" +
                        " title=${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                        " text=${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                        " icon=${activity.resources.getResourceName(notification.smallIcon.resId)}" +
                        " autoCancel=${notification.flags and Notification.FLAG_AUTO_CANCEL != 0}")
            }
            println("task moved to back: ${shadowOf(activity).isTaskMovedToBack}")
        }
    }
}
