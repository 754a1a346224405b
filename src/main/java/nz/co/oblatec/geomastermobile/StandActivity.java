/*
 * Shows the details of one forest stand as a sectioned list and lets the user open related screens
 * or start navigation to its emergency location. On every resume the adapter is cleared and
 * loadSearchedStand reads the launching intent. It looks the stand up through the application's
 * shared database helper and appends label/value pairs under section headings. standKey is the
 * shared state: it is replaced by the found stand's key, and the click handler, menu actions and
 * navigation dialog check it against -1 before launching anything. Row taps reach
 * processListViewClickAtPosition through a static listener that holds the activity weakly, and the
 * row label decides which screen opens.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.utilities.GoogleMapsUrlScheme;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;
import nz.co.oblatec.geomastermobile.utilities.NavigatorURLScheme;
import nz.co.oblatec.geomastermobile.utilities.StringUitls;

public class StandActivity extends AppCompatActivity {

    /**
     * Key for a string extra that is only used to find the stand when the forest, compartment and
     * stand name extras are not all present.
     */
    public static final String LINK_KEY_EXTRA = "LinkKey";
    public static final String FOREST_NAME_EXTRA = "forestNameExtra";
    public static final String COMPARTMENT_NAME_EXTRA = "compartmentNameExtra";
    public static final String STAND_NAME_EXTRA = "standNameExtra";
    /**
     * Key for an int extra; it is read from the launching intent and also passed on to the
     * patches, notes, yield and events screens.
     */
    public static final String STAND_KEY_EXTRA = "StandKey";
    /**
     * -1 means no stand is known. It starts as the intent extra and is overwritten with the loaded
     * stand's own key, so every later action is gated on it.
     */
    private int standKey;
    private ListView standDetailListView;
    private ListViewAdapter standDetailAdapter;

    /**
     * Rebuilt on each load from the application's helper; the navigation methods read it later and
     * silently do nothing once it has been cleared.
     */
    private WeakReference<DatabaseHelper> dbRef;
    /**
     * Only read inside loadSearchedStand, immediately after it is set.
     */
    private WeakReference<Stand> standRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_stand);

        // Initialize the custom list view variable that will hold stand details
        standKey = -1;
        // The adapter and listener are created once here, but the rows are filled in onResume so
        // that the stand and its note count are re-read each time the screen returns to the
        // foreground.
        standDetailAdapter = new ListViewAdapter(getApplicationContext());
        standDetailListView = (ListView)findViewById(R.id.stand_detail_listView);
        standDetailListView.setAdapter(standDetailAdapter);
        // The listener is a static nested class holding only a weak reference, so the list view's
        // listener does not keep a strong reference to this activity.
        standDetailListView.setOnItemClickListener(new listViewClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        configureActionBar();
        configureYieldButton();

        // setup custom adapter and load the stand details to show
        standDetailAdapter.clear();
        loadSearchedStand();
        // Notified once, after all rows have been appended.
        standDetailAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: empty the adapter, detach it from the list, then drop the click
        // listener, so the list holds no references back into this activity's objects.
        standDetailAdapter.clear();  // clear out all the items in the adapter before releasing it
        standDetailListView.setAdapter(null);
        standDetailAdapter = null;
        standDetailListView.setOnItemClickListener(null);
        standDetailListView = null;

        super.onDestroy();
    }

    private void configureActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show the parent (Up) button
    }

    private void configureYieldButton() {
    }

    /**
     * Receives item taps and forwards the position to the activity it was built with.
     */
    private static class listViewClickListener implements ListView.OnItemClickListener {

        private WeakReference<Activity> activityRef;

        listViewClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The constructor accepts any Activity, but it is only ever given a StandActivity, so
            // the cast holds.
            final StandActivity activity = (StandActivity)activityRef.get();
            activity.processListViewClickAtPosition(position);
        }
    }

    /**
     * Rows are matched by their label text. Prefixes are used where a count is appended, e.g.
     * "Patches (3)" still starts with "Patches", while "View Yield" must match exactly. Any other
     * row, such as Forest or Area, does nothing when tapped.
     */
    private void processListViewClickAtPosition(int position) {
        Pair pair = (Pair) standDetailListView.getItemAtPosition(position);

        if (((String) pair.first).startsWith("Patches")) {
            if (standKey != -1) {
                Intent standPatchesIntent = new Intent(this, StandPatchesActivity.class);
                standPatchesIntent.putExtra(STAND_KEY_EXTRA, standKey);
                startActivity(standPatchesIntent);
            }
        }
        else if (((String) pair.first).startsWith("Notes")) {
            if (standKey != -1) {
                Intent standNotesIntent = new Intent(this, StandNotesActivity.class);
                standNotesIntent.putExtra(STAND_KEY_EXTRA, standKey);
                startActivity(standNotesIntent);
            }
        }
        else if (((String) pair.first).startsWith("Navigate to")) {
            if (standKey != -1) {
                chooseNavigationMethod();
            }
        }
        else if (((String) pair.first).equals("View Yield")) {
            showYield();
        }
    }

    /**
     * Builds a dialog whose first entry is always the in-app option, followed by the external apps
     * that can be opened. Their indexes are recorded in one-element arrays so the anonymous
     * listener can read them as effectively final values.
     */
    public void chooseNavigationMethod() {
        final int[] esriNavigatorOption = {-1};
        final int[] googleMapsOption = {-1};

        List<String> optionsForNavigationMethod = new ArrayList<>();
        optionsForNavigationMethod.add("GeoMaster Mobile");
        // Indexes depend on which apps are available. With only Google Maps, the items are
        // [GeoMaster Mobile, Google Maps], googleMapsOption is 1 and esriNavigatorOption stays -1.
        // A -1 index never equals a tapped position, so an absent option can never match.
        if (NavigatorURLScheme.canOpen(this)) {
            optionsForNavigationMethod.add("ESRI Navigator");
            esriNavigatorOption[0] = optionsForNavigationMethod.size() - 1;
        }
        if (GoogleMapsUrlScheme.canOpen(this)) {
            optionsForNavigationMethod.add("Google Maps");
            googleMapsOption[0] = optionsForNavigationMethod.size() - 1;
        }
        final CharSequence[] items = optionsForNavigationMethod.toArray(new CharSequence[optionsForNavigationMethod.size()]);

        AlertDialog.Builder methodBuilder = new AlertDialog.Builder(this);
        methodBuilder.setTitle(R.string.navigate_emegerncy_location_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // standKey is checked again here because the dialog callback runs after
                        // the dialog is shown, not at the time it was built.
                        if (which == 0) {
                            if (standKey != -1) {
                                startNavigatingToEmergencyLocation();
                            }
                        }
                        else if (which == esriNavigatorOption[0]) {
                            if (standKey != -1) {
                                startEsriNavigatorToEmergencyLocation();
                            }
                        }
                        else if (which == googleMapsOption[0]) {
                            if (standKey != -1) {
                                startGoogleMapsToEmergencyLocation();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        methodBuilder.show();
    }

    private void startNavigatingToEmergencyLocation() {
        // Nothing happens when the helper or the stand is no longer available, or the stand has no
        // stored coordinates. The dialog simply closes.
        DatabaseHelper db = dbRef.get();
        if (db != null) {
            Stand stand = db.getStand(standKey);
            if (stand != null && stand.getLatitude() != null && !stand.getLatitude().isEmpty()) {
                Intent mainIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                // removes the activities above it, instead of stacking a new map screen on top.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Coordinates are stored as text and parsed to doubles here. The emptiness check
                // above covers latitude, and longitude is parsed as it is.
                mainIntent.putExtra("EL_ID", stand.getEmergencyLocationID());
                mainIntent.putExtra("EL_Latitude", Double.parseDouble(stand.getLatitude()));
                mainIntent.putExtra("EL_Longitude", Double.parseDouble(stand.getLongitude()));
                startActivity(mainIntent);
            }
        }
    }

    /**
     * Unlike the in-app option, no coordinate check is made; the stored latitude and longitude
     * strings go straight to NavigatorURLScheme and are opened with a generic view intent.
     */
    private void startEsriNavigatorToEmergencyLocation() {
        DatabaseHelper db = dbRef.get();
        if (db != null) {
            Stand stand = db.getStand(standKey);
            if (stand != null) {
                Uri navigatorUri = NavigatorURLScheme.getUriFor(stand.getLatitude(), stand.getLongitude(), stand.getEmergencyLocationID());
                startActivity(new Intent(Intent.ACTION_VIEW, navigatorUri));
            }
        }
    }

    private void startGoogleMapsToEmergencyLocation() {
        DatabaseHelper db = dbRef.get();
        if (db != null) {
            Stand stand = db.getStand(standKey);
            if (stand != null) {
                Uri navigatorUri = GoogleMapsUrlScheme.getUriFor(stand.getLatitude(), stand.getLongitude(), stand.getEmergencyLocationID());
                Intent intent = new Intent(Intent.ACTION_VIEW, navigatorUri);
                // Restricting the view intent to the Google Maps package stops the map URI from
                // being offered to other apps that could handle it.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }
        }
    }

    /**
     * The Sender extra tells YieldActivity that it was opened from the stand screen. Nothing
     * starts without a known stand key.
     */
    public void showYield() {
        if(this.standKey != -1) {
            Intent yieldIntent = new Intent(this, YieldActivity.class);
            yieldIntent.putExtra(STAND_KEY_EXTRA, this.standKey);
            yieldIntent.putExtra("Sender", "Stands");
            startActivity(yieldIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stand, menu);
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() { // is called when the up button is pressed
        return new Intent(this, MainActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true even when standKey is -1 and nothing is launched, so the
        // tap is still treated as consumed.
        switch(item.getItemId()) {
            case R.id.action_locate:
                if (standKey != -1) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The literal is the same text as STAND_KEY_EXTRA.
                    mainIntent.putExtra("StandKey", standKey);
                    startActivity(mainIntent);
                }
                return true;
            case R.id.action_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                return true;
            case R.id.action_events:
                if (standKey != -1) {
                    Intent standEventsIntent = new Intent(this, StandOperationActivity.class);
                    standEventsIntent.putExtra(STAND_KEY_EXTRA, standKey);
                    startActivity(standEventsIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lookup precedence: all three names first, then the link key, then the stand key. For
     * example, an intent with names and a link key uses the names. A missing stand key extra
     * defaults to -1, which disables the key-only lookup.
     */
    private void loadSearchedStand() {
        Intent callingIntent = getIntent();
        String forestName = callingIntent.getStringExtra(FOREST_NAME_EXTRA);
        String compartmentName = callingIntent.getStringExtra(COMPARTMENT_NAME_EXTRA);
        String standName = callingIntent.getStringExtra(STAND_NAME_EXTRA);
        String linkKey = callingIntent.getStringExtra(LINK_KEY_EXTRA);
        standKey = callingIntent.getIntExtra(STAND_KEY_EXTRA, -1);

        // Get a reference to the central database helper opened by the application
        final ApplicationState appState = (ApplicationState)getApplication();
        dbRef = new WeakReference<>(appState.getDatabase());
        DatabaseHelper db = dbRef.get();

        Stand stand = null;
        // Reset so that a stand from a previous resume cannot be shown if this lookup finds
        // nothing.
        standRef = null;
        if (db != null) {
            if (forestName != null && compartmentName != null && standName != null) {
                standRef = new WeakReference<>(db.getStand(forestName,compartmentName,standName));
            }
            else if (linkKey != null) {
                standRef = new WeakReference<>(db.getStand(linkKey));
            }
            else if (standKey != -1) {
                standRef = new WeakReference<>(db.getStand(standKey));
            }
        }
        if (standRef != null) {
            // A null here covers both a failed lookup and an empty reference; either way the
            // not-found path at the end is taken.
            stand = standRef.get();
            if (stand != null) {
                // Build the section headings and rows of data
                Locale enLocale = new Locale("en");
                // Adopting the loaded stand's key means a stand found by name or link key still
                // enables the key-based rows and menu actions.
                standKey = stand.getStandKey();
                // The first section has an empty heading, so the identity rows appear under an
                // untitled header.
                standDetailAdapter.addSectionHeaderItem("");
                standDetailAdapter.addItem(new Pair<>("Forest", stand.getForest()));
                standDetailAdapter.addItem(new Pair<>("Compartment", stand.getCompartment()));
                standDetailAdapter.addItem(new Pair<>("Stand", stand.getStand()));
                // The English locale keeps the count in ASCII digits, e.g. 3 patches gives
                // "Patches (3)", which keeps the label matching the "Patches" prefix test. The ">"
                // value marks it as a row that opens another screen.
                standDetailAdapter.addItem(new Pair<>(String.format(enLocale, "Patches (%d)", stand.getPatchCount()), ">"));

                // Notes
                standDetailAdapter.addSectionHeaderItem("Notes");
                // The note count comes from the spatial notes service, not from the Stand object,
                // and is keyed by the already adopted standKey.
                Integer noteCount = ((ApplicationState)getApplication()).getSpatialNotesService().getStandNoteCount(standKey);
                standDetailAdapter.addItem(new Pair<>(String.format(enLocale, "Notes (%d)", noteCount), ">"));

                // Detail
                standDetailAdapter.addSectionHeaderItem("Detail");
                standDetailAdapter.addItem(new Pair<>("Area", stand.getArea() + " ha"));
                standDetailAdapter.addItem(new Pair<>("Stocked Area", stand.getStockedArea() + " ha"));
                standDetailAdapter.addItem(new Pair<>("Species", stand.getSpecies()));
                standDetailAdapter.addItem(new Pair<>("Establishment Year", stand.getEstalishmentYear()));
                // Zero values are hidden by comparing the stored text against "0", "0.0" or ""
                // exactly, so a row appears only when the text differs from that specific form.
                if (!stand.getInitialStocking().equals("0")) {
                    standDetailAdapter.addItem(new Pair<>("Initial Stocking", stand.getInitialStocking() + " sph"));
                }
                if (!stand.getCurrentStocking().equals("")) {
                    standDetailAdapter.addItem(new Pair<>("Current Stocking", stand.getCurrentStocking() + " sph"));
                }
                if (!stand.getSiteIndex().equals("0.0")) {
                    standDetailAdapter.addItem(new Pair<>("Site Index", stand.getSiteIndex()));
                }
                if (!stand.getPradSiteIndex().equals("0.0")) {
                    standDetailAdapter.addItem(new Pair<>("P.Rad Site Index", stand.getPradSiteIndex()));
                }
                if (!stand.getIndex300().equals("0.0")) {
                    standDetailAdapter.addItem(new Pair<>("300 Index", stand.getIndex300()));
                }

                // Show a row to view any available yield
                if (stand.hasYield()) {
                    standDetailAdapter.addItem(new Pair<>("View Yield", ">"));
                }

                // Seedlot
                standDetailAdapter.addSectionHeaderItem("Seedlot");
                if (!stand.getSeedlot().equals("")) {
                    // Each seedlot value is passed through StringUitls.limitLength with a limit of
                    // 25 before display. Empty values get no row, but the Seedlot heading is
                    // always added.
                    standDetailAdapter.addItem(new Pair<>("Seedlot", StringUitls.limitLength(stand.getSeedlot(),25)));
                }
                if (!stand.getPlantingStock().equals("")) {
                    standDetailAdapter.addItem(new Pair<>("Planting Stock", StringUitls.limitLength(stand.getPlantingStock(),25)));
                }
                if (!stand.getStockType().equals("")) {
                    standDetailAdapter.addItem(new Pair<>("Stock Type", StringUitls.limitLength(stand.getStockType(),25)));
                }
                if (!stand.getEstabType().equals("")) {
                    standDetailAdapter.addItem(new Pair<>("Establishment Type", StringUitls.limitLength(stand.getEstabType(),25)));
                }
                if (!stand.getEstabMethod().equals("")) {
                    standDetailAdapter.addItem(new Pair<>("Establishment Method", StringUitls.limitLength(stand.getEstabMethod(),25)));
                }

                // Location
                if (stand.hasEmergencyLocationID()) {
                    standDetailAdapter.addSectionHeaderItem("Emergency Location");
                    // The "Navigate to" prefix of this label is what the click handler tests to
                    // open the navigation dialog.
                    standDetailAdapter.addItem(new Pair<>("Navigate to Emergency Location", "EL:"));
                    // The ID row is added only when the ID itself is non-null.
                    if (stand.getEmergencyLocationID() != null)
                        standDetailAdapter.addItem(new Pair<>("Emergency Location ID", stand.getEmergencyLocationID()));
                }
                else {
                    standDetailAdapter.addSectionHeaderItem("Location");
                    standDetailAdapter.addItem(new Pair<>("Emergency Location not recorded", "RED:"));
                }
                standDetailAdapter.addItem(new Pair<>("Latitude", stand.getLatitude()));
                standDetailAdapter.addItem(new Pair<>("Longitude", stand.getLongitude()));
                standDetailAdapter.addItem(new Pair<>("Easting", stand.getEasting()));
                standDetailAdapter.addItem(new Pair<>("Northing", stand.getNorthing()));

                // Thinning
                standDetailAdapter.addSectionHeaderItem("Last Thinning");
                if (stand.hasThinningDetails()) {
                    if (stand.getLastThinDate() != null)
                        standDetailAdapter.addItem(new Pair<>("Date", stand.getLastThinDate()));
                    if (stand.getLastThinClass() != null && !stand.getLastThinClass().equals(""))
                        standDetailAdapter.addItem(new Pair<>("Class", stand.getLastThinClass()));
                    if (stand.getLastThinType() != null && !stand.getLastThinType().equals(""))
                        standDetailAdapter.addItem(new Pair<>("Type", stand.getLastThinType()));
                    // Stocking is compared as text against "0", while basal area and mean top
                    // height are compared against "0.0".
                    if (!stand.getLastThinSph().equals("0"))
                        standDetailAdapter.addItem(new Pair<>("Stocking", stand.getLastThinSph() + " sph"));
                    if (!stand.getLastThinBa().equals("0.0"))
                        standDetailAdapter.addItem(new Pair<>("Basal Area", stand.getLastThinBa() + " m\u00B2/ha"));
                    if (!stand.getLastThinMth().equals("0.0"))
                        standDetailAdapter.addItem(new Pair<>("Mean Top Height", stand.getLastThinMth() + " m"));
                }

                // Pruning
                standDetailAdapter.addSectionHeaderItem("Last Pruning");
                if (stand.hasPruningDetails()) {
                    if (stand.getLastPruneDate() != null)
                        standDetailAdapter.addItem(new Pair<>("Date", stand.getLastPruneDate()));
                    if (stand.getLastPruneClass() != null && !stand.getLastPruneClass().equals(""))
                        standDetailAdapter.addItem(new Pair<>("Class", stand.getLastPruneClass()));
                    if (!stand.getLastPruneSph().equals("0"))
                        standDetailAdapter.addItem(new Pair<>("Stocking", stand.getLastPruneSph() + " sph"));
                    if (!stand.getLastPruneHeight().equals("0.0"))
                        standDetailAdapter.addItem(new Pair<>("Prune Height", stand.getLastPruneHeight() + " m"));
                    if (!stand.getLastPruneMaxDOS().equals("0.0"))
                        standDetailAdapter.addItem(new Pair<>("Max DOS", stand.getLastPruneMaxDOS() + " cm"));
                }

                // Inventory
                standDetailAdapter.addSectionHeaderItem("Last Inventory");
                // Inventory rows are not filtered individually; all four are shown whenever the
                // stand reports inventory details.
                if (stand.hasLastInventoryDetails()) {
                    standDetailAdapter.addItem(new Pair<>("Date", stand.getLastInventoryDate()));
                    standDetailAdapter.addItem(new Pair<>("Stocking", stand.getLastInventorySph() + " sph"));
                    standDetailAdapter.addItem(new Pair<>("Basal Area", stand.getLastInventoryBa() + " m\u00B2/ha"));
                    standDetailAdapter.addItem(new Pair<>("Mean Top Height", stand.getLastInventoryMth() + " m"));
                }
            }
        }

        // Inform the user and return back to the main screen if no stand was found
        if (stand == null) {
            Toast.makeText(getApplicationContext(), "No stand found in this location", Toast.LENGTH_SHORT).show();
            Intent searchIntent = new Intent(this, MainActivity.class);
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                  Intent.FLAG_ACTIVITY_NEW_TASK |
                                  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(searchIntent);
        }
    }
}
