/*
 * Screen for choosing a map region and arranging its layers before the choice goes back to the
 * caller. Regions are the names RasterMapService.GetMapDirectories returns for the basemap
 * directory; when there is at least one, a RasterMapService loads and saves per-region layer
 * configs shown in a DynamicListView. previousSelectedRegion tracks the region whose layers are on
 * screen and is saved before each switch, so Apply and Reset act on it. Apply returns the selected
 * region in the CURRENT_BASEMAP_DIRECTORY_EXTRA result extra.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.oblatec.geomastermobile.rasterMapDataAccess.MapLayerConfig;
import nz.co.oblatec.geomastermobile.rasterMapDataAccess.RasterMapService;
import nz.co.oblatec.geomastermobile.utilities.Storage;

public class ConfigureLayersActivity extends Activity {
	
	private RasterMapService mapService;
	/**
	 * An empty string means no region has been loaded yet, which makes the first selection skip
	 * the save step.
	 */
	private String previousSelectedRegion = "";

	/**
	 * Key used both for the incoming region to preselect and for the region returned with
	 * RESULT_OK.
	 */
	public static final String CURRENT_BASEMAP_DIRECTORY_EXTRA = "CurrentBasemapDirectoryExtra";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the application title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.activity_configure_layers);
		
		setupViews();
 	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configure_layers, menu);
		return true;
	}
	
	private void setupViews()
	{
		Button apply = (Button)findViewById(R.id.apply_button);
		apply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleApplyButtonClick((Button)v);				
			}
		});
		
		Button resetButton = (Button)findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleResetButtonClick((Button)v);				
			}
		});

		
		Storage storage = Storage.getInstance(this.getApplicationContext());
    	String mapDirectory = storage.BasemapDirectory();
    	String settingDir = storage.StorageDirectory();

    	List<String> regions = RasterMapService.GetMapDirectories(mapDirectory);
    	// With no regions, mapService stays null and no spinner adapter or listener is set, so
    	// previousSelectedRegion stays empty and the load, save and reset paths do nothing.
    	if(regions.size() > 0) {
    		mapService = new RasterMapService(mapDirectory, settingDir);
    		mapService.GetLayerConfigs(regions.get(0));
     	

        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
        	final Spinner regionSpinner = (Spinner) findViewById(R.id.forestsSpinner);
        	regionSpinner.setAdapter(adapter);
        	regionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				// The spinner also calls this for its initial selection, so the first region loads
				// without user action; on later changes the region being left is saved before the
				// new one replaces the list.
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Save the previously edited region
					if (!previousSelectedRegion.equals(""))
					{						
						SaveRegionLayers(previousSelectedRegion);
					}				
					String region = (String)regionSpinner.getSelectedItem();
					LoadRegionLayers(region);
					SetResetButtonState(region);
					previousSelectedRegion = region;
				}

				public void onNothingSelected(AdapterView<?> parent) {
 				}});
        	
        	
       		Intent intent = getIntent();
        	String currentCaption = intent.getStringExtra(CURRENT_BASEMAP_DIRECTORY_EXTRA);
        	// getPosition returns -1 when the passed region is not in the list, leaving the
        	// spinner on its first entry.
        	int position = adapter.getPosition(currentCaption);
        	if(position > -1) {
                regionSpinner.setSelection(position);                	
        	}
    	}          
 	}

	private void LoadRegionLayers(String region) {
		if(mapService != null) {
          	List<MapLayerConfig> configs = mapService.GetLayerConfigs(region);			
          	MapLayerConfigAdapter configAdapter = new MapLayerConfigAdapter(this.getApplicationContext(), 0, 0, configs);
          	DynamicListView listView = (DynamicListView) findViewById(R.id.layers_ListView);
          	// The cast requires GetLayerConfigs to return an ArrayList.
          	listView.setlayerConfigList((ArrayList<MapLayerConfig>) configs);
          	listView.setAdapter(configAdapter);
          	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
 		}
	}

	private void SetResetButtonState(String region)
	{
		Button resetButton = (Button)findViewById(R.id.reset_button);
		if(mapService != null)
		{
			// Reset is enabled only when the service reports a layer order file for the region.
			resetButton.setEnabled(mapService.LayerOrderFileExistsForRegion(region));
		}
		else
		{
			resetButton.setEnabled(false);
 		}
		
		
		if (resetButton.isEnabled()) {
			resetButton.setBackgroundColor(Color.rgb(255, 0, 0));
			resetButton.setTextColor(Color.rgb(255, 255, 255));
		} else {
			// The disabled state shows as a faint red background (alpha 64 of 255) and nearly
			// transparent grey text.
			resetButton.setBackgroundColor(Color.argb(64, 255, 0, 0));
			resetButton.setTextColor(Color.argb(32, 128, 128, 128));
		}
	}	
	
	
	private void SaveRegionLayers(String region) {
		if(!region.equals("")) {
		
			ListView listView = (ListView) findViewById(R.id.layers_ListView);
			MapLayerConfigAdapter adapter = (MapLayerConfigAdapter) listView.getAdapter();
			int count = adapter.getCount();
			List<MapLayerConfig> layers = new ArrayList<MapLayerConfig>();
			// Items are copied in adapter order, and an item already in the list by equals is
			// skipped, so a duplicate keeps its first position.
			for(int i=0; i<count; i++) {
				MapLayerConfig item = adapter.getItem(i);
				if(!layers.contains(item)) {
					layers.add(item);
				}
			}
	
			mapService.SaveLayerConfigs(layers, region);
		}
	}
	
	private void handleApplyButtonClick(Button apply) {
		// Saves the region currently displayed before reading the spinner, so edits are not lost
		// when the activity finishes.
		SaveRegionLayers(previousSelectedRegion);

		final Spinner regionSpinner = (Spinner) findViewById(R.id.forestsSpinner);
		String region = (String)regionSpinner.getSelectedItem();
		
		Intent result = new Intent();
		result.putExtra(CURRENT_BASEMAP_DIRECTORY_EXTRA, region);
		setResult(RESULT_OK, result);
		finish();
	}

	private void handleResetButtonClick(Button reset) {
		
		if(mapService != null)
		{
			// Builds the configs for previousSelectedRegion by applying its layer order, saves
			// them, then reloads the list so the screen matches what was saved.
			List<MapLayerConfig> configs = mapService.ApplyLayerOrderForRegion(previousSelectedRegion);
          	mapService.SaveLayerConfigs(configs, previousSelectedRegion);
      		LoadRegionLayers(previousSelectedRegion);
			Context context = getApplicationContext();
			Toast resetMsg = Toast.makeText(context.getApplicationContext(), "Layer Order Reset to Default", Toast.LENGTH_LONG);
			resetMsg.show();
		}
	}
	
}
