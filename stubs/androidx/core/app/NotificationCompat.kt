// Replacement for androidx's NotificationCompat (not served here): builds through Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * Uses API 26's Notification.Builder(context, channelId); androidx's Builder also runs
         * below API 26.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setLargeIcon(icon: Bitmap?) = apply { builder.setLargeIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun build(): Notification = builder.build()
    }
}
