/*
 * Robolectric tests of SettingsActivity and the map's own-location display. Settings is opened
 * from the map's menu, its controls are changed, and Save or Cancel is clicked. The values are
 * then checked in the "MapState" preferences, and the intent that Settings starts is delivered
 * back to the same MainActivity through returnToMap. compass() switches the compass sensor
 * feature, which decides whether the compass pan mode can be chosen. The first test also feeds a
 * GPS fix to the location display and checks the map's centre and rotation and the compass.
 */
package nz.co.oblatec.geomastermobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.esri.android.map.LocationDisplayManager;
import com.esri.core.geometry.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sampledata.SampleData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (auto-pan mode, recipient, format, default e-mail app) and the map's own-location display. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLocationTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    static void compass(boolean present) {
        // Sets the compass feature on the package manager; the tests call it before opening
        // Settings, because a later change only shows in a Settings screen opened afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, present);
    }

    static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu click only records the started intent; the activity is then built from it.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static boolean checked(SettingsActivity settings, int id) {
        return ((RadioButton) settings.findViewById(id)).isChecked();
    }

    /** Settings hands its intent to the map, which is brought back to the front. */
    static void returnToMap(MainActivity main, Intent intent) {
        // Settings must target MainActivity with CLEAR_TOP, since the intent is delivered to the
        // existing map and not to a new one.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Pause, onNewIntent and resume, in that order, are how a running activity at the front
        // receives a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    @Test
    public void settingsSaveAndRestoreEachValueAndTheMapTakesTheSavedMode() throws Exception {
        // Without a compass sensor, the compass pan mode is disabled.
        compass(false);
        // A mail app is installed so that the change-e-mail-app button has an app to pick.
        ManageNotesEmailTest.installMailApp();
        MainActivity main = MainActivityStartTest.start();
        LocationDisplayManager location = main.mapView.getLocationDisplayManager();
        // With no saved mode, the map starts its location display in LOCATION mode.
        assertTrue(location.isStarted());
        assertEquals(LocationDisplayManager.AutoPanMode.LOCATION, location.getAutoPanMode());

        SettingsActivity settings = openSettings(main);
        assertTrue(checked(settings, R.id.pan_mode_location));
        assertFalse(settings.findViewById(R.id.pan_mode_compass).isEnabled());
        // The defaults are HTML format and an empty recipient.
        assertTrue(checked(settings, R.id.htmlRadioButton));
        assertEquals("", ((EditText) settings.findViewById(R.id.edit_emai1_note_to)).getText().toString());
        ((RadioButton) settings.findViewById(R.id.pan_mode_navigation)).setChecked(true);
        ((EditText) settings.findViewById(R.id.edit_emai1_note_to)).setText("office@crew.nz");
        ((RadioButton) settings.findViewById(R.id.plainRadioButton)).setChecked(true);
        settings.findViewById(R.id.changeEmailAppButton).performClick();
        ManageNotesEmailTest.pickMailApp();
        String appName = ((TextView) settings.findViewById(R.id.default_email_app_name)).getText().toString();
        // "<null>" is what the label shows with no app chosen; after the pick it must show
        // something else.
        assertFalse(appName.equals("<null>"));
        shadowOf(settings).clickMenuItem(R.id.action_save);

        SharedPreferences mapState = main.getSharedPreferences("MapState", Context.MODE_PRIVATE);
        // NAVIGATION is stored as 2, the plain format as HtmlEmailFormat false, and the picked app
        // by its package name.
        assertEquals(2, mapState.getInt("autoPanMode", 0));
        assertEquals("office@crew.nz", mapState.getString("defaultEmailRecipient", ""));
        assertFalse(mapState.getBoolean("HtmlEmailFormat", true));
        assertEquals(ManageNotesEmailTest.MAIL.getPackageName(), mapState.getString("defaultSendApplicationPackageContext", ""));
        returnToMap(main, shadowOf(settings).getNextStartedActivity());
        // The mode saved in Settings is applied when the map receives the returned intent.
        assertEquals(LocationDisplayManager.AutoPanMode.NAVIGATION, location.getAutoPanMode());

        // A fix centres the map on it and, navigating, turns the map to the heading.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-41.3);
        fix.setLongitude(173.2);
        fix.setBearing(90);
        // The fix has bearing 90, so in NAVIGATION mode the map must both centre on the fix and
        // turn to 90 degrees.
        location.onLocationChanged(fix);
        Point onScreen = main.mapView.toScreenPoint(location.getPoint());
        // Within 1 pixel of the view's centre.
        assertEquals(main.mapView.getWidth() / 2.0, onScreen.getX(), 1);
        assertEquals(main.mapView.getHeight() / 2.0, onScreen.getY(), 1);
        assertEquals(90, main.mapView.getRotationAngle(), 0.1);
        // The compass follows the map that the location display turned.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(90, main.compass.mAngle, 0.1);

        // Opened again, Settings shows what was saved; Cancel asks first and changes nothing.
        settings = openSettings(main);
        // The reopened screen shows each saved value: navigation, plain, the recipient and the app
        // name.
        assertTrue(checked(settings, R.id.pan_mode_navigation));
        assertTrue(checked(settings, R.id.plainRadioButton));
        assertEquals("office@crew.nz", ((EditText) settings.findViewById(R.id.edit_emai1_note_to)).getText().toString());
        assertEquals(appName, ((TextView) settings.findViewById(R.id.default_email_app_name)).getText().toString());
        ((RadioButton) settings.findViewById(R.id.pan_mode_location)).setChecked(true);
        shadowOf(settings).clickMenuItem(R.id.action_cancel);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Changes", shadowOf(ask).getTitle().toString());
        // The positive button confirms discarding the change to LOCATION.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnToMap(main, shadowOf(settings).getNextStartedActivity());
        // Neither the stored value nor the live mode changed: both are still NAVIGATION (2).
        assertEquals(2, mapState.getInt("autoPanMode", 0));
        assertEquals(LocationDisplayManager.AutoPanMode.NAVIGATION, location.getAutoPanMode());
    }

    @Test
    public void compassModeIsOfferedOnlyWithACompassSensor() {
        MainActivity main = MainActivityStartTest.start();
        SharedPreferences mapState = main.getSharedPreferences("MapState", Context.MODE_PRIVATE);
        // Stores 3, the compass mode, before Settings is opened; commit writes it at once, so the
        // screen reads it.
        mapState.edit().putInt("autoPanMode", 3).commit();
        compass(true);
        SettingsActivity settings = openSettings(main);
        assertTrue(settings.findViewById(R.id.pan_mode_compass).isEnabled());
        // With the sensor present, the compass option is enabled and checked from the stored 3.
        assertTrue(checked(settings, R.id.pan_mode_compass));

        // Without a sensor a stored compass mode checks nothing, and saving stores LOCATION.
        compass(false);
        settings = openSettings(main);
        // None of the three pan-mode buttons is checked.
        assertFalse(checked(settings, R.id.pan_mode_location) || checked(settings, R.id.pan_mode_compass) || checked(settings, R.id.pan_mode_navigation));
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // Saving with no mode checked stores 1, which is LOCATION.
        assertEquals(1, mapState.getInt("autoPanMode", 0));
    }
}
