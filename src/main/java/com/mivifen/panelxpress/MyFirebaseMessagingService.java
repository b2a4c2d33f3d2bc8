/*
 * Stores each new messaging token in the "_" preferences file under "fcmToken" and reads it back
 * through getFcmToken. Incoming messages only reach the base implementation.
 */
package com.mivifen.panelxpress;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        //write firebase refreshedToken to shared preferences
        SharedPreferences pf = this.getSharedPreferences("_", MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString("fcmToken", s).apply();
    }
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    public static String getFcmToken(Context c) {
        SharedPreferences sp = c.getSharedPreferences("_", MODE_PRIVATE);
        // Returns "empty" when no token has been stored yet.
        return sp.getString("fcmToken", "empty");

    }
}
