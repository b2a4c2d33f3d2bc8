/*
 * Tests PanelActivity, which shows the panel's site in a WebView. The tests cover the address
 * built from the name, the routing of links inside and outside the panel, the file chooser and its
 * storage permission, JavaScript alert and confirm dialogs, and the JSInterface bridge that opens
 * a notified purchase. No real page runs. Robolectric shadows hand back the clients the activity
 * installed and record what it loaded or started. The open, request, bridge and answer helpers are
 * shared with the other test classes.
 */
package com.mivifen.panelxpress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {

    static PanelActivity open(Intent intent) {
        return Robolectric.buildActivity(PanelActivity.class, intent).setup().get();
    }

    static PanelActivity open(String name) {
        return open(new Intent().putExtra("virtualname", name));
    }

    /**
     * The proxy answers every method with the parsed Uri. Calling any method whose return type is
     * not Uri-compatible would throw ClassCastException.
     */
    static WebResourceRequest request(String url) {       // what the WebView hands over: only its URL is read
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void showsPanelSiteWithBridgeUntilLoaded() {
        PanelActivity panel = open("acme");
        WebView web = panel.findViewById(R.id.webView);
        View progress = panel.findViewById(R.id.progressBar);
        assertFalse(panel.getSupportActionBar().isShowing());
        assertEquals("https://www.portal.example/acme", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(bridge(web));
        // The progress bar stays visible until the client's onPageFinished hides it.
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.portal.example/acme");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void linksStayOpenOutsideOrLeaveUnknownPanel() {
        PanelActivity panel = open("acme");
        WebView web = panel.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // false lets the WebView load a link inside the panel itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://www.portal.example/acme/ventas")));

        // A link outside the portal is handed to another app as ACTION_VIEW with the same URI, and
        // true keeps it out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.example/x"));
        Intent outside = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://maps.example/x"), outside.getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);      // no app here takes tel: links
        // With checkActivities on, starting an unresolvable intent throws. The client still
        // returns true, so it copes with a link that no app can take.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:600000000"));

        // A stored name is needed so that clearing it on an unknown panel can be observed.
        panel.getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE)
                .edit().putString("virtualname", "acme").commit();
        // The "notfound" page counts as an unknown panel. The name is cleared to "", MainActivity
        // is started and the panel finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://www.portal.example/notfound")));
        assertEquals("", panel.getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE)
                .getString("virtualname", null));
        assertEquals(MainActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void fileInputAsksPermissionThenPicksImage() {
        PanelActivity panel = open("acme");
        WebView web = panel.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> handed = new ArrayList<>();
        ValueCallback<Uri[]> callback = handed::add;
        // With no callback waiting, a result must be ignored without throwing.
        panel.onActivityResult(PanelActivity.FILE_CHOOSER_REQUEST, Activity.RESULT_CANCELED, null);  // none waiting: dropped

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 so the permission branch runs, and it is restored right after so
        // the later steps run at the default level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);     // before Android 11 storage permission is asked
        assertFalse(chrome.onShowFileChooser(web, callback, null));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(panel).getLastRequestedPermission().requestedPermissions[0]);
        // The only activity started for a result is the permission request, not the chooser.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(panel).getNextStartedActivityForResult().intent.getAction());

        assertTrue(chrome.onShowFileChooser(web, callback, null));               // from 11 on it is neither granted nor needed
        ShadowActivity.IntentForResult chooser = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Seleccionar archivo", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/images/1");
        // receiveResult sends the result to onActivityResult with the request code that was used.
        // The picked data URI reaches the page as a one-element array.
        shadowOf(panel).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, handed.get(0));
        // After the pick, the status bar colour is colorPrimary.
        assertEquals(panel.getResources().getColor(R.color.colorPrimary), panel.getWindow().getStatusBarColor());

        chrome.onShowFileChooser(web, callback, null);         // cancelled: the page gets null
        shadowOf(panel).receiveResult(shadowOf(panel).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(handed.get(1));
    }

    /**
     * Opens a fresh panel on each call and raises an alert or a confirm. It checks the title, and
     * that only the alert can be cancelled. It then presses back when button is 0, or else clicks
     * the given button. The AlertDialog button constants are all negative, so 0 cannot clash with
     * them. The looper is idled so the click handlers have run before the result is returned.
     */
    static JsResult answer(boolean confirm, int button) {
        PanelActivity panel = open("acme");
        WebView web = panel.findViewById(R.id.webView);
        // The receiver does nothing; the shadow records whether the result was confirmed or
        // cancelled.
        JsResult result = new JsResult(r -> { });
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(confirm ? chrome.onJsConfirm(web, "", "¿Seguro?", result) : chrome.onJsAlert(web, "", "Hecho", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(confirm ? "Confirmar" : "Advertencia",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(!confirm, shadowOf(dialog).isCancelable());
        if (button == 0) dialog.onBackPressed(); else dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void jsAlertAndConfirmAnswerThePage() {
        assertTrue(answer(false, AlertDialog.BUTTON_POSITIVE).getResult());
        assertTrue(shadowOf(answer(false, 0)).wasCancelled());                  // alert left with back
        assertTrue(answer(true, AlertDialog.BUTTON_POSITIVE).getResult());
        // The negative button on a confirm cancels, so getResult is false.
        JsResult cancelled = answer(true, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
        assertFalse(cancelled.getResult());
    }

    static JSInterface bridge(WebView web) {              // what the page calls as window.JSInterface
        return (JSInterface) shadowOf(web).getJavascriptInterface("JSInterface");
    }

    /**
     * Goes through the MainActivity login, so the panel receives the launching intent's extras the
     * same way a real notification tap passes them.
     */
    static WebView loginAndCallBridge(Intent notificationTap) {
        MainActivity main = MainActivityTest.launch(notificationTap);
        PanelActivity panel = open(MainActivityTest.login(main, "acme"));
        WebView web = panel.findViewById(R.id.webView);
        bridge(web).gotoComprasByNotification();
        return web;
    }

    @Test
    public void bridgeOpensNotifiedPurchaseOnce() {
        WebView web = loginAndCallBridge(new Intent().putExtra("compraid", "77"));
        // The id is quoted and URL-encoded, so %2277%22 carries "77" into
        // utils_gotoComprasByNotification.
        assertEquals("javascript:utils_gotoComprasByNotification(%2277%22)", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("http://www.portal.example/acme/compras");
        // A second call loads nothing, so the last URL stays the one loaded by hand. The purchase
        // is opened only once.
        bridge(web).gotoComprasByNotification();
        assertEquals("http://www.portal.example/acme/compras", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bridgeWithoutPurchaseLoadsNothing() {
        WebView web = loginAndCallBridge(new Intent().putExtra("google.message_id", "0:1"));
        // Without "compraid" the bridge loads nothing, and the panel address stays the last URL.
        assertEquals("https://www.portal.example/acme", shadowOf(web).getLastLoadedUrl());
    }
}
