/*
 * Hosts a WebView that shows the portal page for the virtual name passed in the launching intent
 * and links that page to the device. The WebViewClient sends link loads through handleWebLoading,
 * which clears the saved name on logout or not-found URLs and hands outside links to other apps.
 * The WebChromeClient turns page file inputs into a system image chooser and shows JavaScript
 * alert and confirm as native dialogs. The chooser's answer returns in onActivityResult. vn, prefs
 * and the two pending file callbacks are state shared by these callbacks, and onCreate sets vn and
 * prefs before the first URL loads.
 */
package com.mivifen.panelxpress;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

public class PanelActivity extends AppCompatActivity implements JSInterfaceListener {

    WebView webView;
    /**
     * Single-Uri callback stored by openFileChooser; the pre-Lollipop branch of onActivityResult
     * answers it and then clears it.
     */
    private ValueCallback<Uri> wv_file_message;
    /**
     * Callback of the chooser request that is currently open; it stays non-null until
     * onActivityResult answers it or a new request cancels it.
     */
    private ValueCallback<Uri[]> wv_file_path;
    /**
     * Request code that marks chooser results in onActivityResult.
     */
    public final static int FILE_CHOOSER_REQUEST = 1;
    /**
     * Permission request code, and also the value check_permission maps to WRITE_EXTERNAL_STORAGE.
     */
    public final static int FILE_PERMISSION = 2;
    /**
     * Static, so both values outlive this instance. landingCompra keeps its old value when a later
     * intent carries no compraid key.
     */
    public static String landingCompra = "", vn = "";
    SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel);
        ActionBar actionBar = getSupportActionBar();
        if (null!= actionBar) {
            actionBar.hide();
        }

        Bundle bun = getIntent().getExtras();

        if(bun!=null){      // Puede existir compra.
            try {
                // Guardamos en la landingCompra del activity principal la id de la compra
                // Si está vacío, no pasamos a Compras
                if (bun.containsKey("compraid")) {
                    // The default also covers a key present with a null value, as MainActivity can
                    // send; such a purchase id is stored as "".
                    landingCompra = bun.getString("compraid", "");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Login en la App
        prefs = getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE);
        vn = getIntent().getStringExtra("virtualname");
        String url = "https://www.portal.example/" + vn;

        ProgressBar progressBar = this.findViewById(R.id.progressBar);
        webView = this.findViewById(R.id.webView);
        JSInterface jsi = new JSInterface(this);                    // Nos sincronizamos con la Interfaz Web

        webView.getSettings().setJavaScriptEnabled(true);     // JS en el WebView
        // Exposes jsi to page scripts under the global name JSInterface; this works only because
        // JavaScript is enabled on the line above.
        webView.addJavascriptInterface(jsi, "JSInterface");         // JSInterface del WebView
        webView.getSettings().setDomStorageEnabled(true);           // LocalStorage del WebView

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);    // Desactivamos Safe Browsing
        }

        // ProgressBar visible mientras carga el WebView
        XpressWebViewClient webViewClient = new XpressWebViewClient(progressBar) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {      // Captación de enlaces y apertura en dispositivo
                // KITKAT_WATCH is 20 and LOLLIPOP is 21, so this test holds only on API 21. There
                // the WebView loads every URL itself and handleWebLoading's logout, not-found and
                // external-link handling does not run.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                    return false;  // En Android 21 dejamos que el WebView cargue la URL
                }else {
                    return handleWebLoading(webView, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {        // Captación de enlaces y apertura en dispositivo
                // Request-based variant of the same hook; it hands the URL string to the same
                // shared handler.
                return handleWebLoading(webView, webResourceRequest.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };

        webView.setWebViewClient(webViewClient);

        WebChromeClient chromeClient = new WebChromeClient() {

            // Rellenar archivos
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // On API 30 and above the chooser opens without a permission check; below that, it
                // needs WRITE_EXTERNAL_STORAGE, which check_permission(2) tests.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || check_permission(FILE_PERMISSION)) {       // Desde Android 11 el selector no necesita permiso
                    if(wv_file_path != null){
                        // Answers any earlier request with null so the page's earlier file input
                        // is closed before its callback is replaced.
                        wv_file_path.onReceiveValue(null);
                    }
                    wv_file_path = filePathCallback;
                    Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                    picker.setType("image/*");
                    Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                    chooser.putExtra(Intent.EXTRA_INTENT, picker);
                    chooser.putExtra(Intent.EXTRA_TITLE, "Seleccionar archivo");
                    // Only images are offered; onActivityResult later passes the pick to
                    // wv_file_path.
                    startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
                } else {
                    get_permissions();
                    // Returning false tells the WebView no callback will be answered, so the user
                    // has to pick again after granting the permission.
                    return false;
                }
                return true;
            }

            // Keeps the single-Uri callback for the pre-Lollipop result path. Multiple selection
            // is requested, but that path reads only data.getData(), so at most one Uri comes
            // back.
            public void openFileChooser(ValueCallback<Uri> file_message, String acceptType, String capture){
                wv_file_message = file_message;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(i, FILE_CHOOSER_REQUEST);
            }

            // Alertas de Javascript (Alert de JavaScript)
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Native alert: OK confirms the result, and dismissing it with back cancels it.
                // Returning true tells the WebView this code answers the result, and the script
                // waits until then.
                new AlertDialog.Builder(PanelActivity.this)
                        .setTitle("Advertencia")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

            // Confirm de JavaScript
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Native confirm. It cannot be dismissed outside its buttons, so the script always
                // gets exactly one confirm or cancel.
                new AlertDialog.Builder(PanelActivity.this)
                        .setTitle("Confirmar")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

        };

        webView.setWebChromeClient(chromeClient);

        webView.loadUrl(url);       // Nos conectamos al Virtual Name
    }

    @Override
    public void loadUrlToWebView(String url) {                  // Establecemos el método abstracto para sincronizarnos con la webview
        // Callers may run off the UI thread, and the WebView must be used on the UI thread, so the
        // load is posted there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From API 21 on, every result also reapplies the status bar colour. The pending
        // multi-file callback is then answered whatever the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            Uri[] results = null;
            // Results stay null unless the chooser returned OK with a data Uri. For example,
            // backing out of the picker gives RESULT_CANCELED, and null tells the page no file was
            // chosen.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILE_CHOOSER_REQUEST) {
                    if (data != null && data.getData() != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

            }
            if (wv_file_path != null) wv_file_path.onReceiveValue(results);
            // Clearing the callback stops the next onShowFileChooser from cancelling a request
            // that is already answered.
            wv_file_path = null;
        } else {
            if (requestCode == FILE_CHOOSER_REQUEST) {
                Uri result = null;
                // On a failed or cancelled pick the single callback receives null.
                if (data != null && resultCode == Activity.RESULT_OK)
                    result = data.getData();

                if (wv_file_message != null) wv_file_message.onReceiveValue(result);
                wv_file_message = null;
            }
        }
    }

    /**
     * Asks for both storage permissions under request code 2; the answer arrives under that code.
     */
    public void get_permissions(){
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, FILE_PERMISSION);
    }

    public boolean check_permission(int permission){
        boolean return_value = false;
        // Code 1 checks READ_EXTERNAL_STORAGE and code 2 checks WRITE_EXTERNAL_STORAGE; any other
        // code returns false.
        switch (permission) {
            case 1:
                return_value = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                break;
            case FILE_PERMISSION:
                return_value = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                break;
        }
        return return_value;
    }


    ///////////////////////// v CLASES AUXILIARES v /////////////////////////

    private boolean handleWebLoading(WebView view, String url){       // Procesamiento compartido entre los Callbacks de carga de URL

        if(url.contains(vn + "/auth")){
            // Cerramos sesión
            // Borramos el Virtual Name
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("virtualname", "");
            // commit writes synchronously, so MainActivity sees the empty name and shows its form
            // instead of reopening the panel.
            editor.commit();

            if(!vn.isEmpty()) {         // Matamos ahora la notificación FCM
                // Drops the topic named from the virtual name, so this device stops receiving that
                // panel's notifications; the check skips an empty name.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(vn + "_panelxpressapp");
            }

            // Loads the logout URL explicitly and returns true, so the original navigation is
            // replaced by this load.
            view.loadUrl(url);
            return true;
        }  else if(url.contains("/notfound")){
            // Virtual name no encontrado
            // Borramos el Virtual Name
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("virtualname", "");
            editor.commit();

            // After clearing the unknown name, the user goes back to the entry form, and this
            // screen closes.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        } else if(!url.contains("portal.example")){
            try {
                // Any URL outside the portal host opens in another app; when no app can handle it,
                // the error is only logged and the WebView still does not load it.
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)) );
            } catch (ActivityNotFoundException e) {     // Ninguna app abre este enlace
                e.printStackTrace();
            }
            return true;
        } else {
            // Other portal URLs are left to the WebView to load normally.
            return false;
        }

    }
}
