/*
 * Shows the stored details of one patch as a sectioned list of label/value rows, looked up by the
 * link key in the launching intent, and lets the user jump to the main map to locate it. Each
 * onResume re-reads the intent, sets up the action bar, clears the list adapter and refills it
 * through loadSearchedPatch. The sender code in the intent decides which activity the Up button
 * returns to. When no patch matches the key, a toast is shown and the main activity is brought
 * forward instead.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Patch;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;
import nz.co.oblatec.geomastermobile.utilities.StringUitls;

public class PatchActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The sender extra carries a paSendingActivity integer code. The link key
     * extra identifies the patch on the way in and is sent on to MainActivity for locating.
     */
    public static final String SENDING_ACTIVITY_EXTRA = "Sender";
    public static final String PATCH_LINKKEY_EXTRA = "LinkKey";

    /**
     * Set from the intent in onResume. It stays null until a sender code other than -1 arrives,
     * and while null getParentActivityIntentImpl returns null.
     */
    private paSendingActivity mSendingActivity;

    /**
     * Encodes the screen that opened this activity as an int for intent extras: MainActivity is 0,
     * StandPatchesActivity is 1 and Unknown is -1.
     */
    public enum paSendingActivity {
        MainActivity,
        StandPatchesActivity,
        Unknown;

        /**
         * Any value other than 0 or 1 maps to Unknown; for example, 7 gives Unknown.
         */
        public static paSendingActivity fromInteger(int value) {
            switch (value) {
                case 0:
                    return MainActivity;
                case 1:
                    return StandPatchesActivity;
            }
            return Unknown;
        }

        /**
         * Inverse of fromInteger. Unknown yields -1, the same value onResume treats as no sender.
         * Passing Unknown through an intent therefore leaves the previously stored sender in
         * place.
         */
        public static int toInteger(paSendingActivity sender) {
            int i = -1;
            switch (sender) {
                case MainActivity:
                    i = 0;
                    break;
                case StandPatchesActivity:
                    i = 1;
                    break;
                case Unknown:
                    i = -1;

            }
            return i;
        }
    }

    private ListViewAdapter patchDetailAdapter;
    private ListView patchDetailListView;
    private WeakReference<DatabaseHelper> dbRef;
    private WeakReference<Patch> patchRef;
    private String linkKey;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patch);

        // Starts empty, so the locate action does nothing until loadSearchedPatch stores a key.
        linkKey = "";

        // The adapter is attached once here and reused. onResume only clears and refills its
        // items.
        patchDetailAdapter = new ListViewAdapter(getApplicationContext());

        patchDetailListView = (ListView) findViewById(R.id.patch_detail_listView);
        patchDetailListView.setAdapter(patchDetailAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // -1 is the default when the extra is absent, and in that case the previously stored
        // sender is kept.
        int sender = intent.getIntExtra(SENDING_ACTIVITY_EXTRA, -1);
        if (sender != -1) {
            try{
                mSendingActivity = paSendingActivity.fromInteger(sender);
            }catch (Exception e){
                mSendingActivity = paSendingActivity.Unknown;
            }
        }

        configureActionBar();

        // Clearing first stops rows from an earlier resume being duplicated, since
        // loadSearchedPatch only appends.
        patchDetailAdapter.clear();                         // clear old data in list

        loadSearchedPatch();

        patchDetailAdapter.notifyDataSetChanged();          // update list data on screen
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_locate:
                // Locating needs a non-empty key. Otherwise the tap is still reported as handled
                // but nothing happens.
                if (linkKey != null && !linkKey.equals("")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                    // delivers this intent, with the link key, to it instead of stacking a new
                    // instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(PATCH_LINKKEY_EXTRA, linkKey);
                    this.startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {

        // The adapter is emptied and detached from the ListView before both references are
        // dropped.
        patchDetailAdapter.clear();
        patchDetailListView.setAdapter(null);
        patchDetailAdapter = null;
        patchDetailListView.setOnItemClickListener(null);
        patchDetailListView = null;

        super.onDestroy();
    }

    private void configureActionBar(){
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The Up arrow's target comes from getParentActivityIntentImpl.
        actionBar.setDisplayHomeAsUpEnabled(true);        // Set up home button

    }

    /**
     * The support and framework lookups for the Up target both go through the same sender-based
     * choice.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Chooses the parent from mSendingActivity, and CLEAR_TOP with SINGLE_TOP returns to the
     * existing instance of that screen. For Unknown or an unset sender the result is null.
     */
    private Intent getParentActivityIntentImpl() {
        Intent intent = null;
        if (mSendingActivity == paSendingActivity.StandPatchesActivity) {
            intent = new Intent(this, StandPatchesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (mSendingActivity == paSendingActivity.MainActivity) {
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        return intent;
    }

    //region Search for Patch

    private void loadSearchedPatch() {
        Intent intent = getIntent();

        // The key may be null if the extra was not supplied. It is kept in the field for the
        // locate action and the not-found message.
        linkKey = intent.getStringExtra(PATCH_LINKKEY_EXTRA);

        ApplicationState applicationState = ((ApplicationState) getApplication());        // Load the database
        dbRef = new WeakReference<DatabaseHelper>(applicationState.getDatabase());
        DatabaseHelper db = dbRef.get();

        patchRef = null;
        // A lookup is made only when the database is available and the key is non-null and
        // non-empty. Otherwise patchRef stays null and the not-found path runs.
        if (db != null) {
            if (linkKey != null) {
                if(!linkKey.equals("")) {
                    patchRef = new WeakReference<Patch>(db.getPatchFromLinkKey(linkKey));
                }
            }
        }

        Patch patch = null;
        if (patchRef != null) {
            patch = patchRef.get();
            if (patch != null) {

                // An empty header opens the identity section ahead of the labelled sections.
                patchDetailAdapter.addSectionHeaderItem("");
                patchDetailAdapter.addItem(new Pair<String, String>("Forest", patch.getForest()));
                patchDetailAdapter.addItem(new Pair<String, String>("Compartment", patch.getCompartment()));
                String standID = patch.getStandID();
                // The Stand row needs a non-null, non-empty stand ID. The NSA row and Seedlot
                // section below test only for non-null, so an empty stand ID still shows them.
                if (standID != null) {
                    if(!standID.equals("")) {
                        patchDetailAdapter.addItem(new Pair<String, String>("Stand", patch.getStandID()));
                    }
                }
                patchDetailAdapter.addItem(new Pair<String, String>("Patch", Integer.toString(patch.getPatchNumber())));

                patchDetailAdapter.addSectionHeaderItem("Detail");
                // Locale.ENGLISH fixes the decimal point and thousands separator whatever the
                // device settings are. For example, an area of 1234.5 shows as 1,234.50 ha.
                Locale locale = Locale.ENGLISH;
                patchDetailAdapter.addItem(new Pair<String, String>("Patch Class", patch.getPatchClassDescription()));
                patchDetailAdapter.addItem(new Pair<String, String>("Patch Type", patch.getPatchTypename()));
                patchDetailAdapter.addItem(new Pair<String, String>("Area", String.format(locale, "%,.2f ha", patch.getArea())));
                if (standID != null) {
                    patchDetailAdapter.addItem(new Pair<String, String>("NSA", String.format(locale, "%,.02f ha", patch.getNsa())));
                }
                // %.1f rounds to one decimal, so 28.46 shows as 28.5. The %.02f used for 300 Index
                // gives two decimals, so 0.5 shows as 0.50.
                patchDetailAdapter.addItem(new Pair<String, String>("Site Index", String.format(locale, "%.1f", patch.getSiteIndex())));
                patchDetailAdapter.addItem(new Pair<String, String>("P.Rad Site Index", String.format(locale, "%.1f", patch.getPradSiteIndex())));
                patchDetailAdapter.addItem(new Pair<String, String>("300 Index", String.format(locale, "%.02f", patch.getIndex300())));

                if (standID != null) {
                    patchDetailAdapter.addSectionHeaderItem("Seedlot");

                    // Each seedlot field is listed only when its getter returns a non-empty
                    // string, passed through StringUitls.limitLength with a limit of 25. These
                    // getters must return non-null here.
                    if (!patch.getSeedlot().equals("")) {
                        patchDetailAdapter.addItem(new Pair<String, String>("Seedlot", StringUitls.limitLength(patch.getSeedlot(), 25)));
                    }

                    if (!patch.getPlantingStock().equals("")) {
                        patchDetailAdapter.addItem(new Pair<String, String>("Planting Stock", StringUitls.limitLength(patch.getPlantingStock(), 25)));
                    }

                    if (!patch.getStockType().equals("")) {
                        patchDetailAdapter.addItem(new Pair<String, String>("Stock Type", StringUitls.limitLength(patch.getStockType(), 25)));
                    }

                    if (!patch.getEstabType().equals("")) {
                        patchDetailAdapter.addItem(new Pair<String, String>("Establishment Type", StringUitls.limitLength(patch.getEstabType(), 25)));
                    }

                    if (!patch.getEstabMethod().equals("")) {
                        patchDetailAdapter.addItem(new Pair<String, String>("Establishment Method", StringUitls.limitLength(patch.getEstabMethod(), 25)));
                    }
                }

                patchDetailAdapter.addSectionHeaderItem("Location");
                patchDetailAdapter.addItem(new Pair<String, String>("Latitude", patch.getLatittude()));
                patchDetailAdapter.addItem(new Pair<String, String>("Longitude", patch.getLongitude()));

                patchDetailAdapter.addItem(new Pair<String, String>("Easting", String.format(locale, "%.1f", patch.getEasting())));
                patchDetailAdapter.addItem(new Pair<String, String>("Northing", String.format(locale, "%.1f", patch.getNorthing())));

                // Altitude is listed only when positive, so zero or negative values are left out.
                if(patch.getAltitude() > 0) {
                    patchDetailAdapter.addItem(new Pair<String, String>("Altitude", Integer.toString(patch.getAltitude())));
                }
            }
        }

        // Reached when there was no usable key, no database, no stored patch, or the weak
        // reference had already been cleared.
        if (patch == null) {
            // Patch not found so display an error message and send user to the main page.
            String messageText = "Patch with LinkKey " + linkKey + " not found.";
            Toast messageToast = Toast.makeText(getApplicationContext(), messageText, Toast.LENGTH_SHORT);
            messageToast.show();

            Intent mainIntent = new Intent(this, MainActivity.class);
            // MainActivity is brought forward with the same flags as the locate action, but
            // without a link key extra.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(mainIntent);
        }
    }

    //endregion
}
