/*
 * Turns a Firebase Cloud Messaging message into a local notification that opens MainActivity, with
 * the message's uri attached as the deepLinkUrl extra. Title and body come from the data payload.
 * On Android O and later, a channel with id 0 is created before posting, because notifications
 * there need a channel. Every failure is caught and printed.
 */
package com.sollario.feedapp.adobeCampaignStandard

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.sollario.feedapp.MainActivity

class AdobeCampaignStandardUtil {
    companion object {

        // function to be called for receiving notification
        // and gets deep link url from payload.
        fun sendNotification(message: RemoteMessage, context: Context) {
            try {
                Log.i("_dId from FCM", message.data["_dId"].toString())

                val intent = Intent(context, MainActivity::class.java)
                // Calling toString on a missing uri yields the text null rather than an absent
                // extra.
                intent.putExtra("deepLinkUrl", message.data["uri"].toString())
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // With the fixed request code 0, FLAG_UPDATE_CURRENT puts this message's uri into
                // any existing pending intent, and FLAG_ONE_SHOT lets the intent fire only once.
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder =
                    NotificationCompat.Builder(context, "0")
                        .setSmallIcon(android.R.drawable.ic_menu_more)
                        .setContentTitle(message.data["title"])
                        .setContentText(message.data["body"])
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This runs on every message; creating a channel whose id already exists
                    // leaves that channel in place.
                    val channel = NotificationChannel(
                        "0", "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    notificationManager.createNotificationChannel(channel)
                }
                // A message without a message id is built but never shown.
                if (message.messageId != null)
                    try {
                        // The fixed id 0 means each new notification replaces the one shown
                        // before.
                        notificationManager.notify(0, notificationBuilder.build())
                    } catch (exception: Exception) {
                        print(exception)
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
