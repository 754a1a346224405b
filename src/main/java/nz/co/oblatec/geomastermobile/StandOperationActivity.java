package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.StandOperation;

// Activity that lists the operations (events) of a stand and opens the
// detail view of the selected one

public class StandOperationActivity extends AppCompatActivity {
    /**
     * Extra key of the operation passed to the detail activity
     */
    public static final String STAND_OPERATION_ID_EXTRA = "OperationID";
    private StandOperationAapter soAdapter;

    private int standKey;

    private ListView operationsListView;

    /**
     * Weak reference to the shared database. It is dereferenced without a null check, so it must
     * still be reachable while the activity runs.
     */
    private WeakReference<DatabaseHelper> dbRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_operation);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stand key and database reference are refreshed on every resume. The key is -1 when
        // the "StandKey" extra is absent.
        standKey = getIntent().getIntExtra("StandKey", -1);

        ApplicationState state = (ApplicationState) getApplication();
        dbRef = new WeakReference<>(state.getDatabase());

        configureActionBar();
        loadOperations();
    }


    /**
     * Empties the adapter and detaches the adapter and listener, so the list view keeps no
     * references to this activity's objects after destruction.
     */
    protected void onDestroy() {
        if(soAdapter != null)
        {
            soAdapter.clear();
            soAdapter = null;
        }

        if(operationsListView != null)
        {
            operationsListView.setAdapter(null);
            operationsListView.setOnItemClickListener(null);
            operationsListView = null;
        }

        super.onDestroy();
    }

    /**
     * Get a proper parent activity for this activity
     * @return The parent activity.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Get a proper parent activity for this activity
     * @return The parent activity.
     */
    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Create an intent that points to this activities parent activity
     * @return An intent to this activities parent
     */
    private Intent getParentActivityIntentImpl() {
        Intent i = null;

        // Return to the existing stand activity instead of creating a new one
        {
            i = new Intent(this, StandActivity.class);
            // Same flags as the notes screen: reuse the existing StandActivity rather than
            // stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        return i;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stand_operation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                Intent searchIntent;

                searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Configure the action bar for this activity
     */
    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is built from the stand key read in onResume, so configureActionBar must run
        // after it.
        actionBar.setTitle("Events of " + dbRef.get().GetStandTitle(standKey));
    }

    /**
     * The list is only filled when the stand key is known and the stand has at least one
     * operation.
     */
    private void loadOperations () {
        if (standKey != -1) {
            // Retrieve the operations of the current stand
            List<StandOperation> standOperations = dbRef.get().GetStandOperations(standKey);

            if (standOperations.size() > 0) {
                soAdapter = new StandOperationAapter(
                        this.getApplicationContext(),
                        0,
                        0,
                        standOperations);

                operationsListView = (ListView) findViewById(R.id.opperation_listView);
                operationsListView.setAdapter(soAdapter);
                // A static listener holding a weak reference avoids the list view keeping the
                // activity alive through an inner-class reference.
                operationsListView.setOnItemClickListener(new listViewClickListener(this));

            }
        }
    }

    /**
     * Forwards item clicks to viewStandOperationDetail on the referenced activity.
     */
    private static class listViewClickListener implements AdapterView.OnItemClickListener
    {
        private WeakReference<Activity> activityRef;

        public listViewClickListener(Activity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast requires the referenced activity to be a StandOperationActivity; get()
            // returns null once the activity has been collected.
            StandOperationActivity activity = (StandOperationActivity) activityRef.get();

            activity.viewStandOperationDetail(position);
        }
    }

    protected void viewStandOperationDetail(int position)
    {
        // position indexes the list view's adapter, so it maps to the operation shown in that row.
        StandOperation standOperation = (StandOperation) operationsListView.getItemAtPosition(position);
        if (standOperation != null) {
            Integer soId = standOperation.getId();

            Intent operationDetailIntent = new Intent(this, StandOperationDetailActivity.class);
            // The id is put as an Integer extra under STAND_OPERATION_ID_EXTRA and must be read
            // back as an int.
            operationDetailIntent.putExtra(STAND_OPERATION_ID_EXTRA, soId);
            startActivity(operationDetailIntent);
        }
    }
}
