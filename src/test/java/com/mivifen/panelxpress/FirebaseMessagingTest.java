/*
 * Robolectric tests of the app's Firebase Cloud Messaging wiring: storing a panel name queues a
 * topic subscription and the auth-page navigation queues the matching unsubscription, a new-token
 * intent is kept, and a background push shows a notification whose tap opens MainActivity with the
 * purchase id. The service tests find the service the manifest declares for the messaging action
 * and feed it raw intents, while the topic test reads the SDK's pending-operation queue through
 * queued.
 */
package com.mivifen.panelxpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    /**
     * Polls the SDK's topic queue in shared preferences, at most 100 rounds of 50 ms (about 5 s),
     * and a missing key reads as an empty string, so it yields false instead of failing on null.
     */
    static boolean queued(String operation) throws InterruptedException {     // with no server the SDK queues it
        SharedPreferences queue = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !queue.getString("topic_operation_queue", "").contains(operation); i++) {
            shadowOf(Looper.getMainLooper()).idle();        // the SDK goes on on the main thread
            Thread.sleep(50);
        }
        // Reads the queue once more after the loop, so a timeout returns false and the caller's
        // assertTrue fails.
        return queue.getString("topic_operation_queue", "").contains(operation);
    }

    @Test
    public void storedPanelSubscribesAndLogoutUnsubscribes() throws Exception {
        // the phone starts the manifest's FirebaseInitProvider with the app's process
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mivifen.panelxpress.firebaseinitprovider");
        PanelActivity panel = PanelActivityTest.open("acme");
        WebView web = panel.findViewById(R.id.webView);
        // The panel keeps the stored name in this preferences file, under the key virtualname.
        SharedPreferences prefs = panel.getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE);

        // Calling the bridge stores the name and queues a subscription to the acme_panelxpressapp
        // topic.
        PanelActivityTest.bridge(web).storeVirtualName();
        assertEquals("acme", prefs.getString("virtualname", ""));
        assertTrue(queued("S!acme_panelxpressapp"));

        // The auth URL counts as a logout, and true means the client handles the load itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.portal.example/acme/auth"));
        // A default of null tells a key set to an empty string apart from a removed one.
        assertEquals("", prefs.getString("virtualname", null));
        assertTrue(queued("U!acme_panelxpressapp"));
        // After logging out, the client still loads the auth page itself.
        assertEquals("https://www.portal.example/acme/auth", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Resolving the action inside the app's package tests the manifest entry rather than a fixed
     * class, and create() runs the service's onCreate before it is used.
     */
    static FirebaseMessagingService declaredService() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    @Test
    public void newTokenIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before any token arrives the getter reports the text "empty".
        assertEquals("empty", MyFirebaseMessagingService.getFcmToken(app));
        // The NEW_TOKEN action with a token extra goes through the SDK's dispatch to the service's
        // token handling.
        declaredService().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        assertEquals("tok-1", MyFirebaseMessagingService.getFcmToken(app));
    }

    @Test
    public void backgroundPushShowsNotificationThatOpensPurchase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // A cached process importance makes the app count as being in the background when the push
        // arrives.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        // The gcm.n.e flag marks a notification message with title and body, and compraid travels
        // as a data field.
        declaredService().handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.n.e", "1")
                .putExtra("gcm.notification.title", "Nueva compra").putExtra("gcm.notification.body", "Pedido 77")
                .putExtra("compraid", "77"));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        // Reads the intent wrapped inside the notification's PendingIntent to check where a tap
        // leads.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("77", tap.getStringExtra("compraid"));
    }
}
