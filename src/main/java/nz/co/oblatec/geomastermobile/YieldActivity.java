/*
 * Shows yield figures and product volumes for either a single stand or a harvest setting, chosen
 * from the launching intent. onResume rebuilds the list every time it runs. It first tries to load
 * a stand from the StandKey extra, and only when none is found does it fall back to a setting
 * named by the forest, block, harvest area and setting extras. The Sender extra records which
 * screen launched it, and up navigation uses that to return to the matching parent.
 */
package nz.co.oblatec.geomastermobile;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.ListView;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.HarvestSetting;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;

public class YieldActivity extends AppCompatActivity {
    /**
     * Intent extra keys and Sender values. A caller must send one of these Sender values for up
     * navigation to find a parent.
     */
    public static final String SENDER_EXTRA = "Sender";
    public static final String SENDER_Stands = "Stands";
    public static final String SENDER_HarvestSettings = "HarvestSettings";

    public static final String YIELD_EXTRA = "Yield";


    public enum SendingActivity {
        StandActivity,
        SettingActivity,
        Unknown
    }

    /**
     * Set only as a side effect of the two intent readers called from onResume. It stays null when
     * the Sender value matches neither, and then no parent intent is built.
     */
    private SendingActivity mSendingActivity;
    /**
     * Created by whichever intent reader has a key to look up. loadStandYieldDetails(Stand) relies
     * on getStandFromIntent having set it, which happens whenever a stand is returned.
     */
    private DatabaseHelper db;
    private ListView yieldListView;
    private ListViewAdapter yieldAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yield);

        yieldAdapter = new ListViewAdapter(getApplicationContext());
        ((ListView) findViewById(R.id.yield_listView)).setAdapter(yieldAdapter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps a resumed activity from showing its rows twice.
        yieldAdapter.clear();

        Stand stand = getStandFromIntent();

        if(stand != null)
        {
            updateActionBarTitle(stand.getStandKey());
            loadStandYieldDetails(stand);
            loadYieldProducts(stand.getYieldProducts());
        }
        else {
            // Reached only when no stand was loaded. The title is set even if no setting is found,
            // which leaves the list empty.
            HarvestSetting setting = getHarvestSettingFromIntent();
            updateActionBarTitle();
            if (setting != null) {
                loadStandYieldDetails(setting);
                loadYieldProducts(setting.YieldProducts);
            }
        }

        yieldAdapter.notifyDataSetChanged();
    }

    @Override
    public Intent getSupportParentActivityIntent(){
        return this.getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent(){
        return this.getParentActivityIntentImpl();
    }

    /**
     * Returns null unless a known sender was recorded. CLEAR_TOP with SINGLE_TOP reuses the parent
     * already in the task, finishing the activities above it, instead of starting another copy.
     */
    private Intent getParentActivityIntentImpl(){
        Intent i = null;

        if (mSendingActivity == SendingActivity.StandActivity) {
            i = new Intent(this, StandActivity.class);
        }
        else if (mSendingActivity == SendingActivity.SettingActivity) {
            i = new Intent(this, HarvestSettingActivity.class);
        }

        if(i != null)
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return i;
    }

    private Stand getStandFromIntent() {
        Intent i = getIntent();

        String sender = i.getStringExtra(SENDER_EXTRA);
        if(sender.equals(SENDER_Stands))
            mSendingActivity = SendingActivity.StandActivity;

        // -1 marks an absent key, so no database lookup happens and the method returns null.
        int standKey = i.getIntExtra("StandKey", -1);
        Stand stand = null;
        if(standKey != -1)
        {
            db = DatabaseHelper.getInstance(getApplicationContext());
            stand = db.getStand(standKey);
        }

        return stand;
    }

    private HarvestSetting getHarvestSettingFromIntent() {
        Intent i = getIntent();

        String sender = i.getStringExtra(SENDER_EXTRA);
        if(sender.equals(SENDER_HarvestSettings))
            mSendingActivity = SendingActivity.SettingActivity;

        String forest = i.getStringExtra("forestExtra");
        String block = i.getStringExtra("blockExtra");
        String harvestArea = i.getStringExtra("harvestAreaExtra");
        String setting = i.getStringExtra("settingExtra");

        HarvestSetting returnedSetting = null;

        // All four extras are required; if any one is missing, no query runs and null is returned.
        if(forest != null && block != null && harvestArea != null && setting != null) {
            if (db == null)
                db = DatabaseHelper.getInstance(getApplicationContext());
            returnedSetting = db.getHarvestSetting(forest, block, harvestArea, setting);
        }

        return returnedSetting;
    }

    private void updateActionBarTitle(int standKey) {
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Stand Yield");
    }

    private void updateActionBarTitle() {
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Setting Yield");
    }

    /**
     * Adds a header naming the stand, then one row per yield figure with its unit appended to the
     * number.
     */
    private void loadStandYieldDetails(Stand stand) {
        yieldAdapter.addSectionHeaderItem(String.format("Yield of %s", db.GetStandTitle(stand.getStandKey())));
        yieldAdapter.addItem(new Pair<String, String>("Date", stand.getYieldDate()));
        yieldAdapter.addItem(new Pair<String, String>("Yield Age", stand.getYieldAge() + " years"));
        yieldAdapter.addItem(new Pair<String, String>("Stocking", stand.getYieldSPH() + " sph"));
        yieldAdapter.addItem(new Pair<String, String>("Piece Size", stand.getYieldPieceSize() + " m"));
        yieldAdapter.addItem(new Pair<String, String>("Mean Top Height", stand.getYieldMTH() + " m"));
        yieldAdapter.addItem(new Pair<String, String>("TRV", stand.getYieldTRV() + " m\u00B3/ha"));
    }

    /**
     * Adds the same rows for a setting, headed by its forest, block and harvest area joined with
     * slashes.
     */
    private void loadStandYieldDetails(HarvestSetting setting) {
        yieldAdapter.addSectionHeaderItem(String.format("Yield of %s/%s/%s", setting.forest, setting.block, setting.harvestArea));
        yieldAdapter.addItem(new Pair<String, String>("Date", setting.YieldDate));
        yieldAdapter.addItem(new Pair<String, String>("Yield Age", setting.YieldAge + " years"));
        yieldAdapter.addItem(new Pair<String, String>("Stocking", setting.YieldSPH + " sph"));
        yieldAdapter.addItem(new Pair<String, String>("Piece Size", setting.YieldPieceSize + " m"));
        yieldAdapter.addItem(new Pair<String, String>("Mean Top Height", setting.YieldMTH + " m"));
        yieldAdapter.addItem(new Pair<String, String>("TRV", setting.YieldTRV + " m\u00B3/ha"));
    }

    /**
     * Parses text of the form name=value;name=value into rows, always adding the Products header
     * even when no rows follow. For example, "A=12.5;B=0.0;C" adds only A with 12.5 m³/ha: B is
     * skipped because its value is exactly "0.0", and C is too short. Entries of two characters or
     * fewer are dropped, as are entries that do not split into exactly two parts on "=".
     */
    private void loadYieldProducts(String yieldProducts)
    {
        yieldAdapter.addSectionHeaderItem("Products");
        if(yieldProducts != null && yieldProducts.length() > 2) {
            String[] products = yieldProducts.split(";");
            for (String product : products) {
                if (product.length() > 2) {
                    String[] productRow = product.split("=");
                    if (productRow.length == 2) {
                        String productName = productRow[0];
                        String productYield = productRow[1];
                        if (!productYield.equals("0.0"))
                            yieldAdapter.addItem(new Pair<String, String>(productName, productYield + " m\u00B3/ha"));
                    }
                }
            }
        }
    }
}
