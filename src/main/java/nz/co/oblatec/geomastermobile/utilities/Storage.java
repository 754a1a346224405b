/*
 * Finds the app's data directories on the device's storage volumes and records them in the
 * "MapState" shared preferences. loadAndCheckDataSources drives the work: it gathers candidate
 * volume roots, keeps those that list at least one entry and hold a GeoMaster subdirectory, then
 * picks a database directory and a Basemaps directory from them. Along the way it adds user-facing
 * problem messages to one shared list, which it returns. The chosen paths are kept on the single
 * lazily created instance and read back through StorageDirectory and BasemapDirectory, so those
 * return null until a run has found one or two GeoMaster directories.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

// There are two storage 'areas' used by the app.
//
//  ** The "storage" area that contains geomaster.db database files.
//
//  ** The "Basemaps" area.

public class Storage {



    //------------------------------------------------------------------------------------------
    private final static Pattern DIR_SEPORATOR = Pattern.compile("/");//regex used to split paths

    /**
     * Preference key under which storeStorageLocation saves the chosen database directory.
     */
    private static final String CURRENT_STORAGE_DIRECTORY = "CurrentStorageDirectory";
    public static final String ENCRYPTION_KEY = "EncryptionKey";
    /**
     * Preference key under which storeBasemapLocation saves the chosen Basemaps directory.
     */
    public static final String CURRENT_BASEMAP_ROOT_DIRECTORY = "CurrentBasemapRootDirectory";
    public static final String CURRENT_BASEMAP_DIRECTORY = "CurrentBasemapDirectory";

    /**
     * Subdirectory name looked for inside each GeoMaster directory when searching for basemaps.
     */
    private static final String BASEMAPDIRECTORYNAME = "Basemaps";

    /**
     * The application context rather than the caller's context, so the long-lived singleton does
     * not hold on to an Activity.
     */
    private Context applicationContext;
    //a list of messages collected during the checks done by loadAndCheckDataSources
    private List<String> dataSourceMessages;
    /**
     * The "MapState" preferences, opened once in the constructor and written by both store
     * methods.
     */
    private SharedPreferences pref;
    /**
     * Set only when one or two GeoMaster directories are found; "" means none was usable. A run
     * that finds zero or more than two leaves the previous value in place.
     */
    private String storageDirectory;
    /**
     * Same lifetime rules as storageDirectory; "" when the Basemaps checks failed.
     */
    private String basemapDirectory;
    /**
     * Shared by every caller of getInstance.
     */
    private static Storage storageInstance;

    /**
     * The first call creates the instance, and the context passed on any later call is ignored.
     */
    public static Storage getInstance(Context context) {
        if (storageInstance == null) {
            storageInstance = new Storage(context);
        }
        return storageInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain a Storage.
     */
    private Storage(Context context) {
        this.applicationContext = context.getApplicationContext();
        this.dataSourceMessages = new ArrayList<>();
        pref = applicationContext.getSharedPreferences("MapState", Context.MODE_PRIVATE);
    }
    //  ----------------------------------------------------------------------------
    //	Detect problems with the storage and basemap directories.
    //
    //   All the problems found are collected into a list of messages that is returned.
    //
    //    The result of these checks is saved as properties of the Storage Class.
    //
    public List<String> loadAndCheckDataSources() {
        // Cleared so messages from an earlier run do not carry over. The same list object is
        // returned every time, so a list a caller kept from a previous run changes here.
        dataSourceMessages.clear();
        ArrayList<String> geoMasterStorageDirectories = getGeoMasterStorageDirectories();
        // Zero GeoMaster directories and three or more are reported as problems without choosing
        // anything; one or two go on to selection.
        switch (geoMasterStorageDirectories.size()) {
            case 0:
                noDatasourcesFoundMessage();
                break;
            case 1:
            case 2:
                // The database directory is chosen before the basemap directory. Both helpers add
                // their problems to dataSourceMessages.
                this.storageDirectory = getStorageDirectory(geoMasterStorageDirectories);
                this.basemapDirectory = getBasemapDirectory(geoMasterStorageDirectories);
                Logger.v(applicationContext, "LoadAndCheckDataSources", "BasemapDirectory is " + basemapDirectory);
                Logger.v(applicationContext, "LoadAndCheckDataSources", "StorageDirectory is " + storageDirectory);
                break;
            default:
                tooManyDataSourcesFoundMessage(geoMasterStorageDirectories);
        }
        // An empty list is the only sign that every check passed.
        if (dataSourceMessages.isEmpty()) {
            Logger.v(applicationContext, "LoadAndCheckDataSources", "No problems found");
        }
        return dataSourceMessages;
    }

    /**
     * Returns the database directory from the last loadAndCheckDataSources run, or null if no run
     * has chosen one yet.
     */
    public String StorageDirectory() {
        return storageDirectory;
    }

    /**
     * Returns the Basemaps directory from the last run, or null if no run has chosen one yet.
     */
    public String BasemapDirectory() {
        return basemapDirectory;
    }

    //	===================================================================================================
    private ArrayList<String> getGeoMasterStorageDirectories() {
        // Each mounted root that contains a GeoMaster directory is returned with "/GeoMaster"
        // appended. For example, "/storage/emulated/0" gives "/storage/emulated/0/GeoMaster".
        ArrayList<String> storageDirectories = new ArrayList<>();
        ArrayList<String> mountedStorageDirectories = getMountedStorageDirectories();
        for (String mountedDirectory : mountedStorageDirectories) {
            Log.i("mountedDirectories", mountedDirectory);
            File geoMasterStorageDirectory = new File(mountedDirectory + "/GeoMaster");
            if (geoMasterStorageDirectory.exists()
                    && geoMasterStorageDirectory.isDirectory()) {
                storageDirectories.add(mountedDirectory + "/GeoMaster");
            }
        }
        return storageDirectories;
    }

    //    ===============================================================================================
    private ArrayList<String> getMountedStorageDirectories() {
        // A root counts as mounted only if it is a readable directory that lists at least one
        // entry, so an empty but present volume is skipped.
        ArrayList<String> mountedStorageDirectories = new ArrayList<>();
        String[] storageLocations = findStorageDirectories();
        for (String s : storageLocations) {
            File f = new File(s);
            //  if the directory can be read and lists some files then it is mounted.
            if (f.isDirectory() && f.canRead() && f.listFiles().length > 0) {
                mountedStorageDirectories.add(s);
            }
        }
        return mountedStorageDirectories;
    }

    //   ===============================================================================================

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String[] findStorageDirectories() {
        // On API 23 and above, roots come from the app's external media directories, one per
        // volume. Below that they come from the storage environment variables.
        if (android.os.Build.VERSION.SDK_INT >= 23) {

            // Entries can be null for a volume that is not currently available, hence the null
            // check below.
            File[] externalMediaDirs = applicationContext.getExternalMediaDirs();

            // The set drops duplicate roots; the order of the returned array is not defined.
            Set<String> rv = new HashSet<String>();

            if (externalMediaDirs != null) {
                for (File file : externalMediaDirs) {
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        // Cuts the app-specific suffix and the slash before it, e.g.
                        // "/storage/emulated/0/Android/media/nz.co.oblatec.geomastermobile"
                        // becomes "/storage/emulated/0".
                        rv.add(path.substring(0, path.indexOf("Android/media/nz.co.oblatec.geomastermobile") - 1));
                    }
                }
            }
            // Sized to the set so toArray fills this array instead of allocating another.
            String[] temp = new String[rv.size()];
            return rv.toArray(temp);
        } else {
            Set<String> rv = new HashSet<String>();
            // EXTERNAL_STORAGE gives the primary volume and SECONDARY_STORAGE gives any extra
            // volumes. EMULATED_STORAGE_TARGET, when set, replaces EXTERNAL_STORAGE as the primary
            // root.
            String strExternalStorage = System.getenv("EXTERNAL_STORAGE");
            String strSecondaryStorage = System.getenv("SECONDARY_STORAGE");
            String strEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
            // With no emulated target, the primary root is EXTERNAL_STORAGE, or "/storage/sdcard0"
            // when that is unset or empty.
            if (TextUtils.isEmpty(strEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(strExternalStorage)) {
                    rv.add("/storage/sdcard0");
                } else {
                    rv.add(strExternalStorage);
                }
            } else {
                // On emulated storage the root is per user, and the user id is appended when it
                // can be found.
                String strEmulatedStorageUserId = "";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    strEmulatedStorageUserId = "";
                } else {
                    // The user id is the last segment of the external storage path if it is
                    // numeric. For example, "/storage/emulated/0" gives "0", so the root becomes
                    // EMULATED_STORAGE_TARGET + "/0".
                    String[] folders = DIR_SEPORATOR.split(Environment.getExternalStorageDirectory().getAbsolutePath());
                    String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try {
                        // Used only as a numeric test; a non-numeric segment such as "sdcard"
                        // leaves isDigit false.
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {
                    }
                    strEmulatedStorageUserId = isDigit ? lastFolder : "";
                }
                if (TextUtils.isEmpty(strEmulatedStorageUserId)) {
                    rv.add(strEmulatedStorageTarget);
                } else {
                    rv.add(strEmulatedStorageTarget + File.separator + strEmulatedStorageUserId);
                }
            }

            // SECONDARY_STORAGE may hold several paths joined by the path separator, and each one
            // becomes a separate root.
            if (!TextUtils.isEmpty(strSecondaryStorage))
                Collections.addAll(rv, strSecondaryStorage.split(File.pathSeparator));
            String[] temp = new String[rv.size()];
            return rv.toArray(temp);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    //	-- Finds the directory that holds the geomaster db files and stores its location
    //   -- in the preferences.
    //
    //----------------------------------------------------------------------------------------------------------------------
    private String getStorageDirectory(ArrayList<String> storageDirectories) {
        // Returns the single directory that holds GeoMaster.db. If none holds it, it returns the
        // first writable directory. If several hold it, it returns "" and adds a message.
        String storageDirectoryName = getStorageDirectoryByDatabaseLocation(storageDirectories);
        // checkStorageDirectory adds a message when the chosen directory has no GeoMaster.db,
        // which happens after the no-database fallback. The location is saved only if a test file
        // can be written there.
        if (!storageDirectoryName.isEmpty()) {
            //if there is just one database in the storage directories it will be the
            //storage directory.
            checkStorageDirectory(storageDirectoryName);
            if (storageDirectoryWritable(storageDirectoryName)) {
                storeStorageLocation(pref, storageDirectoryName);
                return storageDirectoryName;
            }
        } else {
            //otherwise use the first storage directory that can be written to
            for (String directoryName : storageDirectories) {
                // Reached when several directories held a database or none was writable. The first
                // writable directory in list order is saved.
                if (storageDirectoryWritable(directoryName)) {
                    storeStorageLocation(pref, directoryName);
                    return directoryName;
                }
            }
        }
        // No writable candidate: the stored preference keeps its earlier value.
        return "";
    }

    //	-----------------------------------------------------------------------------------------------------------------------
    private String getStorageDirectoryByDatabaseLocation(ArrayList<String> storageDirectories) {
        // foundStorageDirectoryName ends as the last directory containing GeoMaster.db.
        // geoMasterStorageDirectoryName accumulates every such path, each followed by ", ", for
        // the error message.
        String foundStorageDirectoryName = "";
        String geoMasterStorageDirectoryName = "";
        int count = 0;
        for (String storageDirectoryName : storageDirectories) {
            File geoMasterStorageDirectory = new File(storageDirectoryName);
            if (storageDirectoryContainsDatabases(geoMasterStorageDirectory)) {
                count++;
                foundStorageDirectoryName = geoMasterStorageDirectory.getAbsolutePath();
                geoMasterStorageDirectoryName += (foundStorageDirectoryName + ", ");
            }
        }

        // With no database anywhere, the first writable directory is chosen. If none is writable,
        // the result stays "".
        if (count == 0) {
            //	GeoMaster directories found but no databases, in this case use the one where a file can be written
            for (String storageDirectoryName : storageDirectories) {
                if (storageDirectoryWritable(storageDirectoryName)) {
                    foundStorageDirectoryName = new File(storageDirectoryName).getAbsolutePath();
                    break;
                }
            }
        }
        else if (count > 1) {//	more than one database directory, this is an error
            // Several database directories: "" is returned so the caller falls back to its own
            // writable search.
            foundStorageDirectoryName = "";
            // Drops the trailing ", ". For example, "/a/GeoMaster, /b/GeoMaster, " becomes
            // "/a/GeoMaster, /b/GeoMaster".
            String message = geoMasterStorageDirectoryName.substring(0, geoMasterStorageDirectoryName.length() - 2);
            dataSourceMessages.add("More than one GeoMaster directory found: " + message + "\nRemove database files from one directory.");
        }
        return foundStorageDirectoryName;
    }

    //	=================================================================================================
    private boolean storageDirectoryContainsDatabases(File geoMasterStorageDirectory) {
        // Only existence is tested, so a directory named GeoMaster.db would also count.
        File databaseFile = new File(geoMasterStorageDirectory + "/GeoMaster.db");
        return geoMasterStorageDirectory.exists()
                && (databaseFile.exists());
    }

    //   ===============================================================================================
    private boolean storageDirectoryWritable(String directoryName) {
        // canWrite alone is not relied on. A temporary file is actually created in the directory
        // and then deleted, and any IOException counts as not writable.
        File writeTestFile;
        File file = new File(directoryName);
        if (file.canWrite()) {
            try {
                writeTestFile = File.createTempFile("WriteTest", null, file);
                if (writeTestFile.exists()) {
                    writeTestFile.delete();
                    return (true);
                }
            } catch (IOException ex) {
            }
        }
        return (false);
    }

    //  -------------------------------------------------------------------------------------------
    //   Populate setting CurrentStorageDirectory with the current database storage location.
    //---------------------------------------------------------------------------------------------
    private void storeStorageLocation(SharedPreferences preferences, String currentStorageDirectory) {
        // apply saves asynchronously, so the value is visible in memory at once but may not be on
        // disk yet.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CURRENT_STORAGE_DIRECTORY, currentStorageDirectory);
        editor.apply();
    }

    //-------------------------------------------------------------------------------------------
    //	Save the root directory of the base maps.
    //-------------------------------------------------------------------------------------------
    private String getBasemapDirectory(ArrayList<String> storageDirectories) {
        // Records the message count so the check below can tell whether findBasemapDirectory added
        // any messages.
        int size = dataSourceMessages.size();
        String basemapDirectoryName = findBasemapDirectory(storageDirectories);
        // Passes only when findBasemapDirectory added no message, which means exactly one
        // non-empty Basemaps directory was found. Messages from the storage step do not block
        // this.
        if (dataSourceMessages.isEmpty() || size == dataSourceMessages.size()) {
            if (basemapDirectoryOk(basemapDirectoryName)) {
                storeBasemapLocation(basemapDirectoryName);
                return basemapDirectoryName;
            }
        }
        // Returned when several or no Basemaps directories were found, or when basemapDirectoryOk
        // rejected the one found.
        return "";
    }

    //	=====================================================================================================
    private String findBasemapDirectory(ArrayList<String> storageDirectories) {
        // Counts GeoMaster/Basemaps directories that exist and list at least one entry. It returns
        // the last one found, or "" if there are none.
        int count = 0;
        String basemapRootDirectory = "";
        String fullBaseMapDirectoryName = "";
        for (String storageDirectoryName : storageDirectories) {
                File file = new File(storageDirectoryName + "/" + BASEMAPDIRECTORYNAME);
                if (file.exists() && file.list().length > 0) {
                    count++;
                    fullBaseMapDirectoryName = file.getAbsolutePath();
                    basemapRootDirectory += (fullBaseMapDirectoryName + ", ");
                }

        }
        // Any message added here makes getBasemapDirectory reject the result.
        if (count == 0) {
            dataSourceMessages.add("No Basemap directory found or is empty.");
        } else if (count > 1) {//	more than one baseMap directory, this is an error
            // Drops the trailing ", " from the list of paths, as in the storage directory message.
            String message = basemapRootDirectory.substring(0, basemapRootDirectory.length() - 2);
            dataSourceMessages.add("More than one Basemap directory found: " + message + "\nRemove one of these directories.");
        }
        return fullBaseMapDirectoryName;

    }
    //    ------------------------------------------------------------------------------------------
    private boolean basemapDirectoryOk(String directoryName) {
        // A subdirectory counts as a region, and a file named "Basemap.tpk" directly in the root
        // counts as a basemap. For example, a root holding only Basemap.tpk passes. So does a root
        // with one region folder containing a .geodatabase file. A root with only empty region
        // folders fails.
        boolean directoryOk = false;
        // Null and "" are both treated as not found.
        if (directoryName != null && !directoryName.isEmpty()) {

            File basemapDirectory = new File(directoryName);
            File[] basemapDirectoryFiles = basemapDirectory.listFiles();
            if (basemapDirectoryFiles.length > 0) {
                int regionDirectoryCount = 0;
                boolean baseMapFound = false;
                boolean databaseFound = false;
                for (File basemapfile : basemapDirectoryFiles) {
                    if (basemapfile.isDirectory()) {
                        // Tile packages are checked for first, then geodatabases.
                        if (basemapfile.list(new TPKFilenameFilter()).length > 0) {
                            baseMapFound = true;
                        }
                        if (basemapfile.list(new geodatabaseFilenameFilter()).length > 0) {
                            databaseFound = true;
                        }
                        regionDirectoryCount += 1;
                    } else if (basemapfile.getName().equals("Basemap.tpk")) {
                        baseMapFound = true;
                    }
                }
                // The first test fails only when there are no region folders and no root
                // Basemap.tpk. The second test catches region folders that contain neither kind of
                // file.
                if (regionDirectoryCount == 0 && !baseMapFound) {
                    dataSourceMessages.add("Basemap directory contains no region sub directories");
                } else if (!baseMapFound && !databaseFound) {
                    dataSourceMessages.add("Basemap region sub directories do not contain any tile packages or geodatabases");
                } else {
                    directoryOk = true;
                }
            } else {
                // An existing root with no entries at all.
                dataSourceMessages.add("Basemap directory is empty");
            }
        } else {
            dataSourceMessages.add("Basemap directory not found.");
        }
        return directoryOk;
    }

    //	----------------------------------------------------------------------------------------
    private void storeBasemapLocation(String foundBasemapLocation) {
        // Saved under CURRENT_BASEMAP_ROOT_DIRECTORY; apply saves asynchronously.
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(CURRENT_BASEMAP_ROOT_DIRECTORY, foundBasemapLocation);
        edit.apply();
    }

    //	---------------------------------------------------------------------------------
    private void checkStorageDirectory(String geoMasterDirectoryName)
    //checks for the database file geomaster.db.
    {
        // Unlike storageDirectoryContainsDatabases, this also requires GeoMaster.db to be a
        // regular file.
        File tripMasterFile = new File(geoMasterDirectoryName + "/GeoMaster.db");
        if (!tripMasterFile.exists() || !tripMasterFile.isFile()) {
            dataSourceMessages.add("File GeoMaster.db does not exist in the GeoMaster directory on the SD card.");
            Logger.v(applicationContext, "CheckDataSources",
                    "File '" + tripMasterFile.getAbsolutePath() + "' does not exist");
        }
    }
    //  --------------------------------------------------------------------
    private void noDatasourcesFoundMessage() {
        // The message is both returned to the caller and logged.
        dataSourceMessages.add("GeoMaster directory not detected in any known storage locations.");
        Logger.v(applicationContext, "CheckDataSources",
                "GeoMaster directory not detected in any known storage locations.");
    }
    //	----------------------------------------------------------------------------
    private void tooManyDataSourcesFoundMessage(ArrayList<String> geoMasterStorageDirectories) {
        // Only a fixed message is shown to the user; the full list of paths goes to the log.
        dataSourceMessages.add("Multiple GeoMaster directories detected. Only one is supported.");
        String geoMasterStorageDirectoryName = "";
        for (String directoryName : geoMasterStorageDirectories) {
            // Each path is followed by " and ".
            geoMasterStorageDirectoryName += (directoryName + " and ");
        }
        // Cuts the final " and " (5 characters). For example, "a and b and " becomes "a and b".
        geoMasterStorageDirectoryName = geoMasterStorageDirectoryName.substring(0, geoMasterStorageDirectoryName.length() - 5);
        Logger.v(applicationContext, "CheckDataSources",	"Multiple GeoMaster directories detected: " + geoMasterStorageDirectoryName);
    }

}
