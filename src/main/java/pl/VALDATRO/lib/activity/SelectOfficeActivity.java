/*
 * Lets the user choose an office from a spinner and stores it as the server to use. The list comes
 * first from the "Offices" intent extra and can be replaced by initCombo, which may be called off
 * the UI thread. Picking an office other than the stored one shows a progress dialog and starts a
 * ValidateURLTask, whose answer arrives in OnValidateURLTaskResult. That method applies the choice
 * at once on first setup and asks for confirmation otherwise. Applying a valid office saves its
 * URL and caption, clears the saved code and starts tasks that deselect the old office and set the
 * new one.
 */
package pl.VALDATRO.lib.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.DeselectOfficeTask;
import pl.VALDATRO.lib.validetecode.SetOfficeTask;


public class SelectOfficeActivity extends SettingsActivity{
    TextView errorUrl;
    Spinner offices;

    ArrayAdapter<Office> adapter;
    ProgressDialog progressDialog;
    /**
     * Set only by initCombo; the deselect loop uses it to find the previous office's id and skips
     * that step while it is null.
     */
    private ArrayList<Office> loadedOffices;
    /**
     * Last position handled by the selection listener; -1 lets the first callback through.
     */
    private int selectedPosition = -1;

    Button advanced;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_office);
        Intent intent=  getIntent();
        errorUrl = findViewById(R.id.errorUrl);
        ArrayList<Office> officesList = intent.getParcelableArrayListExtra("Offices");
        advanced = findViewById(R.id.Advanced);
        offices=findViewById(R.id.input_server_url);
        // An already configured app hides the office label, input layout, Advanced and demo
        // buttons, and enables the code field directly.
        if (PrefManager.getIsConfigured(this)){

            TextView lbl = findViewById(R.id.selectOfficeLbl);
            lbl.setVisibility(View.GONE);
            TextInputLayout ti = findViewById(R.id.input_layout_name);
            ti.setVisibility(View.GONE);
            advanced.setVisibility(View.GONE);
            Button demoButton = findViewById(R.id.demo_button);
            demoButton.setVisibility(View.GONE);
            code.setEnabled(true);
        }
        // Limit the height of the spinner's drop-down list via its private popup field
        try {
            // Any failure, such as a missing field or one that is not a ListPopupWindow, is
            // swallowed and the drop-down keeps its default height.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(offices);
            // ListPopupWindow.setHeight takes pixels.
            popupWindow.setHeight(500);

        }catch ( NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e){

        }
        // Tints the spinner's background drawable white.
        offices.getBackground().setColorFilter(ContextCompat.getColor(this,R.color.white), PorterDuff.Mode.SRC_ATOP);
        adapter = new ArrayAdapter<>(this, R.layout.ofice_item);
        if (officesList!=null) adapter.addAll(officesList);
        offices.setAdapter(adapter);
        // Runs before the listener is attached; the spinner's later callback for this position
        // finds the office already stored and starts no check.
        officeFromPref();

        offices.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // The spinner may report one selection twice; only a change starts a check.
                        if (position == selectedPosition) return;
                        selectedPosition = position;
                        Office o =    (Office)offices.getSelectedItem();
                        // The stored office fails this test, so restoring a selection never starts
                        // a check.
                        if (!isSelected(o)){
                            PrefManager.getGCM(SelectOfficeActivity.this);
                            // Entries without a URL, such as initCombo's blank first item, are
                            // never validated.
                            if (o!=null && o.Url != null && !o.Url.isEmpty()){
                                progressDialog = ProgressDialog.show(SelectOfficeActivity.this, "",
                                        "Weryfikacja urzędu");
                                // The progress dialog is dismissed either in validateServer when
                                // offline or in OnValidateURLTaskResult.
                                validateServer(o.Url);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // With nothing selected the code field is disabled.
                        code.setEnabled(false);
                    }

                });


        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectOfficeActivity.this, SettingsActivity.class);
                // Opens the full settings screen and closes this one.
                startActivityForResult(intent, 888);
                finish();
            }
        });
        init();
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Matches the stored office by caption, not URL, selecting the first match and enabling the
     * code field; if nothing is stored or the caption is absent, the selection is left unchanged.
     */
    private void officeFromPref() {
        String office = PrefManager.getOffice(this);
        if ( office != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (office.equals(adapter.getItem(i).Caption)) {
                    offices.setSelection(i);
                    code.setEnabled(true);
                    return;
                }
            }
        }
    }


    private void validateServer(String url){
        if (Network.checkInternetConnection(this, true)){
            // Parameters go in the order URL, GCM id, UUID.
            ValidateURLTask task = new ValidateURLTask();
            task.so=this;
            task.activity=this;
            String gcm = PrefManager.getGCM(this);
            String uuid = Application.getUUID(this);
            task.execute(url,gcm,uuid);
        } else {
            // Offline, no task will report back, so the dialog shown by the listener is closed
            // here.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }



@Override
    public void OnValidateURLTaskResult(String result){
        progressDialog.dismiss();
        progressDialog=null;
        Office o =    (Office)offices.getSelectedItem();
        if (!isSelected(o)) {
            String urlPref = PrefManager.getURL(this);
            if(urlPref==null){
                officeValidSelect(result, o);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Zmiana urzędu")
                        .setMessage("Czy chcesz zmienić urząd?")
                        .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                officeValidSelect(result, o);
                            }
                        })
                        .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                officeFromPref();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }}

    private void officeValidSelect( String result, Office o){
        // Only the exact string "success" counts as valid; any other result, including null, shows
        // the error.
        if ("success".equals(result)){
            String gcm = PrefManager.getGCM(SelectOfficeActivity.this);
            String uuid = Application.getUUID(SelectOfficeActivity.this);
            String urlOld = PrefManager.getURL(this);

            // Every loaded office whose URL equals the previous one gets a deselect task with its
            // id.
            if (urlOld!=null && loadedOffices!=null) {
                for (Office x : loadedOffices) {
                    if (urlOld.equals(x.Url)) {
                        DeselectOfficeTask deselectTask = new DeselectOfficeTask();
                        deselectTask.execute(uuid, gcm, Integer.toString(x.Id),urlOld);
                    }
                }
            }
            errorUrl.setVisibility(View.GONE);
            // The saved code belonged to the previous office, so it is cleared both in preferences
            // and in the field.
            PrefManager.setCode(SelectOfficeActivity.this, null);
            code.setText("");
            PrefManager.setURL(SelectOfficeActivity.this,o.Url);
            PrefManager.setOffice(SelectOfficeActivity.this,o.Caption);
            SetOfficeTask task = new SetOfficeTask();
            // Same argument order as the deselect task: UUID, GCM id, office id, URL.
            task.execute(uuid, gcm,Integer.toString(o.Id),  o.Url );
            validate("false");
            if (!isChecked()){code.setEnabled(true);}
            PrefManager.setURL(SelectOfficeActivity.this,o.Url);        }
        else{
            errorUrl.setVisibility(View.VISIBLE);
            // After initCombo, position 0 is the blank placeholder, whose null URL keeps the
            // listener from starting another check.
            offices.setSelection(0);
            code.setEnabled(false);

        }
    }


/**
 * True only when the office has a URL equal to the stored one; a null office or URL gives false.
 */
private boolean isSelected(Office o){
    String url =PrefManager.getURL(this);

     return o != null && o.Url != null && o.Url.equals(url);

}


    @Override
    @NonNull
    public String getServerAddress(){

        return PrefManager.getURL(this);
    }




    /**
     * Keeps the list for the deselect loop and rebuilds the adapter on the UI thread, since the
     * spinner may only be changed there. A blank entry with null URL and id -1 goes first; a null
     * list leaves an empty adapter. The stored office is then reselected by caption, so the shift
     * by one position does not matter.
     */
    public void initCombo(ArrayList<Office> officesList){
        loadedOffices = officesList;
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              SelectOfficeActivity.this.adapter = new ArrayAdapter<>(SelectOfficeActivity.this, R.layout.ofice_item);
                              Office o = new Office("",null,-1);
                              if (officesList!=null) {
                                  SelectOfficeActivity.this.adapter.add(o);
                                  SelectOfficeActivity.this.adapter.addAll(officesList);
                              }
                              offices.setAdapter(SelectOfficeActivity.this.adapter);
                              officeFromPref();

                          }
                      });
    }
    /**
     * Created at the end of onCreate, so it exists by onStart; connected in onStart and
     * disconnected in onStop.
     */
    private GoogleApiClient client;

    /**
     * Builds the completed view action reported to the app-indexing API as the page starts and
     * stops.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("SelectOffice Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        // The client connects before the indexing call; onStop ends the action before
        // disconnecting, in the reverse order.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
