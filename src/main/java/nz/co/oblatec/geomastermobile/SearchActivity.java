/*
 * Hosts the stand search and, only when the database reports a harvest stand table, the setting
 * search, as tabs in the support action bar. Both fragments are created once as fields, and each
 * tab gets a GMTabListener wrapping its fragment. The layout is set before the action bar is
 * configured, and the table check runs once while the tabs are built.
 */
package nz.co.oblatec.geomastermobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;

public class SearchActivity extends AppCompatActivity {

    private Fragment searchStandFragment = new SearchStandFragment();
    private Fragment searchSettingFragment = new SearchSettingFragment();
    private ActionBar.Tab SearchStandTab, SearchSettingTab;
    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        configureActionBar();
    }

    private void configureActionBar(){

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        SearchStandTab = actionBar.newTab().setText("Stand");

        // The result is computed once and reused for creating, wiring and adding the Setting tab,
        // so the tab is either fully built or never touched.
        boolean isHarsetSettingTableExist = harvestStandsTableExists();

        if (isHarsetSettingTableExist)
        {
            SearchSettingTab = actionBar.newTab().setText("Setting");
        }

        SearchStandTab.setTabListener(new GMTabListener(searchStandFragment));

        if (isHarsetSettingTableExist)
        {
            SearchSettingTab.setTabListener(new GMTabListener(searchSettingFragment));
        }

        actionBar.addTab(SearchStandTab);

        // only add the tab if the harvest stands table exist
        if (isHarsetSettingTableExist)
            actionBar.addTab(SearchSettingTab);
    }

    private boolean harvestStandsTableExists(){
        // The helper is kept in the field, and any exception from the table check is swallowed, so
        // a failing query gives false and only hides the Setting tab.
        db = DatabaseHelper.getInstance(getApplicationContext());

        if (db != null) {
            try {
                return db.HarvestStandTableExists();

            } catch (Exception ex) {
            }
        }

        return false;
    }
}
