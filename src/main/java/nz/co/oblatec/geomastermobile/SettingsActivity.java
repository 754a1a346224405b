/*
 * Lets the user view and change the map auto-pan mode, the default email recipient and the email
 * format, all stored in the "MapState" shared preferences. onCreate wires the button, opens the
 * preferences and copies the stored values into the radio buttons and text fields. The save menu
 * item writes the pan mode and email details back, then returns to MainActivity. The cancel item
 * asks for confirmation before returning without writing anything. The default email application
 * name is read from the same preferences, and it is refreshed through a callback passed to
 * StandNoteEmailManager.
 */
package nz.co.oblatec.geomastermobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.esri.android.map.LocationDisplayManager;

import nz.co.oblatec.geomastermobile.utilities.StandNoteEmailManager;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; every Load and Save method reads or writes through it, so it must be
     * set before they run.
     */
    private SharedPreferences sPrefs;
    public static final String PREFS_NAME = "MapState";
    public static final String AUTO_PAN_MODE = "autoPanMode";
    public static final String DEFAULT_EMAIL_RECIPIENT = "defaultEmailRecipient";
    public static final String HTML_EMAIL_FORMAT = "HtmlEmailFormat";
    /**
     * Stored pan-mode integers that the load switch recognises; any other stored value falls back
     * to checking the location option.
     */
    private  static final int LOCATION =1;
    private  static final int NAVIGATION =2;
    private  static final int COMPASS=3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupViews();

        Context ctx = getApplicationContext();
        // This must run before the Load calls below, which read from sPrefs.
        sPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        LoadGPSPanMode();
        LoadEmailDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Both saves use commit(), which writes synchronously, so the values are stored before
        // MainActivity is brought back.
        if (id == R.id.action_save) {
            SaveGPSAutoPanMode(); // save GPS auto pan mode to preferences
            SaveEmailDetails();   // save Email details to preferences
            ReturnToMainActivity(); // return to main activity
            return true;
        }

        // Cancel does not leave the screen directly; it shows a confirmation dialog, and only
        // "Yes" returns to MainActivity.
        if (id == R.id.action_cancel) {
            CancelChanges();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        Button changeEmailAppButton = (Button)findViewById(R.id.changeEmailAppButton);
        changeEmailAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  ChangeDefaultEmailApp();
            }
        });
    }

    private void LoadGPSPanMode() {

        PackageManager pm = getPackageManager();
        Boolean hasCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        RadioButton rbLocation = (RadioButton) findViewById(R.id.pan_mode_location);
        RadioButton rbCompass = (RadioButton) findViewById(R.id.pan_mode_compass);

        // If the device does not have a compass disable the compass option
        if (!hasCompass) {
            rbCompass.setEnabled(false);
        }

        RadioButton rbNavigation = (RadioButton) findViewById(R.id.pan_mode_navigation);
        // When nothing has been stored yet, the value of AutoPanMode.LOCATION is used as the
        // default.
        int mode = sPrefs.getInt(AUTO_PAN_MODE, LocationDisplayManager.AutoPanMode.LOCATION.getValue());
        switch (mode) {
            case LOCATION:
                rbLocation.setChecked(true);
                break;
            case NAVIGATION:
                rbNavigation.setChecked(true);
                break;
            // If compass was stored but the device has no compass, no pan-mode button is checked;
            // saving then stores LOCATION, because that is the starting value in
            // SaveGPSAutoPanMode.
            case COMPASS:
                if (hasCompass) {
                    rbCompass.setChecked(true);
                }
                break;
            default:
                rbLocation.setChecked(true);
                break;
        }
    }

    private void LoadEmailDetails() {

        // Load email recipient address
        String recipient = sPrefs.getString(DEFAULT_EMAIL_RECIPIENT, "");
        EditText editTextEmailTo = (EditText)findViewById(R.id.edit_emai1_note_to);
        editTextEmailTo.setText(recipient);

        // Load default email application name
        String defaultSendApplicationName = sPrefs.getString("defaultSendApplicationName", "<null>");
        TextView textViewDefaultEmail = (TextView) findViewById(R.id.default_email_app_name);
        textViewDefaultEmail.setText(defaultSendApplicationName);

        // Load email format
        Boolean htmlEmailFormat = sPrefs.getBoolean(HTML_EMAIL_FORMAT, true);
        RadioButton rbHTMLFormat = (RadioButton) findViewById(R.id.htmlRadioButton);
        RadioButton rbPlainFormat = (RadioButton) findViewById(R.id.plainRadioButton);
        rbHTMLFormat.setChecked(htmlEmailFormat);
        rbPlainFormat.setChecked(!htmlEmailFormat);
    }

    private void SaveGPSAutoPanMode() {


        // First get pan mode selection from user input
        RadioButton rbLocation = (RadioButton) findViewById(R.id.pan_mode_location);
        RadioButton rbCompass = (RadioButton) findViewById(R.id.pan_mode_compass);
        RadioButton rbNavigation = (RadioButton) findViewById(R.id.pan_mode_navigation);

        // LOCATION is the fallback when no button is checked, for example when a stored compass
        // mode was not restored on a device without a compass.
        LocationDisplayManager.AutoPanMode panMode = LocationDisplayManager.AutoPanMode.LOCATION;
        if (rbLocation.isChecked()) {
            panMode = LocationDisplayManager.AutoPanMode.LOCATION;
        }
        else if (rbCompass.isChecked()) {
            panMode = LocationDisplayManager.AutoPanMode.COMPASS;
        }
        else if (rbNavigation.isChecked()) {
            panMode = LocationDisplayManager.AutoPanMode.NAVIGATION;
        }

        // Save to preferences
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(AUTO_PAN_MODE, panMode.getValue());
        editor.commit();
    }

    private void SaveEmailDetails() {

        SharedPreferences.Editor editor = sPrefs.edit();

        EditText editTextEmailTo = (EditText) findViewById(R.id.edit_emai1_note_to);
        RadioButton rbHTMLFormat = (RadioButton) findViewById(R.id.htmlRadioButton);

        editor.putString(DEFAULT_EMAIL_RECIPIENT, editTextEmailTo.getText().toString());
        // Only the HTML button is read; false means the plain format is selected.
        editor.putBoolean(HTML_EMAIL_FORMAT, rbHTMLFormat.isChecked());
        editor.commit();
    }

    private void ChangeDefaultEmailApp() {

        StandNoteEmailManager emailManager = new StandNoteEmailManager(this);
        // Runs after the user picks an application; the displayed name is re-read from preferences
        // only when GetDefaultEmailHandler reports true.
        emailManager.defaultEmailSelectedCallback = new DefaultEmailSelectedCallback() {
            @Override
            public void defaultSelectedCallback() {
                if (StandNoteEmailManager.GetDefaultEmailHandler(getApplicationContext())) {
                    String defaultSendApplicationName = sPrefs.getString("defaultSendApplicationName", "<null>");
                    TextView textViewDefaultEmail = (TextView) findViewById(R.id.default_email_app_name);
                    textViewDefaultEmail.setText(defaultSendApplicationName);
                }
            }
        };
        // The callback is assigned before this call so that it is in place when the selection
        // completes.
        emailManager.SelectDefaultEmailHandler(getApplicationContext());
    }

    private void CancelChanges() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; "No" falls through and only the dialog closes,
                // leaving this screen open.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    ReturnToMainActivity();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cancel Changes").setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void ReturnToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it,
        // including this one, and SINGLE_TOP delivers the intent to the existing instance instead
        // of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start the Main Activity
        startActivity(intent);
    }
}
