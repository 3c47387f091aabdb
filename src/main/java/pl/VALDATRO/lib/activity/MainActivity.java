/*
 * Hosts the app's content in one WebView whose start page depends on the application state read in
 * init: the stored server's mobile home, a demo home plus the settings screen, or a local page
 * asking for a code. setAddress performs each remote load, appending the device UUID and, when
 * set, the saved code to the path. When the connectivity check fails or the main frame fails to
 * load, it falls back to a local spinner page and a refresh panel. The refresh button, popup menu,
 * settings result and code-check result all re-enter init or setAddress, so the page is rebuilt
 * from current preferences each time.
 */
package pl.VALDATRO.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Base address used by the Demo state, and by menu items when no server URL is stored.
     */
    private String demo = "http://www.demo-portal.example";
    private WebView webview;
    private CoordinatorLayout coordinatorLayout;
    Application app;
    public static String htmlDemo = "<h1>To jest strona demo IterumMobile</h1>\n" +
            "<p>Aplikacja jest nie skofigurowana.</p>\n" +
            "<p>W celu konfiguracji wejdz w ustawienia aplikacji podaj adres serwera i kod autoryzacyjny.</p>";

    /**
     * setNoCode loads this with loadData in the WaitingForCode state, so it shows without any
     * network request.
     */
    public static String htmlNoCode = "<h1>To jest strona  IterumMobile</h1>\n" +
            "<p>Nie podano kodu .</p>\n" +
            "<p>W celu konfiguracji wejdz w ustawienia aplikacji podaj kod autoryzacyjny.</p>";


    Button menuButton;
    Button refreshBtn;
    RelativeLayout refreshPanel;
    RelativeLayout webViewPanel;


    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        intent.getStringExtra("url");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app must be set before init runs, since init both updates and reads the application
        // state through it.
        app =Application.getInstance();
        setContentView(R.layout.activity_main);
        final Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        menuButton = findViewById(R.id.menuButton);
        refreshBtn = findViewById(R.id.refresh_button);
        refreshBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the page from the current state without opening settings; in the
                // ReadyToUse and Demo states setAddress swaps the refresh panel back out when the
                // connection is available.
                init(false);
            }
        });

        menuButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                popup.setOnMenuItemClickListener(MainActivity.this);

                inflater.inflate(R.menu.bottom_menu, popup.getMenu());
                popup.show();
            }
        });
        // Only tints the button on press and release; returning false leaves the event unconsumed,
        // so the click listener still runs init.
        refreshBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
              if(event.getAction()==MotionEvent.ACTION_UP){
                  refreshBtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
              }
              else
              if(event.getAction()==MotionEvent.ACTION_DOWN){
                  refreshBtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPressed));
              }
                return false;
            }
        });

        refreshPanel = findViewById(R.id.refresh_panel);
        webViewPanel = findViewById(R.id.WebViewPanel);

        // The WebView has to be stored before init, which configures it through getWebview.
        setWebview(findViewById(R.id.webView));
        // true lets the Demo state open the settings screen on this first start; later re-inits
        // pass false so coming back from settings does not reopen it.
        init(true);


        // The extra is a path relative to the stored base, e.g. base B and extra "/doc/5" load B +
        // "/doc/5/" + UUID; because this runs after init, it replaces the state's start page.
        if (url!=null) {
            String LoadUrl = PrefManager.getURLHttp(this);
            setAddress(LoadUrl + url);
        }


    }


/**
 * Reinstalls the download listener and WebView client on every call, then loads the start page for
 * the current state; a state outside the three cases below leaves the current page as it is.
 */
private void init(boolean showInfo){
    getWebview().setDownloadListener(new DownloadListener() {
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are handed to whichever app handles ACTION_VIEW for the URL instead of
            // being kept in the WebView.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    });

    getWebview().setWebViewClient(new WebViewClient() {
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
             // Both buttons call handler.cancel(), so the page with the invalid certificate is not
             // loaded; the close button also finishes the activity.
             new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Weryfikacja ceryfikatu SSL")
                    .setMessage("Certyfikat jest nie prawidłowy.\nStrona nie zostanie wczytana.\nCzy chcesz kontynuować?")
                    .setPositiveButton("Kontynuuj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    })
                    .setNegativeButton("Zamknij", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show(); 
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // Only a failure of the top-level page swaps in the refresh panel; failing images or
          // scripts inside a page leave it on screen.
          if (request.isForMainFrame()) setRefreshVisible();
        }
    });
        getWebview().getSettings().setJavaScriptEnabled(true);

        // Called before getApplicationState, so the switch sees the state as it stands after this
        // call.
        app.setApplicationStateInternal(this);

        String url = PrefManager.getURLHttp(MainActivity.this);

    switch (app.getApplicationState()) {

            case ReadyToUse : {
                setMain(url);
                break;
            }
            case Demo : {
                if (showInfo)ShowSettings();
                setDemo();

                break;
            }
            case WaitingForCode : {
                setNoCode();
                break;
            }

        }
    }

    private void setMain(String url) {
        // E.g. base B becomes B + "/mobilehome", which setAddress then extends with the UUID and
        // code.
        setAddress(url + "/mobilehome");
    }




    /**
     * Puts a CSS spinner in the WebView and shows the refresh panel in place of the WebView panel;
     * setWebViewPanelVisible reverses the panels on the next setAddress that finds a connection.
     */
    private void setRefreshVisible() {
        String loaderHtml = "<html>\n" +
                " <head>\n" +
                "<style>\n" +
                ".loader {\n" +
                "    left:50%;\n" +
                "\ttop:50%;\n" +
                "position:absolute;\n" +
                "   \n" +
                "    border: 16px solid #232323; /* Light grey */\n" +
                "    border-top: 16px solid #636363; /* Blue */\n" +
                "    border-radius: 50%;\n" +
                "    width: 40px;\n" +
                "    height: 40px;\n" +
                "    animation: spin 2s linear infinite;\n" +
                "margin:-20px 0 0 -20px;\n" +
                "}\n" +
                "\n" +
                "@keyframes spin {\n" +
                "    0% { transform: rotate(0deg); }\n" +
                "    100% { transform: rotate(360deg); }\n" +
                "}\n" +
                "</style>\n" +
                "<script>\n" +
                "\n" +
                "</script>\n" +
                "</head>\n" +
                "<body>\n" +
                " <div class=\"loader\"></div>\n" +
                "</body></html>";
        getWebview().loadData(loaderHtml, "text/html",null);
        refreshPanel.setVisibility(View.VISIBLE);
        webViewPanel.setVisibility(View.GONE);
    }
    private void setWebViewPanelVisible() {
        refreshPanel.setVisibility(View.GONE);
        webViewPanel.setVisibility(View.VISIBLE);
    }


    private void setDemo() {
        setAddress(demo + "/mobilehome");
    }

    private void setNoCode(){
        getWebview().loadData(htmlNoCode,"text/html","UTF-8");
    }

    public WebView getWebview() {
        return webview;
    }

    /**
     * Loads url + "/" + UUID, adding "/" + code only when the saved code is non-blank; e.g.
     * "B/mobilehome" with UUID u1 and code 42 becomes "B/mobilehome/u1/42", and with a blank code
     * "B/mobilehome/u1". Without a connection nothing is loaded and the refresh panel is shown.
     */
    public void setAddress(String url){
        if ( Network.checkInternetConnection(this, false)) {
            // Panels are switched before loading so a page reached after an earlier failure
            // replaces the spinner.
            setWebViewPanelVisible();
            String uid = Application.getUUID( this);
            String code = PrefManager.getCode( this);
            if (getWebview() != null) {
                url = url + "/" + uid;
                if (code != null && !code.trim().isEmpty()) {
                    url = url + "/" + code;
                }

                getWebview().loadUrl(url);
            }
        }
        else {
            setRefreshVisible();
        }
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    @Override
   protected void onActivityResult(int requestCode, int resultCode,
                                   Intent data) {
        // 999 is the request code from ShowSettings; any result, including a cancel, re-runs init
        // with showInfo false so new settings apply without reopening settings. Other codes, such
        // as 888 from ShowReport, are ignored.
        switch (requestCode) {
            case 999:
                init(false);
                break;
        }
    }

    /**
     * Parses a code-check response and shows its message, with an alert icon when invalid and an
     * info icon when valid; both paths call init(false) at once rather than on dismissal, so the
     * page reloads under the dialog.
     */
    public void WSResult(String result){
        ValidateCodeResponse.Verify v = new ValidateCodeResponse.Verify();
        v.setResponse(result);
        v.parseResponse();
        String message = v.message;
        if (!v.isValid){
            new AlertDialog.Builder(this)
                    .setTitle("Weryfikacja kodu")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


            init(false);
        }
        else{
            new AlertDialog.Builder(this)
                    .setTitle("Weryfikacja kodu")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            init(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        String url = PrefManager.getURLHttp(MainActivity.this);
        // Without a stored server, menu navigation targets the demo base.
        if (url == null) url = demo;
        String title = item.getTitle().toString();
        // Items are matched by their displayed title, so changing a title in the menu resource
        // stops that item from routing; an unknown title returns false.
        if (title.equals( "START")) {
            setMain(url);
            result=true;
        }
        else if (title.equals( "Kategorie")) {
            setAddress(url + "/mobilecategory");
            result=true;
        }
        else if (title.equals("Ulubione")) {
            setAddress(url + "/mobilebookmarks");
            result=true;
        }
        else if (title.equals("Ustawienia")) {
            ShowSettings();
            result=true;
        }
        else if (title.equals("Pomoc")) {
            setAddress(url + "/help");
            result=true;
        }else if (title.equals("Zgłoś")) {
            ShowReport();
            result=true;
        }
        return result;
    }




private void ShowReport() {
    // The report screen opens only when the preference enables it; its 888 result is not acted on
    // in onActivityResult.
    if (PrefManager.getReportEnable(this)){
    Intent intent = new Intent(this, ReportActivity.class);
    startActivityForResult(intent, 888);
}
else {
        new AlertDialog.Builder(this)
                 .setTitle("Zgłoś")
                 .setMessage("Funkcjonalność jest nieaktywna")
                 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        
                     }
                 })
                 .setIcon(android.R.drawable.ic_dialog_alert)
                 .show();
     }
    }

private void ShowSettings() {
    
    Intent intent = new Intent(this, SelectOfficeActivity.class);

    // 999 is the code onActivityResult checks to re-run init once settings close.
    startActivityForResult(intent, 999);
}


    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; the exit confirmation appears only when there is
        // no page to go back to.
        if(getWebview().canGoBack()){
            getWebview().goBack();
        } else {

            new AlertDialog.Builder(this)
                    .setTitle("Zamknij")
                    .setMessage("Czy chcesz zamknąć aplikację?")
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


        }
    }
}
