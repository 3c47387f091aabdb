/*
 * Runs the settings screen, where the user either turns on demo mode or enters a server address
 * and an access code. init first starts a background fetch of offices when online, then looks up
 * the views, wires listeners, restores the saved URL and code, and lays the screen out from the
 * stored demo flag. Each edit of the address starts a ValidateURLTask whose reply reaches
 * OnValidateURLTaskResult; that saves the URL and unlocks the code field. Save hands the code to
 * ValidateCodeTask, and WSResult turns a code-check reply into a dialog. The demo flag lives only
 * in PrefManager, so it must be written there before the layout is redrawn.
 */
package pl.VALDATRO.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.getoffice.GetOfficesTask;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;
import pl.VALDATRO.lib.validetecode.ValidateCodeTask;


/**
 * SelectOfficeActivity is a subtype of this screen, so the instanceof checks in validateServer and
 * setOffices change behaviour when that subclass is running.
 */
public class SettingsActivity extends AppCompatActivity {

    Button save, demo, continue_button, advanced, urzad;
    EditText serverEdit;
    /**
     * Filled by setOffices and null until that is called; the demo button passes it to
     * SelectOfficeActivity whatever its state.
     */
    ArrayList<Office> offices;
    boolean checked;
    LinearLayout form;
    TextView info;
    TextInputLayout  serverLayoutName;
    public EditText code;

    /**
     * Kept as a plain View because only an EditText gets copied into serverEdit, so code that
     * reads the address checks serverEdit for null.
     */
    View server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        init();

    }

    /**
     * The findViewById lookups must come before the demoChecked calls, because demoChecked touches
     * server, code, info, demo, save, continue_button and form.
     */
    public void init() {

        if (Network.checkInternetConnection(this, true)) {

            String uuid = Application.getUUID(this);
            String gcm = PrefManager.getGCM(this);
            GetOfficesTask getOffices = new GetOfficesTask();
            // Gives the task a reference back to this activity for its result.
            getOffices.sa = this;
            getOffices.execute(uuid, gcm);
        }


        demo = findViewById(R.id.demo_button);
        continue_button = findViewById(R.id.continue_button);
        advanced = findViewById(R.id.Advanced);
        form = findViewById(R.id.form);
        info = findViewById(R.id.info);
        save = findViewById(R.id.SaveSettings);
        server = findViewById(R.id.input_server_url);

        if (server instanceof EditText) {
            serverEdit = (EditText) server;
        }

        server.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The hint is only shown outside demo mode, because in demo mode info holds the
                // demo text.
                if (!isChecked()) {
                    if (hasFocus) {
                        info.setText(getResources().getString(R.string.info_url));
                        info.setVisibility(View.VISIBLE);
                    } else {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        });

        code = findViewById(R.id.input_server_code);

        code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!isChecked()) {
                    if (hasFocus) {
                        info.setText(getResources().getString(R.string.info_code));
                        info.setVisibility(View.VISIBLE);
                    } else {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Both setChecked and the branch below draw the layout from the flag read by isChecked,
        // which is the stored preference.
        setChecked(PrefManager.getDemo(this));

        if (isChecked()){
            demoChecked(true);
        }else {
            demoChecked(false);
        }

        if (urzad != null) {
            urzad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SettingsActivity.this, SelectOfficeActivity.class);
                    intent.putParcelableArrayListExtra("Offices", offices);
                    startActivityForResult(intent, 888);
                    finish();
                }
            });
        }

        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }

        });

        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving demo mode writes false first, so that demoChecked and later reads see
                // the new state; then it opens office selection with request code 888 and closes
                // this screen.
                if (isChecked()) {
                    PrefManager.setDemo(SettingsActivity.this, false);
                    demoChecked(false);

                    Intent intent = new Intent(SettingsActivity.this, SelectOfficeActivity.class);
                    intent.putParcelableArrayListExtra("Offices", offices);
                    startActivityForResult(intent, 888);
                    finish();

                } else {
                    // Entering demo mode clears the stored URL and code, so no server settings
                    // remain from before.
                    PrefManager.setDemo(SettingsActivity.this, true);
                    PrefManager.setURL(SettingsActivity.this, null);
                    PrefManager.setCode(SettingsActivity.this, null);
                    finish();
                }
            }
        });

        demo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction()== MotionEvent.ACTION_UP)
                {
                    demo.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    demo.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorPressed));
                }
                // Returning false lets the click listener still run; this listener only tints the
                // button while it is pressed.
                return false;
            }
        });


        if (serverEdit!=null) {
            // Fires on every edit, so each keystroke starts a separate URL check in the
            // background.
            serverEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    validateServer();
                }
            });

        }

        save.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction()== MotionEvent.ACTION_UP)
                {
                    save.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    save.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorPressed));
                }
                return false;
            }
        });


        // The code field stays disabled until the app is configured; a successful URL check
        // enables it again.
        if(!PrefManager.getIsConfigured(this)){
            code.setEnabled(false);
        }

        String codePref = PrefManager.getCode(this);
        if (codePref!=null && !codePref.trim().isEmpty()) {
            code.setText(codePref);
        }

        serverLayoutName = findViewById(R.id.input_layout_name);

        String url = PrefManager.getURL(this);
        if (url != null && !url.trim().isEmpty()) {

            if (serverEdit!=null) {
                // The TextWatcher is already attached, so restoring the saved URL here also starts
                // a URL check.
                serverEdit.setText(url);
            }

        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Outside demo mode an empty code is stored as "" and the screen closes with no
                // network call; a non-empty code is sent for checking with "true". In demo mode
                // Save just closes.
                if (!isChecked()) {

                    if (code.getText().toString()!=null && code.getText().toString().length()==0){
                        PrefManager.setCode(SettingsActivity.this, "");
                        finish();
                    }else {
                        validate("true");
                    }

                } else {
                    finish();
                }

            }

        });

    }

    /**
     * Does nothing when offline. The address, code text, GCM id, UUID and the check flag go to the
     * task in that order.
     */
    public void validate(String withCheck) {

        if (Network.checkInternetConnection(this, true)) {
            String adr = getServerAddress();

            if (adr!=null) {
                ValidateCodeTask validateCodeTask = new ValidateCodeTask();
                validateCodeTask.sa = this;
                String gcm = PrefManager.getGCM(this);
                String uuid = Application.getUUID(this);
                validateCodeTask.execute(adr, code.getText().toString(), gcm, uuid, withCheck);
            }
        }
    }

    /**
     * Never returns null; it gives "" when the server view is not an EditText.
     */
    @NonNull
    public String getServerAddress() {
        String serverValue = "";
        if (serverEdit != null) {
            serverValue = serverEdit.getText().toString();
        }
        return serverValue;
    }

    private void setChecked(boolean demo) {

        if (isChecked()){
            demoChecked(true);
        }else {
            demoChecked(false);
        }
    }

    /**
     * true locks both inputs, shows the demo text and the continue button, and hides Save and the
     * form. false does the reverse and hides info until a field gets focus.
     */
    private void demoChecked(boolean checked) {

        server.setEnabled(!checked);
        code.setEnabled(!checked);

        if(!checked){
            info.setText(getResources().getString(R.string.info_url));
            demo.setText(getResources().getString(R.string.demo));
            save.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            continue_button.setVisibility(View.GONE);
            form.setVisibility(View.VISIBLE);
        }else{
            // The Advanced view may be absent from the layout, hence the null check.
            if (advanced != null) {
                advanced.setVisibility(View.INVISIBLE);
            }
            info.setVisibility(View.VISIBLE);
            continue_button.setVisibility(View.VISIBLE);
            info.setText(getResources().getString(R.string.info_demo));
            demo.setText(getResources().getString(R.string.no_demo));
            save.setVisibility(View.GONE);
            form.setVisibility(View.GONE);
        }
    }

    /**
     * Always returns true; the real result arrives later through OnValidateURLTaskResult.
     */
    private boolean validateServer() {

        if (!(this instanceof SelectOfficeActivity)) { // no URL check on the office selection screen
            if (Network.checkInternetConnection(this, true)) {
                ValidateURLTask validateURLTask = new ValidateURLTask();
                // sa receives the callback, while activity is passed on to the network call.
                validateURLTask.sa = this;
                validateURLTask.activity = this;
                String gcm = PrefManager.getGCM(this);
                String uuid = Application.getUUID(this);
                validateURLTask.execute(getServerAddress(), gcm, uuid);
            }
        }
        return true;
    }

    /**
     * The reply is parsed by ValidateCodeResponse.Verify. If it is invalid, the positive button
     * only closes the dialog so the user can correct the code, and the negative one closes the
     * screen. If it is valid, the typed code is stored and OK closes the screen.
     */
    public void WSResult(String result) {

        String message;

        ValidateCodeResponse.Verify ver = new ValidateCodeResponse.Verify();
        ver.setResponse(result);
        ver.parseResponse();

        message = ver.message;

        if(!ver.isValid){
            // A null message becomes "" so that the dialog text does not begin with "null".
            if(message==null){
                message = "";
            }
            new AlertDialog.Builder(this)
                    .setTitle("Weryfikacja kodu")
                    .setMessage(message + "\nCzy chcesz kontynuować?")
                    .setPositiveButton(R.string.correct, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .setNegativeButton(R.string.exit_demo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,  int id) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

        } else {
            PrefManager.setCode(this, code.getText().toString());
            new AlertDialog.Builder(this)
                    .setTitle("Weryfikacja kodu")
                    .setMessage(message + "\n ")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
    }

    public void OnValidateURLTaskResult(String result) {

        // Only the exact string "success" counts; any other value, null included, marks the field
        // with an error and locks the code field.
        if ("success".equals(result)) {

            serverLayoutName.setError("");

            if (!isChecked()) {
                code.setEnabled(true);
            }

            // Stores the text the field holds when the reply arrives.
            PrefManager.setURL(this, getServerAddress());

        } else {

            serverLayoutName.setError("Nie prawidłowy adres");
            code.setEnabled(false);
        }
    }

    /**
     * Not cached: each call reads the stored demo flag again.
     */
    public boolean isChecked() {
        return PrefManager.getDemo(this);
    }

    /**
     * Stores the list; on the office selection screen it also fills that screen's combo.
     */
    public void setOffices(ArrayList<Office> offices) {

        this.offices = offices;

        if (this instanceof SelectOfficeActivity) {
            ((SelectOfficeActivity) this).initCombo(offices);
        }
    }

}
