/*
 * Lets the user choose how to edit a shape (a point, a GPS point, a polygon or a GPS track) and
 * returns that choice to the caller as an activity result. setupViews finds the views and wires
 * each radio button to updateButtonStatus, which enables OK only once a choice exists. OK returns
 * the launching intent with the chosen EditType ordinal under EDIT_TYPE_EXTRA. Cancel returns the
 * same intent unchanged with RESULT_CANCELED. When GPS is off at creation, the two GPS options are
 * disabled and relabelled instead.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import nz.co.oblatec.geomastermobile.utilities.GPSCheck;

public class EditTypeActivity extends Activity {

    public static final String EDIT_TYPE_EXTRA = "EditType";
    private RadioButton mPointRadioButton;
    private RadioButton mPolygonRadioButton;
    private RadioButton mGpsRadioButton;
    private RadioButton mGpsPointRadioButton;
    private RadioGroup mRadioGroup;
    private Button mOkButton;
    private Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_type);
        // setupViews must run here because onResume reads mRadioGroup and mOkButton, which are set
        // only by setupViews.
        setupViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Passing false makes the state depend only on whether the group already holds a checked
        // button. A restored selection keeps OK enabled, and a fresh screen starts with it
        // disabled.
        updateButtonStatus(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_type, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {

        // GPS state is read only once, here. Turning GPS on or off later does not re-enable or
        // disable the GPS options while this activity instance exists.
        Boolean gpsEnabled = GPSCheck.gpsEnabled(getApplicationContext());

        // setup buttons
        mOkButton = (Button) findViewById(R.id.okButton);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okButtonClick((Button) view);
            }
        });

        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonClick((Button) view);
            }
        });

        mPointRadioButton = (RadioButton) findViewById(R.id.pointRadioButton);
        mPointRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                radioButtonCheckChanged((RadioButton) compoundButton, isChecked);
            }
        });

        mGpsPointRadioButton = (RadioButton) findViewById(R.id.gpsPointRadioButton);
        // A disabled GPS option gets no listener, so it can never enable the OK button.
        if (gpsEnabled) {
            mGpsPointRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    radioButtonCheckChanged((RadioButton) compoundButton, isChecked);
                }
            });
        } else {
            mGpsPointRadioButton.setEnabled(false);
            mGpsPointRadioButton.setText("Point from GPS (GPS Disabled)");
        }

        mPolygonRadioButton = (RadioButton) findViewById(R.id.polygonRadioButton);
        mPolygonRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                radioButtonCheckChanged((RadioButton) compoundButton, isChecked);
            }
        });

        mGpsRadioButton = (RadioButton) findViewById(R.id.gpsRadioButton);
        if (gpsEnabled) {
            mGpsRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    radioButtonCheckChanged((RadioButton) compoundButton, isChecked);
                }
            });
        } else {
            mGpsRadioButton.setEnabled(false);
            mGpsRadioButton.setText("Record GPS Track (GPS Disabled)");
        }

        mRadioGroup = (RadioGroup) findViewById(R.id.radioButtonGroup);

        mCancelButton.setEnabled(true);
    }

    private void radioButtonCheckChanged(RadioButton buttonView, boolean isChecked) {
        updateButtonStatus(isChecked);
    }

    private void updateButtonStatus(boolean isChecked) {
        // A RadioGroup reports -1 when no button in it is checked.
        if (isChecked || mRadioGroup.getCheckedRadioButtonId() != -1) {
            mOkButton.setEnabled(true);
        } else {
            mOkButton.setEnabled(false);
        }
    }

    private void okButtonClick(Button button) {
        // The result reuses the launching intent, so any extras the caller passed come back along
        // with the choice.
        Intent data = getIntent();
        int radioButtonID = mRadioGroup.getCheckedRadioButtonId();
        // If nothing is checked, no extra is added, yet RESULT_OK is still returned. For example,
        // checking the polygon button sends 2, and an id matching none of the four buttons sends
        // -1.
        if (radioButtonID != -1) {
            data.putExtra(EDIT_TYPE_EXTRA, (radioButtonID == mPointRadioButton.getId()) ? EditType.Point.ordinal() :
                (radioButtonID == mGpsPointRadioButton.getId()) ? EditType.GPSPoint.ordinal() :
                    (radioButtonID == mPolygonRadioButton.getId()) ? EditType.Polygon.ordinal() :
                        (radioButtonID == mGpsRadioButton.getId()) ? EditType.GPS.ordinal() : -1 );
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancelButtonClick(Button button) {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Only ordinals cross the intent, so reordering these constants changes the integers callers
     * receive (Point 0, GPSPoint 1, Polygon 2, GPS 3).
     */
    public enum EditType {
        Point,
        GPSPoint,
        Polygon,
        GPS
    }
}
