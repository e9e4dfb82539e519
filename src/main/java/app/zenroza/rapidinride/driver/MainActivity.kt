/*
 * Bridges a Flutter app to Android features through four method channels: battery-optimization and
 * overlay permission prompts, sending the task to the background, relaunching or restarting the
 * app, and creating notification channels and posting notifications. The channels are registered
 * in configureFlutterEngine, and each one routes calls to a handler that matches on the method
 * name and calls a private helper of the activity. The overlay request is answered in two parts:
 * the Dart call gets a reply at once, and the settings screen is opened one second later.
 * Notifications depend on call order: a channel must be created with an id before a notification
 * is posted under that id as channel_id.
 */
package app.zenroza.rapidinride.driver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.StrictMode
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.HashMap

class MainActivity : FlutterActivity() {
    private val logTag = MainActivity::class.java.simpleName
    /**
     * Request code for the overlay settings screen, so that onActivityResult can recognise its
     * result.
     */
    private val overlayRequestCode = 15856;

    /**
     * A channel name has to equal the name used on the Dart side, or calls made there never reach
     * these handlers.
     */
    private val pushChannelName = "app.zenroza.rapidinride.driver/notification/push"
    private val systemChannelName = "app.zenroza.rapidinride.driver/system"
    private val permissionChannelName = "app.zenroza.rapidinride.driver/request/permission"

    /**
     * Handles requestBattery and requestOverlay. Both send a null success whether or not the user
     * grants anything, so the Dart side learns only that the prompt was started.
     */
    private fun handlePermissionCall(activity: MainActivity, method: MethodCall, result: MethodChannel.Result) {
        if (method.method == "requestBattery") {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Battery optimization exemptions exist only from API 23. The settings list is opened
            // only when this package is not yet exempt, so a repeat call on an exempt app does
            // nothing visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                val dialogIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                activity.startActivity(dialogIntent);
            }
            result.success(null)
        }
        if (method.method == "requestOverlay"){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Log.v(activity.logTag, "Build Version Greater than or equal to M: 23");
                // A Handler built with no argument uses the current thread's looper, so the
                // overlay request runs one second later on that thread, after success has already
                // been sent.
                var handler = android.os.Handler();
                handler.postDelayed({postOverlayPermissionRequest(activity)}, 1000);
            }else
            {
                Log.v("App", "OS Version Less than M");
            }
            result.success(null)
        }
    }

    private fun postOverlayPermissionRequest(activity: MainActivity){
        activity.requestOverlayPermission()
    }

    /**
     * moveTaskToBack(true) moves the whole task to the back even when this activity is not its
     * root, so the app leaves the screen without being destroyed.
     */
    private fun handleRetainCall(activity: MainActivity, method: MethodCall, result: MethodChannel.Result) {
        if (method.method == "sendToBackground"){
            activity.moveTaskToBack(true);
            result.success(null)
        }
    }


    private fun handleSystemCall(activity: MainActivity, method: MethodCall, result: MethodChannel.Result) {
        // Restarts the app by scheduling this activity to launch 100 ms from now and then ending
        // the process. FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request
        // code, so a fresh one is scheduled.
        if (method.method == "restartAppMap") run {
            val mStartActivity = Intent(activity.applicationContext, MainActivity::class.java)
            val mPendingIntentId = 404
            val mPendingIntent: PendingIntent
            // FLAG_IMMUTABLE exists only from API 23, so older devices get the flag without it.
            if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M){
                mPendingIntent = PendingIntent.getActivity(activity.applicationContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }else{

                mPendingIntent = PendingIntent.getActivity(activity.applicationContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT)
            }
            val mgr = activity.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
            // The process ends here, so no reply goes back over the channel for this call.
            System.exit(0)
        }
        if (method.method == "launchForeground") run {
            Log.v(activity.logTag, "launchForeground");
            val intent = Intent(activity.context, MainActivity::class.java)
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the task brought to the front this way out
            // of the recent-apps list.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.context.startActivity(intent)
            result.success(null)
        }
    }

    private fun handleNotificationCall(activity: MainActivity, method: MethodCall, result: MethodChannel.Result) {
        if (method.method == "createNotificationChannel") {
            // The arguments must be a map. Any other type makes this cast throw, and no reply is
            // sent.
            val notificationParams = method.arguments as HashMap<String, String>
            val created = activity.createNotificationChannel(notificationParams)
            if (created) {
                result.success(created)
            } else {
                // Channel creation returns false only below API 26, so this error means the
                // platform is too old.
                result.error("Error Code", "Error Message", null)
            }
        }
        if (method.method == "postNotificationInBackground") {
            val notificationParams = method.arguments as HashMap<String, String>
            val posted = activity.postNotification(notificationParams)
            if (posted) {
                result.success(posted)
            } else {
                result.error("Error Code", "Error Message", null)
            }
        }

    }

    /**
     * Registers a high-importance channel from the id, name, description and sound keys. It
     * returns true on API 26 and above and false below. Android keeps the sound and vibration
     * settings from a channel's first creation, so a later call with the same id changes only its
     * name and description.
     */
    private fun createNotificationChannel(notificationParams: HashMap<String, String>): Boolean {
        var status: Boolean = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel Information
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId: String? = notificationParams["id"];
            val notificationName: String? = notificationParams["name"];
            val notificationDescription: String? = notificationParams["description"];
            val notificationSound: String? = notificationParams["sound"];

            val importance = NotificationManager.IMPORTANCE_MAX;
            val mChannel = NotificationChannel(channelId, notificationName, importance)
            mChannel.description = notificationDescription
            // The values alternate off and on times in milliseconds: no wait, buzz 100, pause
            // 1000, buzz 300, and so on for four buzzes.
            val mPattern = longArrayOf(0, 100, 1_000, 300, 200, 100, 500, 200, 100)
            mChannel.enableVibration(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC;
            var defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            var audioAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

            // A sound of "notify" selects the app's bundled raw resource. Any other value,
            // including a missing key, keeps the system default notification sound.
            if (notificationSound == "notify") {
                defaultSoundUri = Uri.parse("android.resource://app.zenroza.rapidinride.driver/raw/notify")
                audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
            } else {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            mChannel.vibrationPattern = mPattern
            mChannel.setSound(defaultSoundUri, audioAttributes)

            // Create Notification Channel.
            manager.createNotificationChannel(mChannel)
        } else {
            status = false
        }
        return status
    }
    /**
     * canDrawOverlays needs API 23. It is reached only through the requestOverlay path, which
     * checks the version first. The settings screen opens only when permission is still missing.
     */
    private fun requestOverlayPermission(){
        try{
            if (!Settings.canDrawOverlays(this)) {
                // send user to the device settings
                val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"))
                startActivityForResult(myIntent, overlayRequestCode)
            }
        }catch (e: ActivityNotFoundException){
            Log.e(logTag, e.message.toString())
        }
    }

    /**
     * Posts a notification titled with name and with description as its text on the channel named
     * by channel_id. It returns true on API 26 and above and false below.
     */
    private fun postNotification(notificationParams: HashMap<String, String>): Boolean {
        var status: Boolean = true
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channel Information
        val channelId: String? = notificationParams["channel_id"];                                   // Get Channel Id.
        // viewID chooses the sound: "travelNotify" selects the bundled raw resource and any other
        // value selects the default.
        val activeView: String? = notificationParams["viewID"];
        val notificationName: String? = notificationParams["name"];                                           // Notification Name
        val notificationDescription: String? = notificationParams["description"];                             // Notification Description

        var defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()


        if (activeView == "travelNotify") {
            defaultSoundUri = Uri.parse("android.resource://${applicationContext.packageName}/raw/notify")
        } else {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If channel_id is missing, this cast throws. The channel should already have been
            // created under that id.
            val notification = NotificationCompat.Builder(context, channelId as String)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                    .setContentTitle(notificationName)
                    .setContentText(notificationDescription)
                    .setAutoCancel(true)
                    .build()
            // The fixed id 2 makes each new notification replace the one before it instead of
            // stacking.
            manager.notify(2, notification)
        } else {
            status = false
        }
        return status
    }

    /**
     * Registers the generated plugins, then four method channels. Each channel passes the activity
     * and the call to its handler, and the handler matches on method names.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Create Permission Channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, permissionChannelName).setMethodCallHandler { method, result ->
            handlePermissionCall(this, method, result)
        }

        // Create App Communication
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_app_retain").setMethodCallHandler { method, result ->
            handleRetainCall(this, method, result)
        }

        // Create Channel to support some System Commands.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, systemChannelName).setMethodCallHandler { method, result ->
            handleSystemCall(this, method, result)
        }

        // Create Channel for Notification Run Time. Expecting Map of Data.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, pushChannelName).setMethodCallHandler { method, result ->
            handleNotificationCall(this, method, result)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v("App", "OnActivity Result.")
        // The overlay check's result is read but not stored. Permission is checked again on the
        // next request.
        if (requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll turns off StrictMode thread checks, so disk or network work on the main
            // thread is not reported as a violation.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }
    }
}
