/*
 * Exposes two methods to the panel page's JavaScript and shares state with PanelActivity through
 * its static fields landingCompra and vn; one hands a pending purchase id back to the page, the
 * other saves the panel name and subscribes to its FCM topic.
 */
package com.mivifen.panelxpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

class JSInterface {
    private Context context;
    private JSInterfaceListener JSIListener;

    JSInterface(Context context) {
        this.context = context;
        // Throws ClassCastException unless the context passed in implements JSInterfaceListener.
        JSIListener = (JSInterfaceListener) context;    // Nos sincronizamos con PanelActivity
    }

    @JavascriptInterface
    public void gotoComprasByNotification () {                          // Nos vamos a Compras. id de la compra en PanelActivity
        if (!PanelActivity.landingCompra.isEmpty()) {
            // JSONObject.quote turns the id into a quoted JavaScript string literal, and
            // Uri.encode percent-encodes it so the literal survives as part of a javascript: URL.
            JSIListener.loadUrlToWebView("javascript:utils_gotoComprasByNotification(" + Uri.encode(JSONObject.quote(PanelActivity.landingCompra)) + ")");
            // Cleared so the same id triggers the jump only once.
            PanelActivity.landingCompra = "";
        }
    }

    @JavascriptInterface
    public void storeVirtualName () {                                   // Guardamos el Virtual Name y nos suscribimos a su tema FCM
        SharedPreferences settings = context.getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("virtualname", PanelActivity.vn);
        // commit writes synchronously, so MainActivity finds the name on the next launch; the
        // topic string matches the one unsubscribed on logout in PanelActivity.
        editor.commit();

        FirebaseMessaging.getInstance().subscribeToTopic(PanelActivity.vn + "_panelxpressapp");
    }
}
