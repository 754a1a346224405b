/*
 * Lets the user drill down forest, block, harvest area and setting through four chained spinners,
 * each filled from DatabaseHelper by the selections above it. A selection change in one spinner
 * reloads the next one's adapter, so the cascade runs downward through the listeners. The last
 * search is saved in the shared "MapState" preferences and replayed on creation: the forest is
 * selected directly, and the lower three values are held in fields and applied one by one as each
 * spinner is reloaded. The search and zoom buttons persist the current four selections, then open
 * HarvestSettingActivity or bring MainActivity forward with them as extras.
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

public class SearchSettingFragment extends Fragment {

    private Spinner forestSpinner, blockSpinner, harvestAreaSpinner, settingSpinner;
    private Button searchButton, zoomToButton;
    private DatabaseHelper db;

    /**
     * The "MapState" file is also used by SearchStandFragment, so these keys must stay distinct
     * from the stand search keys.
     */
    private SharedPreferences pref;

    /**
     * One-shot restore values: each is set by loadPreviousSearch, applied by the matching load
     * method after its adapter is replaced, then nulled.
     */
    private String previousSearchBlock;
    private String previousSearchHA;
    private String previousSearchSetting;

    /**
     * Keys for the four saved selections in "MapState", written by both button handlers and read
     * by loadPreviousSearch.
     */
    public static final String LAST_SETTING_SEARCH_FOREST = "LastSearchedHaForest";
    public static final String LAST_SETTING_SEARCH_BLOCK = "LastSearchedHaBlock";
    public static final String LAST_SETTING_SEARCH_HA = "LastSearchedHaHa";
    public static final String LAST_SETTING_SEARCH_SETTING = "LastSearchedHaSetting";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_search_setting, container, false);
        pref = getActivity().getApplicationContext().getSharedPreferences("MapState", Context.MODE_PRIVATE);

        // The order matters: views must be found before listeners are attached, the database must
        // be fetched before forests load, and loadPreviousSearch needs the forest adapter in place
        // to select from it.
        findViews(rl);

        setButtonCicks();

        setSpinnerChanges();

        getDatabase();

        loadForests();
        loadPreviousSearch();

        return rl;
    }

    private void findViews(View v)
    {
        searchButton = (Button) v.findViewById(R.id.searchButton);
        zoomToButton = (Button) v.findViewById(R.id.zoomToButton);
        forestSpinner = (Spinner) v.findViewById(R.id.forestsSpinner);
        blockSpinner = (Spinner) v.findViewById(R.id.blockSpinner);
        harvestAreaSpinner = (Spinner) v.findViewById(R.id.harvestAreaSpinner);
        settingSpinner = (Spinner) v.findViewById(R.id.settingSpinner);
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
        setBlockSpinnerChange();
        setHarvestAreaSpinnerChange();
    }

    private void setForestSpinnerChange()
    {
        forestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the forest replaces the block adapter, which leads to a block selection
                // and so cascades down to harvest areas and settings.
                String forestName = (String) parent.getItemAtPosition(position);

                loadBlocks(forestName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setBlockSpinnerChange()
    {
        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The forest is read from its spinner rather than carried along, so blocks are
                // always looked up under the currently shown forest.
                String forestName = (String) forestSpinner.getSelectedItem();
                String blockName = (String) parent.getItemAtPosition(position);

                loadHarvestAreas(forestName, blockName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setHarvestAreaSpinnerChange()
    {
        harvestAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // All three parent values come from the current spinner selections, because
                // settings are looked up by forest, block and harvest area together.
                String forestName = (String) forestSpinner.getSelectedItem();
                String blockName = (String) blockSpinner.getSelectedItem();
                String harvestAreaName = (String) parent.getItemAtPosition(position);

                loadSettings(forestName, blockName, harvestAreaName);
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
     * Restores the last saved search only if all four saved values are non-empty. For example,
     * with saved values A, B, C and D, forest A is selected now. Then B, C and D are held until
     * loadBlocks, loadHarvestAreas and loadSettings run. If any value is missing, nothing is
     * restored.
     */
    private void loadPreviousSearch()
    {
        String previousForest = pref.getString(LAST_SETTING_SEARCH_FOREST, "");
        String previousBlock = pref.getString(LAST_SETTING_SEARCH_BLOCK, "");
        String previousHa = pref.getString(LAST_SETTING_SEARCH_HA, "");
        String previousSetting = pref.getString(LAST_SETTING_SEARCH_SETTING, "");

        if (!previousForest.isEmpty() && !previousBlock.isEmpty() && !previousHa.isEmpty() && !previousSetting.isEmpty())
        {
            // If the saved forest is no longer in the list, the selection is left as it is, but
            // the three lower values are still stored and tried against whatever lists load next.
            SelectSpinnerItemByValue(forestSpinner, previousForest);

            this.previousSearchBlock = previousBlock;
            this.previousSearchHA = previousHa;
            this.previousSearchSetting = previousSetting;
        }
    }

    private void loadForests()
    {
        List<String> forestList = db.getHarvestForests();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                forestList);

        dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);

        forestSpinner.setAdapter(dataAdapter);
    }

    /**
     * Replaces the block list for the given forest, then applies any pending restore value.
     */
    private void loadBlocks(String forestName)
    {
        List<String> blockList = db.getBlocks(forestName);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                blockList);

        dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);

        blockSpinner.setAdapter(dataAdapter);

        // set the previous search item if the param exists
        if (this.previousSearchBlock != null)
        {
            SelectSpinnerItemByValue(blockSpinner, this.previousSearchBlock);
            // Clearing the value makes the restore happen once, so later manual forest changes do
            // not jump back to the saved block.
            this.previousSearchBlock = null;
        }
    }

    private void loadHarvestAreas(String forestName, String blockName)
    {
        List<String> list = db.getHarvestAreas(forestName, blockName);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                list);

        dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);

        harvestAreaSpinner.setAdapter(dataAdapter);

        // set the previous search item if the param exists
        if (this.previousSearchHA != null)
        {
            SelectSpinnerItemByValue(harvestAreaSpinner, this.previousSearchHA);
            // Cleared after the first use for the same reason as the block value: only the first
            // load after creation restores.
            this.previousSearchHA = null;
        }
    }

    private void loadSettings(String forestName, String blockName, String harvestAreaName)
    {
        List<String> list = db.getSettings(forestName, blockName, harvestAreaName);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                list);

        dataAdapter.setDropDownViewResource(R.layout.search_spinner_item);

        settingSpinner.setAdapter(dataAdapter);

        // set the previous search item if the param exists
        if (this.previousSearchSetting != null)
        {
            SelectSpinnerItemByValue(settingSpinner, this.previousSearchSetting);
            // This is the last link of the restore chain, and once it clears, all restore fields
            // are null.
            this.previousSearchSetting = null;
        }
    }

    /**
     * Saves the four current selections, then opens the setting details only when every spinner
     * has a selection.
     */
    private void searchButton_Click(Button searchBtn)
    {
        String forestName = (String) forestSpinner.getSelectedItem();
        String blockName = (String) blockSpinner.getSelectedItem();
        String haName = (String) harvestAreaSpinner.getSelectedItem();
        String settingName = (String) settingSpinner.getSelectedItem();

        // Save search settings

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(LAST_SETTING_SEARCH_FOREST, forestName);
        editor.putString(LAST_SETTING_SEARCH_BLOCK, blockName);
        editor.putString(LAST_SETTING_SEARCH_HA, haName);
        editor.putString(LAST_SETTING_SEARCH_SETTING, settingName);
        // apply writes in the background. A null selection passed to putString removes that key,
        // so the next loadPreviousSearch reads "" and skips restoring.
        editor.apply();

        // getSelectedItem returns null for a spinner with an empty list, for example a harvest
        // area with no settings, so no activity starts in that case.
        if (forestName != null && blockName != null && haName != null && settingName != null)
        {
            // open harvest setting activity to display the details on the setting
            Intent intentSearchSetting = new Intent(getActivity(), HarvestSettingActivity.class);

            // Extra keys must match the names HarvestSettingActivity reads.
            intentSearchSetting.putExtra("forestExtra", forestName);
            intentSearchSetting.putExtra("blockExtra", blockName);
            intentSearchSetting.putExtra("harvestAreaExtra", haName);
            intentSearchSetting.putExtra("settingExtra", settingName);

            startActivity(intentSearchSetting);
        }
    }

    /**
     * Saves the selections like the search button does, then sends them to MainActivity to zoom to
     * that setting.
     */
    private void zoomButton_Click(Button zoomBtn)
    {
        String forestName = (String) forestSpinner.getSelectedItem();
        String blockName = (String) blockSpinner.getSelectedItem();
        String haName = (String) harvestAreaSpinner.getSelectedItem();
        String settingName = (String) settingSpinner.getSelectedItem();

        // Save search settings

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(LAST_SETTING_SEARCH_FOREST, forestName);
        editor.putString(LAST_SETTING_SEARCH_BLOCK, blockName);
        editor.putString(LAST_SETTING_SEARCH_HA, haName);
        editor.putString(LAST_SETTING_SEARCH_SETTING, settingName);
        editor.apply();

        if (forestName != null && blockName != null && haName != null && settingName != null)
        {

            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the activities
            // above it, including this search screen, instead of stacking a new map.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mainIntent.putExtra("forestExtra", forestName);
            mainIntent.putExtra("blockExtra", blockName);
            mainIntent.putExtra("harvestAreaExtra", haName);
            mainIntent.putExtra("settingExtra", settingName);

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
        // The spinner must already have an ArrayAdapter; the first item equal to the value is
        // selected, and if none matches the selection is left unchanged.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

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
