/*
 * Robolectric tests of navigation to an emergency location. The stand, harvest setting and stand
 * operation detail screens each have a row starting "Navigate to". Tapping it opens a dialog
 * offering GeoMaster Mobile, plus Navigator and Google Maps once an activity for their URI scheme
 * is installed. The in-app choice sends an intent back to the map, which draws a line, a marker
 * and a label on each GPS fix until navigation is stopped. The outside apps get a view intent
 * carrying latitude and longitude. The last test turns the map with two fingers and checks that
 * the compass turns with it.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.TextSymbol;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.oblatec.geomastermobile.utilities.GoogleMapsUrlScheme;
import nz.co.oblatec.geomastermobile.utilities.NavigatorURLScheme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Navigate to an emergency location in the map or in Navigator or Google Maps; the compass. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

    @Rule
    public SampleDataRule data = new SampleDataRule();

    /**
     * WGS84 degrees and NZTM grid metres, used to convert between URI or GPS coordinates and map
     * units.
     */
    private static final SpatialReference WGS84 = SpatialReference.create(4326), NZTM = SpatialReference.create(2193);

    /** Taps the details row whose title starts so and returns the navigation choices shown. */
    private static AlertDialog tapRow(Activity activity, int listId, String title) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Pair<String, String>) list.getAdapter().getItem(i)).first.startsWith(title)) {
                list.performItemClick(null, i, i);
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        return items;
    }

    /** The NZTM point of a Navigator stop or Google Maps destination "lat,lon". */
    private static Point nztm(String latLon) {
        String[] parts = latLon.split(",");
        // The string is latitude first, but Point takes x as longitude and y as latitude, so the
        // parts are swapped.
        return (Point) GeometryEngine.project(new Point(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])), WGS84, NZTM);
    }

    private static void assertNear(double x, double y, Point p) {
        // A tolerance of 2 m absorbs projection round trips and rounding in the URI coordinates.
        assertEquals(x, p.getX(), 2);
        assertEquals(y, p.getY(), 2);
    }

    @Test
    public void inAppNavigationDrawsLineMarkerAndDistanceOnEachFixAndStopClearsIt() {
        SettingsLocationTest.compass(false);
        // The controller is kept so that the navigate intent can be delivered to this same map
        // through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SampleDataRule.runStartedServices();
        ShadowLooper.idleMainLooper();
        MainActivity map = controller.get();

        StandActivity stand = Robolectric.buildActivity(StandActivity.class,
                new Intent().putExtra(StandActivity.STAND_KEY_EXTRA, 1)).setup().get();
        AlertDialog dialog = tapRow(stand, R.id.stand_detail_listView, "Navigate to");
        // Neither Navigator nor Google Maps is installed: only the app itself is offered.
        assertEquals("[GeoMaster Mobile]", items(dialog).toString());
        shadowOf(dialog).clickOnItem(0);
        // The stand screen started the map with the navigate request, and delivering it to the
        // existing map starts navigation.
        controller.newIntent(shadowOf(stand).getNextStartedActivity());

        View bar = map.findViewById(R.id.statusBar);
        TextView status = (TextView) map.findViewById(R.id.GPSLocationTextView);
        TextView button = (TextView) map.findViewById(R.id.StatusButton);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Stop Navigating", button.getText().toString());
        assertEquals("Waiting for GPS Fix...", status.getText().toString());

        // A fix 1500 m (grid) south of the stand's emergency location (the middle of its first patch).
        Point here = (Point) GeometryEngine.project(new Point(1620750, 5420250), NZTM, WGS84);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(here.getY());
        fix.setLongitude(here.getX());
        fix.setBearing(35);
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        // The target is 1500 m away, shown as 1.50 km after the emergency location's ID.
        assertEquals("EL: EL-101\nDistance : 1.50 km", status.getText().toString());
        // Navigating turns the map to the heading, and the compass with it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The fix's bearing of 35 becomes both the map's rotation and the compass angle.
        assertEquals(35, map.mapView.getRotationAngle(), 0.1);
        assertEquals(35, map.compass.mAngle, 0.1);
        Polyline line = null;
        String label = null;
        // Each graphic is sorted by kind: the line, the text label, and anything else, which must
        // be the marker at the target.
        for (int id : map.navigationLayer.getGraphicIDs()) {
            Graphic graphic = map.navigationLayer.getGraphic(id);
            if (graphic.getGeometry() instanceof Polyline)
                line = (Polyline) graphic.getGeometry();
            else if (graphic.getSymbol() instanceof TextSymbol)
                label = ((TextSymbol) graphic.getSymbol()).getText();
            else
                assertNear(1620750, 5421750, (Point) graphic.getGeometry());
        }
        assertEquals("EL-101", label);
        // The line runs from the fix to the emergency location.
        assertNear(1620750, 5420250, line.getPoint(0));
        assertNear(1620750, 5421750, line.getPoint(1));
        // GPS switched off and on again: the next fix is shown too.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Cleared so that the check below can only pass if the new fix writes the status again.
        status.setText("");
        NewNoteTest.simulate(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("EL: EL-101\nDistance : 1.50 km", status.getText().toString());

        // Stop Navigating clears the graphics and hides the bar; a later fix must not draw them
        // again.
        button.performClick();
        assertEquals(0, map.navigationLayer.getNumberOfGraphics());
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(0, map.navigationLayer.getNumberOfGraphics());
    }

    @Test
    public void navigatorAndGoogleMapsAreGivenTheEmergencyLocation() {
        MainActivityStartTest.start();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // An activity per scheme, with a VIEW filter and the default category, makes both outside
        // apps appear among the choices.
        for (String scheme : new String[]{"arcgis-navigator", "google.navigation"}) {
            ComponentName app = new ComponentName("app." + scheme, "View");
            packages.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packages.addIntentFilterForActivity(app, filter);
        }

        // Harvest setting KEA/B7/HA2/A: its emergency location is 50 m in from its south-west corner.
        Intent settingIntent = new Intent().putExtra(HarvestSettingActivity.FOREST_EXTRA, "KEA")
                .putExtra(HarvestSettingActivity.BLOCK_EXTRA, "B7").putExtra(HarvestSettingActivity.HARVEST_AREA_EXTRA, "HA2")
                .putExtra(HarvestSettingActivity.SETTING_EXTRA, "A");
        HarvestSettingActivity setting = Robolectric.buildActivity(HarvestSettingActivity.class, settingIntent).setup().get();
        AlertDialog dialog = tapRow(setting, R.id.setting_detail_listView, "Navigate to");
        // The order is the app itself, then Navigator, then Google Maps, so item 1 is Navigator.
        assertEquals("[GeoMaster Mobile, ESRI Navigator, Google Maps]", items(dialog).toString());
        shadowOf(dialog).clickOnItem(1);
        Intent navigator = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigator.getAction());
        Uri uri = navigator.getData();
        assertEquals("arcgis-navigator", uri.getScheme());
        assertEquals("EL-21", uri.getQueryParameter("stopname"));
        assertEquals("true", uri.getQueryParameter("navigate"));
        // stop holds "lat,lon", and projected back it must land on the setting's emergency
        // location.
        assertNear(1622650, 5421150, nztm(uri.getQueryParameter("stop")));

        // The first operation of stand 1 carries the stand's emergency location.
        StandOperationDetailActivity operation = Robolectric.buildActivity(StandOperationDetailActivity.class,
                new Intent().putExtra(StandOperationActivity.STAND_OPERATION_ID_EXTRA, 10)).setup().get();
        // Item 2 is Google Maps.
        shadowOf(tapRow(operation, R.id.opperation_detail_listView, "Navigate to")).clickOnItem(2);
        Intent google = shadowOf(operation).getNextStartedActivity();
        // The intent is pinned to the Google Maps package and uses the api=1 directions URL, whose
        // destination is "lat,lon".
        assertEquals("com.google.android.apps.maps", google.getPackage());
        uri = google.getData();
        assertEquals("https://www.google.com/maps/dir/", uri.toString().substring(0, uri.toString().indexOf('?')));
        assertEquals("1", uri.getQueryParameter("api"));
        assertNear(1620750, 5421750, nztm(uri.getQueryParameter("destination")));
    }

    /** A setting, stand or operation with an emergency location ID but no coordinates: the in-app choice starts nothing. */
    @Test
    public void aSettingWithoutCoordinatesStartsNoInAppNavigation() throws Exception {
        // Coordinates are cleared in all three tables, while the emergency location IDs stay.
        try (Connection c = DriverManager.getConnection(sampledata.SampleData.recordsUrl(new File(data.geoMaster, "GeoMaster.db")))) {
            c.createStatement().execute("UPDATE HarvestStands SET ELLatitude = NULL, ELLongitude = NULL");
            c.createStatement().execute("UPDATE StandDetails SET Latitude = NULL, Longitude = NULL");
            c.createStatement().execute("UPDATE StandOperations SET ELLatitude = NULL, ELLongitude = NULL");
        }
        MainActivityStartTest.start();
        HarvestSettingActivity setting = Robolectric.buildActivity(HarvestSettingActivity.class, new Intent()
                .putExtra(HarvestSettingActivity.FOREST_EXTRA, "KEA").putExtra(HarvestSettingActivity.BLOCK_EXTRA, "B7")
                .putExtra(HarvestSettingActivity.HARVEST_AREA_EXTRA, "HA2").putExtra(HarvestSettingActivity.SETTING_EXTRA, "A")).setup().get();
        shadowOf(tapRow(setting, R.id.setting_detail_listView, "Navigate to")).clickOnItem(0);
        // No activity is started, because the in-app choice needs coordinates.
        assertEquals(null, shadowOf(setting).getNextStartedActivity());
        StandActivity stand = Robolectric.buildActivity(StandActivity.class,
                new Intent().putExtra(StandActivity.STAND_KEY_EXTRA, 1)).setup().get();
        shadowOf(tapRow(stand, R.id.stand_detail_listView, "Navigate to")).clickOnItem(0);
        assertEquals(null, shadowOf(stand).getNextStartedActivity());
        StandOperationDetailActivity operation = Robolectric.buildActivity(StandOperationDetailActivity.class,
                new Intent().putExtra(StandOperationActivity.STAND_OPERATION_ID_EXTRA, 10)).setup().get();
        shadowOf(tapRow(operation, R.id.opperation_detail_listView, "Navigate to")).clickOnItem(0);
        assertEquals(null, shadowOf(operation).getNextStartedActivity());
    }

    @Test
    public void uriBuilders() {
        // The stop name is form-encoded with spaces as +, and a null name leaves stopname out. The
        // Google Maps URL carries no name even when one is given.
        assertEquals("arcgis-navigator://?stop=-41.3,173.2&navigate=true&stopname=EL+7+North",
                NavigatorURLScheme.getUriFor("-41.3", "173.2", "EL 7 North").toString());
        assertEquals("arcgis-navigator://?stop=-41.3,173.2&navigate=true", NavigatorURLScheme.getUriFor("-41.3", "173.2", null).toString());
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-41.3,173.2",
                GoogleMapsUrlScheme.getUriFor("-41.3", "173.2", "EL 7").toString());
    }

    @Test
    public void theCompassTurnsWithTheMap() {
        MainActivity map = MainActivityStartTest.start();
        // Two fingers 200 px apart turn 30 degrees clockwise on the screen: the map turns with them.
        long t = 0;
        // Every event uses time 0 for both down and event time.
        touch(map.mapView, t, MotionEvent.ACTION_DOWN, 300, 600);
        // Pointer index 1 goes down, shifted into the action's pointer-index bits.
        touch(map.mapView, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600, 500, 600);
        // The vector from the first finger to the second goes from (200, 0) to (173.2, 100): the
        // same 200 px apart, but at atan(100/173.2) = 30 degrees. With screen y pointing down,
        // that is a clockwise turn.
        touch(map.mapView, t, MotionEvent.ACTION_MOVE, 313.4f, 550, 486.6f, 650);
        touch(map.mapView, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 313.4f, 550, 486.6f, 650);
        // The clockwise 30 degrees reads back as 330, that is -30 modulo 360, and the compass must
        // hold the same value.
        assertEquals(330, map.mapView.getRotationAngle(), 0.5);
        assertEquals(map.mapView.getRotationAngle(), map.compass.mAngle, 1e-3);

        // The arrow shows the bearing the top of the screen now faces, 330: 30 degrees left of up
        // (drawn twice: turns do not pile up).
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.compass.draw(new Canvas(bitmap));
        map.compass.draw(new Canvas(bitmap));
        // The arrow tip starts at the top centre of the 64 px bitmap, (32, 0). Turned 330 degrees
        // about the centre (32, 32) at radius 32, it lands at x = 32 - 32 sin 30 = 16 and y = 32 -
        // 32 cos 30 ≈ 4.3.
        float[] tip = {32, 0};
        map.compass.mMatrix.mapPoints(tip);
        assertEquals(32 - 32 * Math.sin(Math.toRadians(30)), tip[0], 0.5);
        assertEquals(32 - 32 * Math.cos(Math.toRadians(30)), tip[1], 0.5);
    }

    private static void touch(View view, long time, int action, float... xy) {
        // xy holds one x,y pair per pointer, so count is half its length, and pointer ids run from
        // 0 to count - 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after the coordinates are meta state, button state, x and y precision of
        // 1, then device id, edge flags, source and flags, all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
