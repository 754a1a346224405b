/*
 * Lists one stand's forest, compartment and stand codes followed by one row per patch, and opens
 * PatchActivity for a tapped patch. onResume rebuilds the rows from the database using the
 * "StandKey" intent extra. If the stand has exactly one patch, onResume also schedules
 * OpenPatchRunnable to open that patch after 500 ms. This happens only once per activity instance
 * because autoOpenPatch is then cleared. onDestroy drops the list and the adapter, which is why
 * gotoChildPatch checks the patch list for null before using it.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Patch;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.utilities.ListViewAdapter;

public class StandPatchesActivity extends AppCompatActivity {

    private ListViewAdapter standPatchsDetailAdapter;
    private ListView standPatchsDetailListView;
    private int standKey;
    /**
     * Replaced with the database result on each load. Its order matches the order of the patch
     * rows, which processListViewClickAtPosition relies on.
     */
    private List<Patch> standPatches = new ArrayList<>();
    /**
     * Starts true in onCreate and is cleared once the auto-open has been scheduled, so coming back
     * from PatchActivity leaves the user on this list.
     */
    private Boolean autoOpenPatch;

    private WeakReference<DatabaseHelper> dbRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_patches);

        this.standKey = -1;
        this.standPatchsDetailAdapter = new ListViewAdapter(getApplicationContext());
        this.standPatchsDetailListView = (ListView) findViewById(R.id.stand_patches_listView);
        this.standPatchsDetailListView.setAdapter(standPatchsDetailAdapter);
        this.standPatchsDetailListView.setOnItemClickListener(new StandPatchesActivity.listViewClickListener(this));
        this.autoOpenPatch = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        this.configureActionBar();
        // Cleared before loading so that repeated resumes do not duplicate rows.
        this.standPatchsDetailAdapter.clear();
        this.loadStandsPatches();

        this.standPatchsDetailAdapter.notifyDataSetChanged();

        //when the stand has exactly one patch, automatically start the Patch Results Activity
        if((this.standPatches.size() == 1) && this.autoOpenPatch){
            Handler handler = new Handler();
            // The runnable holds the activity weakly and skips the call if the activity is no
            // longer reachable.
            handler.postDelayed(new OpenPatchRunnable(this), 500);

            this.autoOpenPatch = false; //prevent opening the Patch again from this stack.
        }
    }
    /**
     * Detaches the adapter and click listener from the list view and nulls the fields. A
     * still-pending OpenPatchRunnable then finds standPatches null and does nothing.
     */
    @Override
    protected void onDestroy() {

        this.standPatchsDetailAdapter.clear();
        this.standPatchsDetailListView.setAdapter(null);
        this.standPatchsDetailAdapter = null;
        this.standPatchsDetailListView.setOnItemClickListener(null);
        this.standPatchsDetailListView = null;

        this.standPatches.clear();;
        this.standPatches = null;
        super.onDestroy();
    }
    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    private void gotoChildPatch() {

        // Checked again because the list could have changed between scheduling and running, or
        // been dropped by onDestroy.
        if(this.standPatches != null && this.standPatches.size() == 1) {
            Patch patch = this.standPatches.get(0);
            if (patch != null) {
                this.startPatchActivityForPatch(patch);
            }
        }

    }

    /**
     * A missing "StandKey" extra gives -1 and leaves the list empty. Patch rows are formatted with
     * Locale.ENGLISH, so the separators do not follow the device locale; for example, patch 3 with
     * area 1234.5 becomes "3  (1,234.50 ha) ". Every patch row carries ">>" as its value, which is
     * how clicks recognise patch rows.
     */
    private void loadStandsPatches() {
        Intent intent = getIntent();
        this.standKey = intent.getIntExtra("StandKey", -1);

        ApplicationState gm = ((ApplicationState) getApplication());
        dbRef = new WeakReference<>(gm.getDatabase());
        DatabaseHelper db = dbRef.get();

        if (db == null) return;

        try {
            if (this.standKey != -1) {

                Stand stand = db.getStand(this.standKey);
                this.standPatches = db.getPatchesForStandKey(this.standKey);

                // Stand Detail
                this.standPatchsDetailAdapter.addSectionHeaderItem("");
                this.standPatchsDetailAdapter.addItem(new Pair<String,String>("Forest", stand.getForest()));
                this.standPatchsDetailAdapter.addItem(new Pair<String,String>("Compartment", stand.getCompartment()));
                this.standPatchsDetailAdapter.addItem(new Pair<String,String>("Stand", stand.getStand()));

                this.standPatchsDetailAdapter.addSectionHeaderItem("Patches");
                Locale iLocale = Locale.ENGLISH;
                for(Patch patch : this.standPatches) {
                    this.standPatchsDetailAdapter.addItem(new Pair<String,String>(String.format(iLocale,"%d  (%,.2f ha) ", patch.getPatchNumber(), patch.getArea()), ">>"));
                }
            }
        } catch (Throwable ex) {
            throw ex;
        }

    }
    private static class listViewClickListener implements AdapterView.OnItemClickListener {

        private WeakReference<Activity> activityRef;

        listViewClickListener(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((StandPatchesActivity)activityRef.get()).processListViewClickAtPosition(position);
        }
    }
    private void processListViewClickAtPosition(int position) {

        Pair<String, String> selectedRow = (Pair)this.standPatchsDetailListView.getItemAtPosition(position);

        // The first patch row sits at position 5, so it maps to standPatches.get(0).
        if(selectedRow.second.equals(">>")){
            // patch rows follow the five stand detail rows
            int index = position - 5;

            Patch patch = this.standPatches.get(index);
            if(patch != null) {
                this.startPatchActivityForPatch(patch);
            }
        }
    }

    /**
     * Passes the patch's GIS key as "LinkKey" and this screen's sender code as "Sender", both as
     * extras for PatchActivity.
     */
    private void startPatchActivityForPatch(Patch patch) {
        if (patch != null) {
            Intent activityIntent = new Intent (this, PatchActivity.class);
            activityIntent.putExtra("LinkKey", patch.getGisKey());
            activityIntent.putExtra("Sender", PatchActivity.paSendingActivity.toInteger(PatchActivity.paSendingActivity.StandPatchesActivity));
            startActivity(activityIntent);
        }
    }

    private static final class OpenPatchRunnable implements Runnable  {

        private WeakReference<Activity> activityRef;

        OpenPatchRunnable(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void run() {
            StandPatchesActivity activity = (StandPatchesActivity) activityRef.get();
            if (activity != null)
                activity.gotoChildPatch();
        }
    }

}
