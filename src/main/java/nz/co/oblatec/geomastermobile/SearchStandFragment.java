/*
 * Lets the user pick a forest, compartment and stand through three chained spinners filled from
 * DatabaseHelper. Each forest or compartment selection reloads the spinner below it. The last
 * search is kept in the shared "MapState" preferences: on creation the forest is selected at once,
 * and the compartment and stand are held in fields until their spinners are reloaded, then applied
 * once. The search button opens StandActivity with the three names. The zoom button looks up the
 * stand's key and hands it to MainActivity. Loading is skipped when no database helper is
 * returned.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.List;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;

public class SearchStandFragment extends Fragment {

    private Spinner forestSpinner, compartmentSpinner, standSpinner;

    private Button searchButton, zoomToButton;
    private DatabaseHelper db;

    private SharedPreferences pref;
    /**
     * Pending restore values, applied by loadCompartments and loadStands after their adapters are
     * replaced, then set to null.
     */
    private String previousSearchCompartment;
    private String previousSearchStand;

    /**
     * These keys share the "MapState" file with the harvest setting search, so their names must
     * not clash with its keys.
     */
    public static final String LAST_STAND_SEARCH_FOREST = "LastSearchedForest";
    public static final String LAST_STAND_SEARCH_COMPARTMENT = "LastSearchedCompartment";
    public static final String LAST_STAND_SEARCH_STAND = "LastSearchedStand";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_search_stand, container, false);
        pref = getActivity().getApplicationContext().getSharedPreferences("MapState", Context.MODE_PRIVATE);

        findViews(rl);

        setButtonCicks();
        setSpinnerChanges();

        getDatabase();

        // With no helper the spinners keep no adapters and restoring is skipped. Selecting in an
        // adapter-less spinner is also harmless here, because SelectSpinnerItemByValue checks for
        // a null adapter.
        if (db != null) {
            loadForests();
            // Must come after loadForests, since selecting the saved forest needs the forest list
            // in the spinner.
            loadPreviousSearch();
        }

        return rl;
    }

    private void findViews(View v)
    {
        searchButton = (Button) v.findViewById(R.id.searchButton);
        zoomToButton = (Button) v.findViewById(R.id.zoomToButton);
        forestSpinner = (Spinner) v.findViewById(R.id.forestsSpinner);
        compartmentSpinner = (Spinner) v.findViewById(R.id.compartmentSpinner);
        standSpinner = (Spinner) v.findViewById(R.id.standSpinner);
    }

    private void setButtonCicks()
    {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchButton_Click((Button) v);
            }
        });

        zoomToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomButton_Click((Button) v);
            }
        });
    }

    private void setSpinnerChanges()
    {
        setForestSpinnerChange();
        setCompartmentSpinnerChange();
    }

    private void setForestSpinnerChange()
    {
        forestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloading the compartments here leads to a compartment selection, whose listener
                // then reloads the stands.
                String forestName = (String) parent.getItemAtPosition(position);

                loadCompartments(forestName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setCompartmentSpinnerChange()
    {
        // Setting selection listener
        compartmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The forest comes from its spinner's current selection, because stands are looked
                // up by forest and compartment together.
                String forestName = (String) forestSpinner.getSelectedItem();
                String compartmentName = (String) parent.getItemAtPosition(position);

                loadStands(forestName, compartmentName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void getDatabase()
    {
        db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Restores only when all three saved values are non-empty. With saved forest F, compartment C
     * and stand S, F is selected now, and C and S wait for the compartment and stand reloads that
     * the selection sets off.
     */
    private void loadPreviousSearch()
    {
        // Reload previous search settings
        String previousForest = pref.getString(LAST_STAND_SEARCH_FOREST, "");
        String previousCompartment = pref.getString(LAST_STAND_SEARCH_COMPARTMENT, "");
        String previousStand = pref.getString(LAST_STAND_SEARCH_STAND, "");

        if (!previousForest.isEmpty() && !previousCompartment.isEmpty() && !previousStand.isEmpty())
        {
            SelectSpinnerItemByValue(forestSpinner, previousForest);

            // store the previous search items to use when the data has finished being loaded
            // in the compartment and stand spinners
            this.previousSearchCompartment = previousCompartment;
            this.previousSearchStand = previousStand;
        }
    }

    private void loadForests()
    {
        if (db != null) {
            List<String> forestList = db.getForests();

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    forestList);
            dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);
            forestSpinner.setAdapter(dataAdapter);
        }
    }

    /**
     * Replaces the compartment list for the forest, then applies and clears any pending
     * compartment, so only the first load after creation restores.
     */
    private void loadCompartments(String forestName)
    {
        if (db != null) {
            List<String> compartmentList = db.getCompartments(forestName);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    compartmentList);
            dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);
            compartmentSpinner.setAdapter(dataAdapter);

            // set the previous compartment search item if one was stored
            if (this.previousSearchCompartment != null)
            {
                SelectSpinnerItemByValue(compartmentSpinner, this.previousSearchCompartment);
                this.previousSearchCompartment = null;
            }
        }
    }

    /**
     * Same one-shot pattern for stands. After this the restore fields are both null until the
     * fragment's view is created again.
     */
    private void loadStands(String forestName, String compartmentName)
    {
        if (db != null) {
            List<String> standList = db.getStands(forestName, compartmentName);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    standList);
            dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);
            standSpinner.setAdapter(dataAdapter);

            // set the previous stand search item if one was stored
            if (this.previousSearchStand != null)
            {
                SelectSpinnerItemByValue(standSpinner, this.previousSearchStand);
                this.previousSearchStand = null;
            }
        }
    }

    /**
     * Saves the three selections and opens StandActivity with them. Unlike zoom, it starts the
     * activity without checking the selections for null.
     */
    private void searchButton_Click(Button searchBtn)
    {
        String forestName = (String) forestSpinner.getSelectedItem();
        String compartmentName = (String) compartmentSpinner.getSelectedItem();
        String standName = (String) standSpinner.getSelectedItem();

        // Save search settings

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(LAST_STAND_SEARCH_FOREST, forestName);
        editor.putString(LAST_STAND_SEARCH_COMPARTMENT, compartmentName);
        editor.putString(LAST_STAND_SEARCH_STAND, standName);
        // A null selection removes its key instead of storing it, so the next restore sees "" and
        // is skipped entirely.
        editor.apply();

        // open stand activity to display the details on the stand
        Intent intentStandActivity = new Intent(getActivity(), StandActivity.class);

        // Extra names must match what StandActivity reads.
        intentStandActivity.putExtra("forestNameExtra", forestName);
        intentStandActivity.putExtra("compartmentNameExtra", compartmentName);
        intentStandActivity.putExtra("standNameExtra", standName);

        startActivity(intentStandActivity);
    }

    private void zoomButton_Click(Button zoomBtn)
    {
        String forestName = (String) forestSpinner.getSelectedItem();
        String compartmentName = (String) compartmentSpinner.getSelectedItem();
        String standName = (String) standSpinner.getSelectedItem();

        // Save search settings

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(LAST_STAND_SEARCH_FOREST, forestName);
        editor.putString(LAST_STAND_SEARCH_COMPARTMENT, compartmentName);
        editor.putString(LAST_STAND_SEARCH_STAND, standName);
        editor.apply();

        // Null means a spinner is empty, in which case nothing is looked up and MainActivity is
        // not opened.
        if (forestName != null && compartmentName != null && standName != null) {
            //get this stand from the db to get the stand key
            Stand stand = db.getStand(forestName, compartmentName, standName);

            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and drops the
            // activities above it, rather than starting a second map.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mainIntent.putExtra("StandKey", stand.getStandKey());
            startActivity(mainIntent);
        }
    }

    /**
     * Select the first item in the spinner whose value equals the given value
     * @param spinner
     * @param value
     */
    public static void SelectSpinnerItemByValue(Spinner spinner, String value)
    {
        // A spinner without an adapter is left alone. Otherwise the first equal item is selected,
        // and no match leaves the current selection in place.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

        if (adapter != null)
        {
            for (int position = 0; position < adapter.getCount(); position++)
            {
                if(adapter.getItem(position).equals(value))
                {
                    spinner.setSelection(position);
                    return;
                }
            }
        }
    }
}
