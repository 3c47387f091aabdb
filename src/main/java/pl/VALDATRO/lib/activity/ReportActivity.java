/*
 * Shows the portal's report page for this install in a full-screen WebView with JavaScript turned
 * on.
 */
package pl.VALDATRO.lib.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.PrefManager;

/**
 * The portal's report page, at the stored address as MainActivity.setAddress builds it.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String url = PrefManager.getURLHttp(this) + "/mobilereport/" + Application.getUUID(this);
        String code = PrefManager.getCode(this);
        if (code != null && !code.trim().isEmpty()) {
            url = url + "/" + code;
        }
        webView.loadUrl(url);
    }
}
