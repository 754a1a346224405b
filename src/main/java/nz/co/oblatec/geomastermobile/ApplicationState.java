/*
 * Holds process-wide state as the Application subclass: lazily created database and spatial
 * service objects, the current spatial reference ID, and two feature tables stored by setters and
 * read by getters. Each lazy getter builds its object on the first call and returns that same
 * object afterwards, and on creation any earlier log is cleared.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Application;
import android.os.StrictMode;
import android.util.Log;

import com.esri.core.table.FeatureTable;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialDatabase;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.Logger;
import nz.co.oblatec.geomastermobile.utilities.Storage;

public class ApplicationState extends Application {
	private DatabaseHelper database;
	private SpatialDatabase spatialDB;
	private SpatialNotesService spatialNotesService;
	private FeatureTable  patchFeatureTable;
	private FeatureTable settingFeatureTable;

	private int currentSRID;

	public void onCreate() {
		super.onCreate();
		// Installs a VM policy built with no detections enabled, replacing any earlier VM policy.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	        .build());
		Logger.clearLog();
	}

	public DatabaseHelper getDatabase() {
		// lazy initialize the database
		if (database == null) {
			database = DatabaseHelper.getInstance(getApplicationContext());
		}
		return database;
	}

	/**
	 * The value is logged to both the Android log and the app Logger; it is 0 until first set.
	 */
	public void setCurrentSRID(int value) {
		currentSRID = value;
		Log.i("ApplicationState", "setCurrentSRID " + Integer.toString(value));
		Logger.v(getApplicationContext(), "ApplicationState", "setCurrentSRID " + Integer.toString(value));
		
	}

	public int getCurrentSRID() {
		Logger.v(getApplicationContext(), "ApplicationState", "getCurrentSRID " + Integer.toString(currentSRID));
		Log.i("ApplicationState", "getCurrentSRID " + Integer.toString(currentSRID));
		
		return currentSRID;
	}

	public SpatialDatabase getSpatialDatabase() {
		if (spatialDB == null) {
			Storage storage = Storage.getInstance(getApplicationContext());
			String dbDirectory = storage.StorageDirectory();
			spatialDB = new SpatialDatabase(getApplicationContext(), dbDirectory);
		}
		return spatialDB;
	}

	/**
	 * The service is created once with whatever SRID is current at the first call, so
	 * setCurrentSRID must run before it; later SRID changes are not passed to it from here.
	 */
	public SpatialNotesService getSpatialNotesService() {
		if (spatialNotesService == null) {
			spatialNotesService = SpatialNotesService.getInstance(
					getApplicationContext(), currentSRID);
		}
		return spatialNotesService;
	}

    public void setPatchFeatureTable(FeatureTable mFeatureTable) {
        patchFeatureTable = mFeatureTable;
    }
    public FeatureTable getPatchFeatureTable()
    {
        return patchFeatureTable;
    }
    
    public void setSettingFeatureTable(FeatureTable mFeatureTable)
    {
        settingFeatureTable = mFeatureTable;
    }
    
  public FeatureTable getSettingFeatureTable()
  {
      return settingFeatureTable;
  }
	

}
