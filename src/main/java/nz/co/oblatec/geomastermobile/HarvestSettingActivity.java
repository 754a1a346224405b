/*
 * Shows one harvest setting, found by the forest, block, harvest area and setting extras of the
 * launching intent, as a sectioned list, and sends taps on its rows to other screens. Each
 * onResume rereads the extras, fetches the record again through a weakly held DatabaseHelper and
 * rebuilds the list, so the key fields and harvestSetting are valid only after the first resume.
 * The label text of a row decides what a tap does: "View Yield" opens YieldActivity, stand rows
 * open HarvestStandActivity, and the emergency location row offers navigation in this app, in
 * Navigator or in Google Maps. The options menu opens search, or sends the setting keys back to
 * MainActivity to locate the setting on the map.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.HarvestSetting;
import nz.co.oblatec.geomastermobile.DataAccess.HarvestStand;
import nz.co.oblatec.geomastermobile.utilities.GoogleMapsUrlScheme;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;
import nz.co.oblatec.geomastermobile.utilities.NavigatorURLScheme;

public class HarvestSettingActivity extends AppCompatActivity{
    /**
     * Intent extra keys read here and written to the intents for YieldActivity,
     * HarvestStandActivity and MainActivity, so each receiver must read the same names.
     */
    public static final String FOREST_EXTRA = "forestExtra";
    public static final String BLOCK_EXTRA = "blockExtra";
    public static final String HARVEST_AREA_EXTRA = "harvestAreaExtra";
    public static final String SETTING_EXTRA = "settingExtra";
    public static final String STANDKEY_EXTRA = "standkeyExtra";
    private ListViewAdapter settingDetailAdapter;
    private ListView settingDetailListView;

    /**
     * The four key parts of the setting, copied from the intent on every resume; database lookups
     * and navigation go ahead only when all four are non-null.
     */
    private String forest = null;
    private String block = null;
    private String harvestArea = null;
    private String setting = null;

    /**
     * Record loaded on the last resume, or null when a key part is missing or the helper was
     * collected; the click handlers index its stands list, from which the stand rows were built.
     */
    private HarvestSetting harvestSetting;
    private WeakReference<DatabaseHelper> dbRef;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harvest_setting);

        settingDetailAdapter = new ListViewAdapter(getApplicationContext());
        settingDetailListView = (ListView) findViewById(R.id.setting_detail_listView);
        settingDetailListView.setAdapter(settingDetailAdapter);
        // The listener reaches this activity only through a weak reference, as set up in the
        // nested class below.
        settingDetailListView.setOnItemClickListener(new listViewClickListener(this));
    }

    @Override
    protected void onResume(){
        super.onResume();
        configureActionBar();
        // Must run before loadSearchedSetting, which reads dbRef; a new weak reference is taken on
        // every resume.
        getDatabase();
        loadSearchedSetting();
        // loadHarvestSettingValues only fills the adapter, so the list is told here to redraw.
        settingDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.harvest_setting, menu);
        return true;
    }

    /**
     * Turns on the Up arrow; if getSupportActionBar returns null, the exception that follows is
     * caught and ignored, and the screen shows no Up arrow.
     */
    private void configureActionBar(){
        ActionBar actionBar = getSupportActionBar();
        try{
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e){

        }
    }

    /**
     * Static, so it keeps no implicit reference to the activity; it gets the activity from a weak
     * reference and casts it back to pass on the tapped position.
     */
    private static class listViewClickListener implements AdapterView.OnItemClickListener {
        private WeakReference<Activity> activityRef;

        listViewClickListener(Activity activity){
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            ((HarvestSettingActivity)this.activityRef.get()).processListViewClickAtPosition(position);
        }
    }

    /**
     * Acts on the label of the tapped row, so the label texts written in loadHarvestSettingValues
     * decide which rows respond to a tap; changing one changes the behaviour.
     */
    private void processListViewClickAtPosition(int position){
        Pair itemAtPosition = (Pair) this.settingDetailListView.getItemAtPosition(position);
        if (((String) itemAtPosition.first).equals("View Yield")){
            this.showYield();
            return;
        }
        else if (((String) itemAtPosition.first).endsWith("in setting)")){ // A stand
            // Stand rows are added last, so the stand index is the position minus the number of
            // rows before them. Example: 30 rows with 3 stands, position 28 gives 28 - (30 - 3) =
            // 1, the second stand.
            int index = position - (this.settingDetailAdapter.getCount() - this.harvestSetting.stands.size());
            Log.e("Index", Integer.toString(index));
            if (index>=0 && index < this.harvestSetting.stands.size())
                this.showSettingStand(index);
            return;
        }
        else if (((String)itemAtPosition.first).startsWith("Navigate to") && this.forest != null && this.block != null && this.harvestArea != null && this.setting != null){
            // Only rows whose label starts with "Navigate to" respond, and only when all four keys
            // are known, because the navigation methods fetch the setting again by those keys.
            this.chooseNavigationMethod();
        }
    }

    /**
     * The in-app option is always at index 0; the other two are added only when their apps can
     * open the URL scheme, and their actual positions are recorded. One-element arrays hold those
     * positions because the anonymous listener can capture only effectively final variables.
     * Example: Navigator missing and Google Maps present gives [in-app, Google Maps],
     * googleMapsPosition 1 and navigatorPosition -1, which no tap can match.
     */
    public void chooseNavigationMethod(){
        final int[] navigatorPosition = {-1};
        final int[] googleMapsPosition = {-1};
        List<CharSequence> menuList = new ArrayList<>();
        menuList.add("GeoMaster Mobile");
        if (NavigatorURLScheme.canOpen(HarvestSettingActivity.this)) {
            menuList.add("ESRI Navigator");
            navigatorPosition[0] = menuList.size() -1;
        }
        if (GoogleMapsUrlScheme.canOpen(HarvestSettingActivity.this)) {
            menuList.add("Google Maps");
            googleMapsPosition[0] = menuList.size() - 1;
        }
        CharSequence[] menuItems = menuList.toArray(new CharSequence[menuList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(HarvestSettingActivity.this);
        builder.setTitle(R.string.navigate_emegerncy_location_title)
                .setItems(menuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==0){// Open in GeoMaster Mobile
                            startNavigatingToEmergencyLocation();
                        }
                        else if (which==navigatorPosition[0]){
                            startEsriNavigatorToEmergencyLocation();
                        }
                        else if (which==googleMapsPosition[0]){
                            startGoogleMapsToEmergencyLocation();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    private void startNavigatingToEmergencyLocation(){
        // The setting is fetched again from the database, so null is returned if the keys are
        // missing or the helper has been collected. Without stored coordinates nothing starts.
        HarvestSetting setting = this.getHarvestSetting();
        if (setting != null && setting.hasLocation()){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EL_ID", setting.emergencyLocationID);
            // MainActivity receives the coordinates as doubles, so the stored latitude and
            // longitude strings are parsed here.
            intent.putExtra("EL_Latitude", Double.parseDouble(setting.latitude));
            intent.putExtra("EL_Longitude", Double.parseDouble(setting.longitude));
            startActivity(intent);
        }
    }

    /**
     * Passes the stored coordinate strings and the emergency location ID to the Navigator URI
     * builder without parsing them.
     */
    private void startEsriNavigatorToEmergencyLocation(){
        HarvestSetting setting = this.getHarvestSetting();
        if (setting != null){
            Uri uri = NavigatorURLScheme.getUriFor(setting.latitude, setting.longitude, setting.emergencyLocationID);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);
        }
    }

    private void startGoogleMapsToEmergencyLocation(){
        HarvestSetting setting = this.getHarvestSetting();
        if (setting != null){
            Uri uri = GoogleMapsUrlScheme.getUriFor(setting.latitude, setting.longitude, setting.emergencyLocationID);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Limits the view intent to the Google Maps app package, so no other handler of the
            // URI is chosen.
            intent.setPackage("com.google.android.apps.maps");
            this.startActivity(intent);
        }
    }

    private void showYield(){
        if (this.harvestSetting != null){
            Intent intent = new Intent(this,YieldActivity.class);
            intent.putExtra(FOREST_EXTRA, this.harvestSetting.forest);
            intent.putExtra(BLOCK_EXTRA, this.harvestSetting.block);
            intent.putExtra(HARVEST_AREA_EXTRA, this.harvestSetting.harvestArea);
            intent.putExtra(SETTING_EXTRA, this.harvestSetting.setting);
            // Marks this screen as the sender for YieldActivity.
            intent.putExtra("Sender","HarvestSettings");
            this.startActivity(intent);
        }
    }

    private void showSettingStand(int index){
        // The bounds are checked again because this method accepts any index; an index out of
        // range does nothing.
        if (index>=0 && index < this.harvestSetting.stands.size()){
            HarvestStand stand = this.harvestSetting.stands.get(index);
            Intent intent = new Intent(this,HarvestStandActivity.class);
            intent.putExtra(FOREST_EXTRA, this.harvestSetting.forest);
            intent.putExtra(BLOCK_EXTRA, this.harvestSetting.block);
            intent.putExtra(HARVEST_AREA_EXTRA, this.harvestSetting.harvestArea);
            intent.putExtra(SETTING_EXTRA, this.harvestSetting.setting);
            intent.putExtra(STANDKEY_EXTRA, stand.standKey);
            this.startActivity(intent);
        }
    }

    /**
     * DatabaseHelper.getInstance supplies the helper, but only a weak reference is kept, so
     * getHarvestSetting must handle it being cleared.
     */
    private void getDatabase(){
        this.dbRef = new WeakReference<DatabaseHelper>(DatabaseHelper.getInstance(getApplicationContext()));
    }

    private void loadSearchedSetting(){
        this.getIntentValues();
        this.harvestSetting = this.getHarvestSetting();
        if (this.harvestSetting != null)
            this.loadHarvestSettingValues();
    }

    private void getIntentValues(){
        Intent intent = getIntent();
        this.forest = intent.getStringExtra(FOREST_EXTRA);
        this.block = intent.getStringExtra(BLOCK_EXTRA);
        this.harvestArea = intent.getStringExtra(HARVEST_AREA_EXTRA);
        this.setting = intent.getStringExtra(SETTING_EXTRA);
    }

    /**
     * Queries the database again on every call and returns null when any key part is missing or
     * the helper has been collected; every caller checks for null.
     */
    private HarvestSetting getHarvestSetting(){
        if (this.forest!=null && this.block!=null && this.harvestArea!=null && this.setting!=null){
            DatabaseHelper db = this.dbRef.get();
            if (db != null){
                return db.getHarvestSetting(this.forest, this.block, this.harvestArea, this.setting);
            }
        }
        return null;
    }

    /**
     * Clears the adapter and rebuilds it in a fixed order: identity rows, setting detail,
     * emergency location or location, coordinates, yield, then stands. Stands must stay last,
     * because processListViewClickAtPosition works out the stand index from the row count.
     */
    private void loadHarvestSettingValues(){
        this.settingDetailAdapter.clear();
        this.settingDetailAdapter.addSectionHeaderItem("");
        this.settingDetailAdapter.addItem(new Pair<>("Forest",this.harvestSetting.forest));
        this.settingDetailAdapter.addItem(new Pair<>("Block",this.harvestSetting.block));
        this.settingDetailAdapter.addItem(new Pair<>("Harvest Area",this.harvestSetting.harvestArea));
        this.settingDetailAdapter.addItem(new Pair<>("Setting",this.harvestSetting.setting));

        this.settingDetailAdapter.addSectionHeaderItem("Setting Detail");
        this.settingDetailAdapter.addItem(new Pair<>("Type",this.harvestSetting.SettingType));
        this.settingDetailAdapter.addItem(new Pair<>("Operation",this.harvestSetting.Operation));
        this.settingDetailAdapter.addItem(new Pair<>("Method",this.harvestSetting.Method));
        // The area shown is the sum of each stand's area in this setting; for example, 12.5 and
        // 3.25 ha give "15.75 ha".
        double totalArea = 0;
        for (HarvestStand stand: this.harvestSetting.stands){
            totalArea += stand.areaInSetting;
        }
        this.settingDetailAdapter.addItem(new Pair<>("Area",String.format("%.2f ha", totalArea)));
        this.settingDetailAdapter.addItem(new Pair<>("Planned Start",this.harvestSetting.planned_Start));
        this.settingDetailAdapter.addItem(new Pair<>("Planned Finish",this.harvestSetting.planned_Finish));
        this.settingDetailAdapter.addItem(new Pair<>("Setting Status",this.harvestSetting.status));
        this.settingDetailAdapter.addItem(new Pair<>("Crew",this.harvestSetting.assignedCrew));
        this.settingDetailAdapter.addItem(new Pair<>("Skid",this.harvestSetting.skid));
        this.settingDetailAdapter.addItem(new Pair<>("Skid Status",this.harvestSetting.skidStatus));

        // The navigation row is added only here; its label starts with "Navigate to", which is
        // what makes a tap on it open the navigation choice.
        if (this.harvestSetting.hasEmergencyLocationID()) {
            this.settingDetailAdapter.addSectionHeaderItem("Emergency Location");
            this.settingDetailAdapter.addItem(new Pair<>("Navigate to Emergency Location", "EL:"));
            if (this.harvestSetting.emergencyLocationID != null) {
                this.settingDetailAdapter.addItem(new Pair<>("Emergency Location ID", this.harvestSetting.emergencyLocationID));
            }
        }
        else if (this.harvestSetting.hasLocation()){
            // With coordinates but no emergency location ID, a "Location" header and a note row
            // take the place of the navigation row.
            this.settingDetailAdapter.addSectionHeaderItem("Location");
            this.settingDetailAdapter.addItem(new Pair<>("Emergency Location not recorded",""));
        }

        // The coordinate rows fall under whichever header was added above; without a location they
        // are left out, even when an emergency location ID exists.
        if (this.harvestSetting.hasLocation()) {
            this.settingDetailAdapter.addItem(new Pair<>("Latitude", this.harvestSetting.latitude));
            this.settingDetailAdapter.addItem(new Pair<>("Longitude", this.harvestSetting.longitude));
            this.settingDetailAdapter.addItem(new Pair<>("Easting", this.harvestSetting.easting.toString()));
            this.settingDetailAdapter.addItem(new Pair<>("Northing", this.harvestSetting.northing.toString()));
        }

        if (this.harvestSetting.hasYield()) {
            this.settingDetailAdapter.addSectionHeaderItem("Yield");
            this.settingDetailAdapter.addItem(new Pair<>("View Yield", ">"));
        }

        this.settingDetailAdapter.addSectionHeaderItem("Stands");
        for (HarvestStand stand: this.harvestSetting.stands){
            // Produces titles such as "F1/12/A (3.25 ha in setting)"; the "in setting)" ending is
            // what marks a row as a stand when tapped, and %d needs compartment to be an integer.
            String title = String.format("%s/%d/%s (%.2f ha in setting)",stand.forest, stand.compartment, stand.stand, stand.areaInSetting);
            this.settingDetailAdapter.addItem(new Pair<>(title, ">"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.action_search:
                Intent intent = new Intent(this,SearchActivity.class);
                startActivity(intent);
                return true;
            // Sends the four keys to MainActivity; CLEAR_TOP together with SINGLE_TOP removes the
            // activities above an existing MainActivity and reuses that instance instead of
            // creating a new one.
            case R.id.action_locate:
                if (this.harvestSetting != null){
                    Intent intentBack = new Intent(this, MainActivity.class);
                    intentBack.putExtra(FOREST_EXTRA, this.forest);
                    intentBack.putExtra(BLOCK_EXTRA, this.block);
                    intentBack.putExtra(HARVEST_AREA_EXTRA, this.harvestArea);
                    intentBack.putExtra(SETTING_EXTRA, this.setting);
                    intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentBack);
                }
                // The item counts as handled even when no setting is loaded, in which case nothing
                // happens.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
