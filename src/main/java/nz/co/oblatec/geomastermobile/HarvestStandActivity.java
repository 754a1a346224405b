/*
 * Shows one harvest stand read from the database as a sectioned list of label/value rows. onCreate
 * attaches a ListViewAdapter to the list view once. Each onResume then re-reads the intent extras,
 * looks the stand up through the DatabaseHelper singleton, refills the adapter and asks the list
 * to redraw. Up navigation returns to HarvestSettingActivity by bringing forward an existing
 * instance rather than stacking a new one.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.widget.ListView;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.HarvestStand;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;

public class HarvestStandActivity extends AppCompatActivity {

    /**
     * Assigned on every onResume by getDatabase, which must run before loadStand queries it.
     */
    private DatabaseHelper db;

    /**
     * Lookup keys copied from the launching intent by getIntentValues. A query runs only when all
     * four strings are non-null and standKey is non-negative.
     */
    private String forest;
    private String block;
    private String harvestArea;
    private String setting;
    private int standKey;

    /**
     * Left null when any lookup key is missing; otherwise holds whatever the database lookup
     * returned.
     */
    private HarvestStand harvestStand;

    private ListViewAdapter standDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harvest_stand);

        // The adapter is created once here and refilled in place on each resume, so the list view
        // keeps the same adapter instance.
        standDetailAdapter = new ListViewAdapter(this.getApplicationContext());
        ListView lv = (ListView) findViewById(R.id.stand_detail_listView);
        lv.setAdapter(standDetailAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        configureActionBar();
        // The helper must be fetched before loadStand, because getHarvestStand calls it.
        getDatabase();
        loadStand();
        // If no stand was loaded, the adapter keeps whatever rows it already had, which is none on
        // first display.
        standDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true but adds no items, so this screen contributes no menu entries.
        return true;
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Both parent-intent overrides use this, so support and framework Up navigation reach the same
     * screen. CLEAR_TOP with SINGLE_TOP reuses an existing HarvestSettingActivity and drops the
     * activities above it.
     */
    private Intent getParentActivityIntentImpl() {
        Intent i = new Intent(this, HarvestSettingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    private void getDatabase() {
        db = DatabaseHelper.getInstance(getApplicationContext());
    }

    private void loadStand() {
        getIntentValues();
        harvestStand = getHarvestStand();
        if (harvestStand != null){loadHarvestStandValues();}
    }

    private void getIntentValues() {
        Intent intent = getIntent();
        forest = intent.getStringExtra("forestExtra");
        block = intent.getStringExtra("blockExtra");
        harvestArea = intent.getStringExtra("harvestAreaExtra");
        setting = intent.getStringExtra("settingExtra");
        // -1 is returned when the extra is absent, and getHarvestStand treats it as missing.
        standKey = intent.getIntExtra("standkeyExtra", -1);
    }

    /**
     * Returns null without touching the database when any key is absent, for example an intent
     * without settingExtra.
     */
    private HarvestStand getHarvestStand() {
        if (forest == null) return null;
        if (block == null) return null;
        if (harvestArea == null) return null;
        if (setting == null) return null;
        if (standKey < 0) return null;
        return db.getHarvestStand(forest, block, harvestArea, setting, standKey);
    }

    private void loadHarvestStandValues(){
        // Clearing first stops repeated resumes from appending duplicate rows.
        standDetailAdapter.clear();
        standDetailAdapter.addSectionHeaderItem("Parent Harvest Setting");
        standDetailAdapter.addItem(new Pair<>("Forest", harvestStand.forest));
        standDetailAdapter.addItem(new Pair<>("Block", harvestStand.block));
        standDetailAdapter.addItem(new Pair<>("Harvest Area", harvestStand.harvestArea));
        standDetailAdapter.addItem(new Pair<>("Setting", harvestStand.setting));

        standDetailAdapter.addSectionHeaderItem("Stand");
        standDetailAdapter.addItem(new Pair<>("Forest", harvestStand.forest));
        standDetailAdapter.addItem(new Pair<>("Compartment", Integer.toString(harvestStand.compartment)));
        standDetailAdapter.addItem(new Pair<>("Stand", harvestStand.stand));


        standDetailAdapter.addSectionHeaderItem("Stand Details");
        standDetailAdapter.addItem(new Pair<>("Crop", harvestStand.crop));
        // For example, sph 250 displays as "250 SPH". The area rows below round to two decimals in
        // the device's default locale, so 12.3456 becomes "12.35 ha".
        standDetailAdapter.addItem(new Pair<>("Stocking", harvestStand.sph + " SPH"));
        standDetailAdapter.addItem(new Pair<>("Stand Area", String.format("%.2f ha", harvestStand.area)));
        standDetailAdapter.addItem(new Pair<>("Area in Setting", String.format("%.2f ha", harvestStand.areaInSetting)));
        standDetailAdapter.addItem(new Pair<>("Cut Area", String.format("%.2f ha", harvestStand.area_Cut)));
        standDetailAdapter.addItem(new Pair<>("Standing Area", String.format("%.2f ha", harvestStand.areaStanding)));
        standDetailAdapter.addItem(new Pair<>("Crew", harvestStand.crew));
    }
}
