/*
 * Gives read-only access to an SQLCipher-encrypted local database of forest stands, patches, stand
 * operations, note types and harvest settings. getInstance works out the database key and loads
 * the SQLCipher native libraries. It creates the one shared helper only when the database file
 * already exists in the app's storage directory. The key comes either from a one-time credentials
 * file, which is moved into shared preferences and deleted, or from those preferences. The first
 * getReadableDatabase call opens and caches the handle, then reads the Config table; its values
 * replace the default patch and setting table and field names that the name getters return. Query
 * methods take that cached handle, map rows into Stand, Patch and StandOperation objects, blank
 * out optional columns a table lacks, and pass harvest-setting calls to a HarvestSettingLoader
 * that shares the same key.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import nz.co.oblatec.geomastermobile.utilities.EncryptedFile;
import nz.co.oblatec.geomastermobile.utilities.Logger;
import nz.co.oblatec.geomastermobile.utilities.Storage;

/**
 * Extends the SQLCipher SQLiteOpenHelper only to get a handle opened with a key; the schema is
 * never built or migrated here, since onCreate is empty and onUpgrade only logs.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The one shared helper; it stays null until getInstance finds the database file, so callers
     * must be ready for a null result.
     */
    private static DatabaseHelper mInstance = null;
    /**
     * Key handed to EncryptedFile.ReadFile when reading the credentials file; it is separate from
     * the database key that the file's content supplies.
     */
    private static String PASSWORD_FILE_ENCRYPTION_KEY = "CREDENTIALS_FILE_KEY_PLACEHOLDER";
    /**
     * Looked for in the storage directory; getInstance deletes it once a non-empty key has been
     * read from it and saved to preferences.
     */
    private static String PASSWORD_FILE_NAME = "Credentials.dat";

    /**
     * Passed to the base helper; because onUpgrade only logs, raising this number would not change
     * any table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Joined to the storage directory both for getInstance's existence check and for the path
     * given to the base helper, so both refer to the same file.
     */
    private static final String DATABASE_NAME = "GeoMaster.db";

    /**
     * Stands are read from StandDetails; every patch query in this class names the fixed Patch
     * table, not the configurable name returned by getPatchTableName.
     */
    private static final String TABLE_STAND = "StandDetails";
    private static final String TABLE_PATCH = "Patch";

    /**
     * Column names of StandDetails as read by getStandFromQuery; several of the same names are
     * also read from StandOperations rows by getStandOperation.
     */
    private static final String STAND_KEY = "StandKey";
    private static final String JOB_NUMBER = "JobNumber";
    private static final String FOREST = "Forest";
    private static final String COMPARTMENT = "Cpt";
    private static final String STAND = "Stand";
    private static final String STOCKED_AREA = "StandNSA";
    private static final String AREA = "Area";
    private static final String SPECIES = "Species";
    private static final String ESTABLISH_YEAR = "EstYear";
    /**
     * INITIAL_STOCKING and INITIAL_SPH name the same column: stand rows are read through the first
     * and operation rows through the second.
     */
    private static final String INITIAL_STOCKING = "Init_SPH";
    private static final String INITIAL_SPH = "Init_SPH";
    private static final String CURRENT_STOCKING = "LastSPH";
    private static final String SITE_INDEX = "Site_Index";
    private static final String PRAD_SITE_INDEX = "PRad_SI";
    private static final String INDEX_300 = "F300_Index";

    /**
     * Shared by stand and patch rows; latitude and longitude are read as strings, easting and
     * northing as doubles.
     */
    private static final String EASTING = "Easting";
    private static final String NORTHING = "Northing";
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";

    /**
     * Optional stand columns: getStandFromQuery reads them only when YieldDate is present, and
     * otherwise sets the numbers to 0.0 and the date and products to null.
     */
    private static final String YIELDPRODUCTS = "YieldProducts";
    private static final String YIELDDATE = "YieldDate";
    private static final String YIELDAGE = "YieldAge";
    private static final String YIELDSPH = "YieldSPH";
    private static final String YIELDPIECESIZE = "YieldPieceSize";
    private static final String YIELDMTH = "YieldMTH";
    private static final String YIELDTRV = "YieldTRV";

    /**
     * Read only from operation rows, through getDouble, so a NULL comes back as NaN.
     */
    private static final String NSA_AT_DATE = "NSAatDate";

    /**
     * The last-thinning, last-pruning and last-inventory columns are read for every stand with no
     * presence check, unlike the emergency-location, yield and seedlot groups.
     */
    private static final String LAST_THINNING_DATE = "ThinDate";
    private static final String LAST_THINNING_CLASS = "ThinClass";
    private static final String LAST_THINNING_TYPE = "ThinType";
    private static final String LAST_THINNING_SPH = "ResidSPH";
    private static final String LAST_THINNING_BA = "ResidBA";
    private static final String LAST_THINNING_MTH = "ResidMTH";

    private static final String LAST_PRUNING_DATE = "PruneDate";
    private static final String LAST_PRUNING_CLASS = "PruneClass";
    private static final String LAST_PRUNING_SPH = "PruneSPH";
    private static final String LAST_PRUNING_HEIGHT = "PruneHt";
    private static final String LAST_PRUNING_MAXDOS = "MaxDOS";

    private static final String LAST_INVENTORY_DATE = "InvDate";
    private static final String LAST_INVENTORY_SPH = "InvSPH";
    private static final String LAST_INVENTORY_BA = "InvBA";
    private static final String LAST_INVENTORY_MTH = "InvMTH";

    /**
     * Optional columns: EL_ID is probed first and ELSource second, and the five fields from
     * ELSource to EstabMethod are read only when both are present.
     */
    private static final String EL_ID = "EL_ID";
    private static final String EL_SOURCE = "ELSource";
    private static final String PLANTING_STOCK = "PlantingStock";
    private static final String STOCK_TYPE = "StockType";
    private static final String ESTAB_TYPE = "EstabType";
    private static final String ESTAB_METHOD = "EstabMethod";

    /**
     * Optional stand column; when it is absent the stand's seedlot is set to an empty string.
     */
    private static final String SEEDLOT = "Seedlot";

    /**
     * Operation rows are keyed by ID and tied to a stand through StandKey; GetStandOperations
     * returns them in ID order.
     */
    private static final String TABLE_STAND_OPERATIONS = "StandOperations";

    private static final String OPERATION_ID = "ID";

    /**
     * Operation columns read by getStandOperation; the measurement columns from Pruned_SPH to SPH
     * go through getDouble, so a NULL stays distinguishable from a stored zero.
     */
    private static final String EVENT_KEY = "EventKey";
    private static final String OPERATION = "Operation";
    private static final String OPERATION_AREA = "OpArea";
    private static final String START_DATE = "Start";
    private static final String FINISH_DATE = "Finish";
    private static final String COMPLETION = "Completion";
    private static final String EVENT_CLASS = "Class";
    private static final String SUB_CLASS = "SubClass";
    private static final String AGE = "Age";
    private static final String ACTUAL = "Actual";
    private static final String PRUNED_SPH = "Pruned_SPH";
    private static final String PRUNED_HEIGHT = "Pruned_Ht";
    private static final String MAX_BRANCH = "Max_Branch";
    private static final String DOS = "DOS";
    private static final String DBH = "DBH";
    private static final String BA = "BA";
    private static final String MCH = "MCH";
    private static final String MTH = "MTH";
    private static final String SPH = "SPH";
    /**
     * Optional; setCrew is called only when the operation table has this column.
     */
    private static final String CREW = "Crew";

    /**
     * Per-operation emergency-location coordinates, read only when the operation table has EL_ID;
     * easting and northing are rounded to whole numbers as they are read.
     */
    private static final String EL_EASTING = "ELEasting";
    private static final String EL_NORTHING = "ELNorthing";
    private static final String EL_LATITUDE = "ELLatitude";
    private static final String EL_LONGITUDE = "ELLongitude";

    /**
     * P_CurrentStandKey links a patch to StandDetails.StandKey, and P_GisKey holds the value that
     * callers pass in as linkKey or gisKey.
     */
    private static final String PATCH_KEY = "PatchKey";
    private static final String PATCH_STAND_ID = "StandID";
    private static final String PATCH_NUMBER = "PatchNumber";
    private static final String PATCH_COUNT = "PatchCount";
    private static final String PATCH_COMPARTMENT = "Compartment";
    private static final String PATCH_CURRENT_STAND_KEY = "P_CurrentStandKey";
    private static final String PATCH_CURRENT_AREA = "P_CurrentArea";
    private static final String PATCH_CURRENT_NSA = "P_CurrentNSA";
    private static final String GIS_LINK_KEY = "P_GisKey";

    /**
     * Same column name as SEEDLOT, used for patch reads.
     */
    private static final String PATCH_SEEDLOT = "Seedlot";

    // Patch table config values (Config)
    private static final String PATCH_TABLE_CONFIG_VALUE = "PatchLayerName";
    /**
     * Together with PatchLayerName, this key must have a non-empty value for configurationLoaded
     * to become true.
     */
    private static final String PATCH_LINKKEY_CONFIG_VALUE = "PatchLinkKeyField";

    /**
     * Patch-only columns read by getPatchFromLinkKey; Altitude is read as an int.
     */
    private static final String PATCH_ALTITUDE = "Altitude";
    private static final String PATCH_SITE_INDEX = "SiteIndex";
    private static final String PATCH_PRAD_SITE_INDEX = "PRadSI";
    private static final String PATCH_300_INDEX = "Index300";
    private static final String PATCH_TYPE_CODE = "PatchTypeCode";
    private static final String PATCH_TYPE_NAME = "PatchTypeName";
    private static final String PATCH_CLASS_CODE = "PatchClassCode";

    // Setting table config values (Config)
    private static final String SETTING_TABLE_CONFIG_VALUE = "SettingLayerName";
    /**
     * ConfigKey values for the setting layer, each copied into one setting field below; none of
     * them affects configurationLoaded.
     */
    private static final String SETTING_FOREST_CONFIG_VALUE = "SettingForestField";
    private static final String SETTING_BLOCK_CONFIG_VALUE = "SettingBlockField";
    private static final String SETTING_HARVESTAREA_CONFIG_VALUE = "SettingHarvestAreaField";
    private static final String SETTING_SETTING_CONFIG_VALUE = "SettingSettingField";

    // Note tables
    private static final String EVENT_CLASS_CODE = "EventClassCode";
    private static final String EVENT_CLASS_DESC = "Description ";

    /**
     * Filled from the Config table by loadConfiguration; the getters return them only while
     * configurationLoaded is true and return fixed defaults otherwise.
     */
    private String patchTableName;
    private String patchLinkKeyFieldName;
    private String settingTableName;
    private String settingForestFieldName;
    private String settingBlockFieldName;
    private String settingHarvestAreaFieldName;
    private String settingSettingFieldName;

    /**
     * True only after loadConfiguration has found non-empty patch table and link-key names; it
     * gates all nine name getters, the setting ones included.
     */
    private boolean configurationLoaded;

    /**
     * Opened once and reused by all queries; set back to null when opening or loading the
     * configuration throws, so the next call tries again.
     */
    private SQLiteDatabase mReadableDatabase = null;
    /**
     * Database key used to open the handle and passed on to HarvestSettingLoader; assigned once in
     * the constructor.
     */
    private String encryptionKey = "";
    /**
     * Serves the harvest-setting calls near the end of the class; built in the constructor with
     * this helper and the same key.
     */
    private HarvestSettingLoader harvestSettingLoader;

    /**
     * Returns the shared helper, or null when the database file is missing or any setup step
     * throws. A null result leaves mInstance unset, so each later call repeats the key lookup and
     * file check, and a database file that appears afterwards is picked up.
     */
    public static DatabaseHelper getInstance(Context mContext) {
        Context applicationContext = mContext.getApplicationContext();
        if (mInstance == null) {
            try {
                // get encryption key
                SharedPreferences mapState = applicationContext.getSharedPreferences("MapState", 0);
                String encryptionKey = "123465";    // default encryption key

                Storage mStorage = Storage.getInstance(applicationContext);
                String dataDirectory = mStorage.StorageDirectory();
                // When the credentials file is present, its content replaces any key saved earlier
                // in preferences.
                String credentialsFileName = dataDirectory + "/" + PASSWORD_FILE_NAME;      // Credentials.dat
                File credentialsFile = new File(credentialsFileName);
                if (credentialsFile.exists()) {
                    // get encryption key from "Credentials.dat" file and save it in mapState
                    encryptionKey = EncryptedFile.ReadFile(credentialsFileName, PASSWORD_FILE_ENCRYPTION_KEY);
                    // Only a non-empty key is saved and the file removed; after an empty read the
                    // preferences are left as they were and the file stays in place.
                    if (!encryptionKey.isEmpty()) {
                        SharedPreferences.Editor editor = mapState.edit();
                        editor.putString("EncryptionKey", encryptionKey);
                        // commit writes synchronously, so the key is in preferences before the
                        // file that held it is deleted.
                        editor.commit();

                        credentialsFile.delete();         // delete "Credentials.dat" file

                        // Logs the file path only, never the key that was read.
                        Logger.v(applicationContext, "DatabaseHelper", "credentialsFile " + credentialsFile.getAbsolutePath() + " loaded");
                    }
                } else {
                    // Without a credentials file, the key saved by an earlier run is used, falling
                    // back to the built-in default when none was ever saved.
                    encryptionKey = mapState.getString("EncryptionKey", "123465");
                }

                // load the SQLCipher native libraries
                SQLiteDatabase.loadLibs(applicationContext);

                // does the database file exist?
                String databaseFileName = dataDirectory + "/" + DATABASE_NAME;
                // The helper is made only for an existing file, because onCreate defines no tables
                // and so cannot build a schema for a new one.
                File databaseFile = new File(databaseFileName);
                if (databaseFile.exists()) {
                    // yes, create instance that uses the database
                    mInstance = new DatabaseHelper(applicationContext, dataDirectory, encryptionKey);
                }
            } catch (Exception ex) {
                // The stack trace goes to the app log through Logger as well as to standard error,
                // since the caller only receives a null helper.
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                Logger.v(applicationContext, "DBH.getInstance", ex.getMessage() + "\n" + sw.toString());
                ex.printStackTrace();
            }
        }
        // Also reached when the file is missing: mInstance is still null then.
        return mInstance;
    }

    private DatabaseHelper(Context context, String dataDirectory, String dbEncryptionKey) {
        // The name given to the base helper is the full path in the storage directory, the same
        // file getInstance checked.
        super(context.getApplicationContext(), dataDirectory + File.separator + DATABASE_NAME, null, DATABASE_VERSION);

        // save encryptionKey
        encryptionKey = dbEncryptionKey;

        // create the HarvestSettingLoader
        harvestSettingLoader = new HarvestSettingLoader(this, encryptionKey);
    }

    /**
     * Opens the database with the stored key on first use and caches the handle. The handle is
     * assigned before loadConfiguration runs, because loadConfiguration and configurationExists
     * call back into this method and must get the cached handle rather than start another open.
     */
    public SQLiteDatabase getReadableDatabase() {
        if (mReadableDatabase == null) {
            try {
                // Opens through mInstance, the shared helper, which is this object whenever it was
                // created by getInstance.
                mReadableDatabase = mInstance.getReadableDatabase(encryptionKey);
                // loadConfiguration
                configurationLoaded = false;
                loadConfiguration();
            } catch (Exception ex) {
                // A failure while opening or while reading the Config table leaves the handle
                // null, so callers see no database and the next call retries.
                mReadableDatabase = null;
            }
        }
        return mReadableDatabase;
    }

    // this is required to implement SQLiteOpenHelper
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * The version is fixed at 1, so this only logs the two version numbers if it is ever called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DatabaseHelper", oldVersion + " to " + newVersion);
    }

    /**
     * Converts each byte, in order, to two uppercase hex digits; an empty array gives an empty
     * string. Example: the bytes 0x3C and 0xFF become "3CFF".
     */
    public static String bytesToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            buf.append(byteToHex(data[i]).toUpperCase());
        }
        return (buf.toString());
    }


    /**
     * Splits the byte into high and low nibbles, lowercase. The unsigned shift with the 0x0F mask
     * handles negative bytes: -1 widens to all one bits, and >>> 4 then & 0x0F gives 15, so the
     * result is "ff".
     */
    public static String byteToHex(byte data){
        StringBuffer buf = new StringBuffer();
        buf.append(toHexChar((data >>> 4) & 0x0F));
        buf.append(toHexChar(data & 0x0F));
        return buf.toString();
    }

    /**
     * Expects a nibble from 0 to 15: 0 to 9 map to '0' to '9', and 10 to 15 map to 'a' to 'f', so
     * 12 gives 'a' + 2 = 'c'.
     */
    public static char toHexChar(int i){
        if( (0 <= i) && ( i <= 9) )
        {
            return (char)('0' + i);
        }
        else
        {
            return (char)('a' + (i-10));
        }
    }

    /**
     * Checks sqlite_master for a table whose name is exactly Config; gives false when there is no
     * handle.
     */
    private Boolean configurationExists()
    {
        Boolean config = false;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null)
        {
            String sql = "SELECT Name FROM sqlite_master WHERE type = 'table' AND name = 'Config'";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        config = true;
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }

        return config;
    }

    /**
     * Every configured name is reset to "" before reading, so values from an earlier handle never
     * survive a reload. Rows with a NULL key or value, empty values and unrecognised keys are
     * skipped. If a key repeats, the last non-empty row wins.
     */
    private void loadConfiguration()
    {
        // Runs while getReadableDatabase is still setting up, so its own getReadableDatabase calls
        // return the handle already cached. The flag is cleared first so the getters use their
        // defaults if reading stops early.
        configurationLoaded = false;

        // defaults
        patchTableName = "";
        patchLinkKeyFieldName = "";
        settingTableName = "";
        settingForestFieldName = "";
        settingBlockFieldName = "";
        settingHarvestAreaFieldName = "";
        settingSettingFieldName = "";

        // With no Config table every name stays empty and the flag stays false, so the getters
        // fall back to their built-in defaults.
        if (configurationExists())
        {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null)
            {
                String sql = "SELECT ConfigKey, ConfigValue FROM Config";
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                String configKey = cursor.getString(0);
                                String configValue = cursor.getString(1);
                                if (configKey != null && configValue != null && !configValue.equals(""))
                                {
                                    // A switch on a String compares with equals, so keys must
                                    // match the constants exactly, case included; the null check
                                    // above is needed because a switch on a null String throws.
                                    switch (configKey)
                                    {
                                        case PATCH_TABLE_CONFIG_VALUE:
                                            patchTableName = configValue;
                                            break;

                                        case PATCH_LINKKEY_CONFIG_VALUE:
                                            patchLinkKeyFieldName = configValue;
                                            break;

                                        case SETTING_TABLE_CONFIG_VALUE:
                                            settingTableName = configValue;
                                            break;

                                        case SETTING_FOREST_CONFIG_VALUE:
                                            settingForestFieldName = configValue;
                                            break;

                                        case SETTING_BLOCK_CONFIG_VALUE:
                                            settingBlockFieldName = configValue;
                                            break;

                                        case SETTING_HARVESTAREA_CONFIG_VALUE:
                                            settingHarvestAreaFieldName = configValue;
                                            break;

                                        case SETTING_SETTING_CONFIG_VALUE:
                                            settingSettingFieldName = configValue;
                                            break;
                                    }
                                }
                            }
                            while (cursor.moveToNext());
                        }

                        // Only the patch pair decides the flag. Example: if the PatchLayerName and
                        // PatchLinkKeyField rows have values but no setting rows exist, the flag
                        // becomes true and getSettingTableName then returns an empty name instead
                        // of "Setting".
                        if (!patchTableName .equals("") && !patchLinkKeyFieldName.equals(""))
                        {
                            configurationLoaded = true;
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Lets callers tell configured names from built-in defaults; the value is meaningful only
     * after getReadableDatabase has run at least once.
     */
    public Boolean getConfigurationLoaded()
    {
        return configurationLoaded;
    }

    /**
     * Configured patch table name, or "Patch" when no usable configuration was loaded.
     */
    public String getPatchTableName()
    {
        if (configurationLoaded)
        {
            return patchTableName;
        }
        else
        {
            return TABLE_PATCH;     // "Patch"
        }
    }

    /**
     * Returns the same configured name as getPatchTableName; only the fallback differs, "Patches"
     * instead of "Patch".
     */
    public String getAlternativePatchTableName()
    {
        if (configurationLoaded)
        {
            return patchTableName;
        }
        else
        {
            return "Patches";
        }
    }

    /**
     * Configured link-key field name, with "LinkKey" as the default.
     */
    public String getPatchLinkKeyFieldName()
    {
        if (configurationLoaded)
        {
            return patchLinkKeyFieldName;
        }
        else
        {
            return "LinkKey";
        }
    }

    /**
     * Same rule as the patch getters. Because configurationLoaded depends only on the patch keys,
     * a loaded configuration can make this and the other setting getters return an empty name.
     */
    public String getSettingTableName() {
        if (configurationLoaded)
            return settingTableName;
        else
            return "Setting";               // "Setting"
    }

    /**
     * Returns the same configured name as getSettingTableName; only the fallback differs,
     * "Settings" instead of "Setting".
     */
    public String getAlternativeSettingTableName() {
        if (configurationLoaded)
            return settingTableName;
        else
            return "Settings";
    }

    /**
     * Configured forest field, with "Forest" as the default.
     */
    public String getSettingForestFieldName() {
        if (configurationLoaded)
            return settingForestFieldName;
        else
            return "Forest";
    }

    /**
     * Configured block field, with "Block" as the default.
     */
    public String getSettingBlockFieldName() {
        if (configurationLoaded)
            return settingBlockFieldName;
        else
            return "Block";
    }

    /**
     * Configured harvest-area field, with "HarvestArea" as the default.
     */
    public String getSettingHarvestAreaFieldName() {
        if (configurationLoaded)
            return settingHarvestAreaFieldName;
        else
            return "HarvestArea";
    }

    /**
     * The default is the same text as the setting table default.
     */
    public String getSettingSettingFieldName() {
        if (configurationLoaded)
            return settingSettingFieldName;
        else
            return "Setting";
    }

    /**
     * Distinct forest values from StandDetails, sorted; the list is empty when the database cannot
     * be opened.
     */
    public List<String> getForests() {

        List<String> forests = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            // DISTINCT with ORDER BY returns each forest once, in SQLite's text order for that
            // column.
            String sql = "SELECT DISTINCT " + FOREST + " FROM " + TABLE_STAND + " ORDER BY " + FOREST;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            forests.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return forests;
    }

    /**
     * Distinct compartments for one forest, sorted; the list is empty when there is no handle.
     */
    public List<String> getCompartments(String forest) {

        List<String> compartments = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return compartments;
        String sql = "SELECT DISTINCT " + COMPARTMENT + " FROM " + TABLE_STAND + " WHERE " + FOREST + " = ? ORDER BY " + COMPARTMENT;
        // String.valueOf turns a null forest into the text "null" rather than a NULL argument, so
        // a null input matches only a forest literally named that.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(forest)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        compartments.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return compartments;
    }

    /**
     * Distinct stands within one forest and compartment, sorted; both values are bound as query
     * arguments.
     */
    public List<String> getStands(String forest, String compartment) {

        List<String> stands = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return stands;
        String sql = "SELECT DISTINCT " + STAND + " FROM " + TABLE_STAND + " WHERE " + FOREST + " = ? AND " + COMPARTMENT + " = ?  ORDER BY " + STAND;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(forest), String.valueOf(compartment)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        stands.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return stands;
    }

    /**
     * Joins StandDetails to Patch on the current stand key and counts matches for the link key.
     * The result is true only for a count of exactly one, so no match and several matches both
     * give false, as does any query error absorbed by the catch.
     */
    public Boolean standExistsWithPatchLinkKey(String linkKey)
    {
        Boolean exists = false;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null)
        {
            String sql = "SELECT Count(" + STAND_KEY + ") FROM " + TABLE_STAND + ", " + TABLE_PATCH + " WHERE " + TABLE_STAND + "." + STAND_KEY + " = " + TABLE_PATCH + "." + PATCH_CURRENT_STAND_KEY + " AND " + TABLE_PATCH + "." + GIS_LINK_KEY + " = ?";

            try
            {
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(linkKey)});
                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            exists = (cursor.getInt(0) == 1);
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }
            }
            catch (Exception ex)
            {
                exists = false;
            }
        }

        return exists;
    }

    /**
     * Resolves the link key to the patch's current stand key first; a key with no patch gives
     * Integer.MIN_VALUE, which the int overload turns into null.
     */
    public Stand getStand(String linkKey) {
        return getStand(getPatchCurrentStandKey(linkKey));
    }

    public Stand getStand(int standKey)
    {
        // Integer.MIN_VALUE is the not-found marker returned by getPatchCurrentStandKey.
        if (standKey != Integer.MIN_VALUE)
        {
            // The correlated subquery adds a PatchCount column holding the number of Patch rows
            // whose P_CurrentStandKey equals this stand's key; getStandFromQuery copies it onto
            // the Stand.
            String sql = "SELECT *, (SELECT Count(*) FROM Patch WHERE Patch.P_CurrentStandKey =  StandDetails.StandKey) as PatchCount FROM " + TABLE_STAND + " WHERE " + STAND_KEY + " = " + Integer.toString(standKey);
            return getStandFromQuery(sql, null);
        }
        else
        {
            return null;
        }
    }

    /**
     * Finds a stand by its forest, compartment and stand values, with the same PatchCount
     * subquery; if several rows match, only the first is used.
     */
    public Stand getStand(String forest, String compartment, String stand) {
        String sql = "SELECT *, (SELECT Count(*) FROM Patch WHERE Patch.P_CurrentStandKey =  StandDetails.StandKey) as PatchCount FROM " + TABLE_STAND + " WHERE " + FOREST + " = ? AND " + COMPARTMENT + " = ? AND " + STAND + " = ?";
        return getStandFromQuery(sql, new String[]{String.valueOf(forest), String.valueOf(compartment), String.valueOf(stand)});
    }

    /**
     * Maps the first row of the query to a Stand, or returns null when there is no handle or no
     * row. Optional columns are found with getColumnIndex, which returns -1 for a name the result
     * lacks, and are then filled with blanks or zeros.
     */
    private Stand getStandFromQuery(String query, String[] args)
    {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
        } catch (Exception ex) {
            // database doesn't exist
        }

        if (db != null) {
            Cursor cursor = db.rawQuery(query, args);
            if (cursor != null) {
                try {
                    // The result of moveToFirst is ignored; on an empty result the cursor ends up
                    // after the last row, so isAfterLast is true and the method falls through to
                    // return null.
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        Stand stand = new Stand();

                        stand.setStandKey(cursor.getInt(cursor.getColumnIndex(STAND_KEY)));

                        stand.SetForest(cursor.getString(cursor.getColumnIndex(FOREST)));
                        stand.setCompartment(cursor.getString(cursor.getColumnIndex(COMPARTMENT)));
                        stand.setStand(cursor.getString(cursor.getColumnIndex(STAND)));

                        stand.setArea(cursor.getDouble(cursor.getColumnIndex(AREA)));
                        stand.setStockedArea(cursor.getDouble(cursor.getColumnIndex(STOCKED_AREA)));
                        stand.setSpecies(cursor.getString(cursor.getColumnIndex(SPECIES)));
                        stand.setEstablishmentYear(cursor.getInt(cursor.getColumnIndex(ESTABLISH_YEAR)));
                        stand.setInitialStocking(cursor.getInt(cursor.getColumnIndex(INITIAL_STOCKING)));
                        stand.setCurrentStocking(cursor.getInt(cursor.getColumnIndex(CURRENT_STOCKING)));
                        stand.setSiteIndex(cursor.getDouble(cursor.getColumnIndex(SITE_INDEX)));
                        stand.setPradSiteIndex(cursor.getDouble(cursor.getColumnIndex(PRAD_SITE_INDEX)));
                        stand.setIndex300(cursor.getDouble(cursor.getColumnIndex(INDEX_300)));

                        // last thin
                        stand.setLastThinDate(cursor.getString(cursor.getColumnIndex(LAST_THINNING_DATE)));
                        stand.setLastThinClass(cursor.getString(cursor.getColumnIndex(LAST_THINNING_CLASS)));
                        stand.setLastThinType(cursor.getString(cursor.getColumnIndex(LAST_THINNING_TYPE)));
                        stand.setLastThinSph(cursor.getInt(cursor.getColumnIndex(LAST_THINNING_SPH)));
                        stand.setLastThinBa(cursor.getDouble(cursor.getColumnIndex(LAST_THINNING_BA)));
                        stand.setLastThinMth(cursor.getDouble(cursor.getColumnIndex(LAST_THINNING_MTH)));

                        // last prune
                        stand.setLastPruneDate(cursor.getString(cursor.getColumnIndex(LAST_PRUNING_DATE)));
                        stand.setLastPruneClass(cursor.getString(cursor.getColumnIndex(LAST_PRUNING_CLASS)));
                        stand.setLastPruneSph(cursor.getInt(cursor.getColumnIndex(LAST_PRUNING_SPH)));
                        stand.setLastPruneHeight(cursor.getDouble(cursor.getColumnIndex(LAST_PRUNING_HEIGHT)));
                        stand.setLastPruneMaxDOS(cursor.getDouble(cursor.getColumnIndex(LAST_PRUNING_MAXDOS)));

                        // last inventory
                        stand.setLastInventoryDate(cursor.getString(cursor.getColumnIndex(LAST_INVENTORY_DATE)));
                        stand.setLastInventorySph(cursor.getInt(cursor.getColumnIndex(LAST_INVENTORY_SPH)));
                        stand.setLastInventoryBa(cursor.getDouble(cursor.getColumnIndex(LAST_INVENTORY_BA)));
                        stand.setLastInventoryMth(cursor.getDouble(cursor.getColumnIndex(LAST_INVENTORY_MTH)));

                        // ELSource is checked only inside this branch, so a table that has
                        // ELSource but no EL_ID still gets blanks for all six fields.
                        if (cursor.getColumnIndex(EL_ID) != -1) {
                            // the columns exist in the database table
                            stand.setEmergencyLocationID(cursor.getString(cursor.getColumnIndex(EL_ID)));
                            if (cursor.getColumnIndex(EL_SOURCE) != -1) {
                                // the column exists in the database table
                                stand.setElSource(cursor.getString(cursor.getColumnIndex(EL_SOURCE)));
                                stand.setPlantingStock(cursor.getString(cursor.getColumnIndex(PLANTING_STOCK)));
                                stand.setStockType(cursor.getString(cursor.getColumnIndex(STOCK_TYPE)));
                                stand.setEstabType(cursor.getString(cursor.getColumnIndex(ESTAB_TYPE)));
                                stand.setEstabMethod(cursor.getString(cursor.getColumnIndex(ESTAB_METHOD)));
                            } else {
                                // EL_ID exists without ELSource: the ID is kept and the other five
                                // fields are set to empty strings.
                                stand.setElSource("");
                                stand.setPlantingStock("");
                                stand.setStockType("");
                                stand.setEstabType("");
                                stand.setEstabMethod("");
                            }
                        }
                        else {
                            stand.setEmergencyLocationID("");
                            stand.setElSource("");
                            stand.setPlantingStock("");
                            stand.setStockType("");
                            stand.setEstabType("");
                            stand.setEstabMethod("");
                        }

                        stand.setLatitude(cursor.getString(cursor.getColumnIndex(LATITUDE)));
                        stand.setLongitude(cursor.getString(cursor.getColumnIndex(LONGITUDE)));
                        stand.setNorthing(cursor.getDouble(cursor.getColumnIndex(NORTHING)));
                        stand.setEasting(cursor.getDouble(cursor.getColumnIndex(EASTING)));

                        // YieldDate stands for the whole yield group; when it is present, the
                        // other six yield columns are read without their own checks.
                        if (cursor.getColumnIndex(YIELDDATE) != -1) {
                            // the columns exist in the database table
                            stand.setYieldDate(cursor.getString(cursor.getColumnIndex(YIELDDATE)));
                            stand.setYieldAge(cursor.getDouble(cursor.getColumnIndex(YIELDAGE)));
                            stand.setYieldSPH(cursor.getDouble(cursor.getColumnIndex(YIELDSPH)));
                            stand.setYieldPieceSize(cursor.getDouble(cursor.getColumnIndex(YIELDPIECESIZE)));
                            stand.setYieldMTH(cursor.getDouble(cursor.getColumnIndex(YIELDMTH)));
                            stand.setYieldTRV(cursor.getDouble(cursor.getColumnIndex(YIELDTRV)));
                            stand.setYieldProducts(cursor.getString(cursor.getColumnIndex(YIELDPRODUCTS)));
                        } else {
                            stand.setYieldDate(null);
                            stand.setYieldAge(0.0);
                            stand.setYieldSPH(0.0);
                            stand.setYieldPieceSize(0.0);
                            stand.setYieldMTH(0.0);
                            stand.setYieldTRV(0.0);
                            stand.setYieldProducts(null);
                        }

                        if (cursor.getColumnIndex(SEEDLOT) != -1) {
                            stand.setSeedlot(cursor.getString(cursor.getColumnIndex(SEEDLOT)));
                        } else {
                            stand.setSeedlot("");
                        }

                        // PatchCount comes from the subquery in both getStand queries, not from a
                        // table column.
                        stand.setPatchCount(cursor.getInt(cursor.getColumnIndex("PatchCount")));

                        return stand;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Lists the stand's patches ordered by patch number, with only key, number, link key, area and
     * NSA filled in; the list is empty when there is no handle.
     */
    public List<Patch> getPatchesForStandKey(int standKey) {
        List<Patch> patches = new ArrayList<Patch>();

        String sql = "SELECT PatchKey, PatchNumber, P_GisKey, P_CurrentArea, P_CurrentNSA FROM Patch WHERE P_CurrentStandKey = " + Integer.toString(standKey) + " ORDER BY PatchNumber";
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return patches;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Patch patch = new Patch();
                        patch.setPatchID(cursor.getInt(cursor.getColumnIndex(PATCH_KEY)));
                        patch.setPatchNumber(cursor.getInt(cursor.getColumnIndex(PATCH_NUMBER)));
                        patch.setGisKey(cursor.getString(cursor.getColumnIndex(GIS_LINK_KEY)));
                        patch.setArea(cursor.getDouble(cursor.getColumnIndex(PATCH_CURRENT_AREA)));
                        patch.setNsa(cursor.getDouble(cursor.getColumnIndex(PATCH_CURRENT_NSA)));
                        patches.add(patch);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return patches;
    }

    /**
     * True only when exactly one Patch row has this link key; no rows, duplicate rows or no handle
     * give false.
     */
    public Boolean patchWithLinkKeyExists(String gisKey)
    {
        Boolean exists = false;

        SQLiteDatabase db = getReadableDatabase();
        if (db != null)
        {
            String query = "SELECT Count(*) FROM " + TABLE_PATCH + " WHERE " + GIS_LINK_KEY + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(gisKey)});
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        exists = (cursor.getInt(0) == 1) ? true : false;
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }

        return exists;
    }


    /**
     * Builds the column list from what the Patch table has. The PlantingStock probe runs first,
     * and its list also names StandID and Seedlot; the Seedlot probe adds only StandID and
     * Seedlot; otherwise only the base columns are selected. Fields that were not selected are set
     * to empty strings. Returns null when there is no handle, and also when no row matches.
     */
    public Patch getPatchFromLinkKey(String linkKey)
    {
        String sql = "";

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;
        Boolean plantingStockExists = plantingStockColumnExistsInPatchTable();
        Boolean seedlotExists = seedlotColumnExistsInPatchTable();
        if (plantingStockExists) {
            sql += "SELECT PatchKey, Forest, ForestName, Compartment, PatchNumber, PatchTypeCode, PatchTypeName, " +
                    "PatchClassCode, P_CurrentArea, P_CurrentNSA, SiteIndex, PRadSI, Index300, Latitude, Longitude, Easting, Northing, Altitude, " +
                    "StandID, Seedlot, PlantingStock, StockType, EstabType, EstabMethod";
        } else if (seedlotExists) {
            sql += "SELECT PatchKey, Forest, ForestName, Compartment, PatchNumber, PatchTypeCode, PatchTypeName, " +
                    "PatchClassCode, P_CurrentArea, P_CurrentNSA, SiteIndex, PRadSI, Index300, Latitude, Longitude, Easting, Northing, Altitude, " +
                    "StandID, Seedlot";
        } else {
            sql += "SELECT PatchKey, Forest, ForestName, Compartment, PatchNumber, PatchTypeCode, PatchTypeName, " +
                    "PatchClassCode, P_CurrentArea, P_CurrentNSA, SiteIndex, PRadSI, Index300, Latitude, Longitude, Easting, Northing, Altitude";
        }
        // If several patches share the link key, only the first row returned is mapped.
        sql += " FROM " + TABLE_PATCH + " WHERE " + GIS_LINK_KEY + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(linkKey)});
        if (cursor != null)
        {
            try
            {
                Patch patch = null;
                if (cursor.moveToFirst())
                {
                    patch = new Patch();
                    patch.setPatchID(cursor.getInt(cursor.getColumnIndex(PATCH_KEY)));
                    patch.setForest(cursor.getString(cursor.getColumnIndex(FOREST)));
                    patch.setComaprtment(cursor.getString(cursor.getColumnIndex(PATCH_COMPARTMENT)));
                    patch.setPatchNumber(cursor.getInt(cursor.getColumnIndex(PATCH_NUMBER)));
                    patch.setPatchTypeCode(cursor.getString(cursor.getColumnIndex(PATCH_TYPE_CODE)));
                    patch.setPatchTypeName(cursor.getString(cursor.getColumnIndex(PATCH_TYPE_NAME)));
                    patch.setPatchClassCode(cursor.getString(cursor.getColumnIndex(PATCH_CLASS_CODE)));
                    patch.setArea(cursor.getDouble(cursor.getColumnIndex(PATCH_CURRENT_AREA)));
                    patch.setNsa(cursor.getDouble(cursor.getColumnIndex(PATCH_CURRENT_NSA)));
                    patch.setSiteIndex(cursor.getDouble(cursor.getColumnIndex(PATCH_SITE_INDEX)));
                    patch.setPradSiteIndex(cursor.getDouble(cursor.getColumnIndex(PATCH_PRAD_SITE_INDEX)));
                    patch.setIndex300(cursor.getDouble(cursor.getColumnIndex(PATCH_300_INDEX)));
                    patch.setLattitude(cursor.getString(cursor.getColumnIndex(LATITUDE)));
                    patch.setLongitude(cursor.getString(cursor.getColumnIndex(LONGITUDE)));
                    patch.setNorthing(cursor.getDouble(cursor.getColumnIndex(NORTHING)));
                    patch.setEasting(cursor.getDouble(cursor.getColumnIndex(EASTING)));
                    patch.setAltitude(cursor.getInt(cursor.getColumnIndex(PATCH_ALTITUDE)));
                    if (plantingStockExists) {
                        patch.setStandID(cursor.getString(cursor.getColumnIndex(PATCH_STAND_ID)));
                        patch.setSeedlot(cursor.getString(cursor.getColumnIndex(PATCH_SEEDLOT)));
                        patch.setPlantingStock(cursor.getString(cursor.getColumnIndex(PLANTING_STOCK)));
                        patch.setStockType(cursor.getString(cursor.getColumnIndex(STOCK_TYPE)));
                        patch.setEstabType(cursor.getString(cursor.getColumnIndex(ESTAB_TYPE)));
                        patch.setEstabMethod(cursor.getString(cursor.getColumnIndex(ESTAB_METHOD)));
                    } else {
                        if (seedlotExists) {
                            patch.setStandID(cursor.getString(cursor.getColumnIndex(PATCH_STAND_ID)));
                            patch.setSeedlot(cursor.getString(cursor.getColumnIndex(PATCH_SEEDLOT)));
                            patch.setPlantingStock("");
                            patch.setStockType("");
                            patch.setEstabType("");
                            patch.setEstabMethod("");
                        } else {
                            patch.setStandID("");
                            patch.setSeedlot("");
                            patch.setPlantingStock("");
                            patch.setStockType("");
                            patch.setEstabType("");
                            patch.setEstabMethod("");
                        }
                    }
                }
                return patch;
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Probes for the column by preparing a query that names it. The exception thrown for an
     * unknown column, or for a missing handle, is caught and leaves the result false.
     */
    private Boolean seedlotColumnExistsInPatchTable()
    {
        Boolean exists = false;
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            String sql = "SELECT Seedlot FROM " + TABLE_PATCH;
            Cursor cursor = db.rawQuery(sql, null);
            cursor.close();
            exists = true;
        }
        catch (Exception e)
        {
        }
        return exists;
    }

    /**
     * Same probe as seedlotColumnExistsInPatchTable, for the PlantingStock column.
     */
    private Boolean plantingStockColumnExistsInPatchTable()
    {
        Boolean exists = false;
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            String sql = "SELECT PlantingStock FROM " + TABLE_PATCH;
            Cursor cursor = db.rawQuery(sql, null);
            cursor.close();
            exists = true;
        }
        catch (Exception e)
        {
        }
        return exists;
    }

    /**
     * Returns the link key of one of the stand's patches. The query has no ORDER BY, so with
     * several patches SQLite decides which one comes first; an empty string means no patch or no
     * handle.
     */
    public String GetFirstLinkKeyFromStand(Integer standKey)
    {
        String linkKey = "";

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return linkKey;
        String sql = "SELECT " + GIS_LINK_KEY + " FROM " + TABLE_PATCH + " WHERE " + PATCH_CURRENT_STAND_KEY + " = " + standKey.toString();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    linkKey = cursor.getString(0);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return linkKey;
    }

    /**
     * All link keys of the stand's patches, in no set order; the list is empty when there are none
     * or no handle.
     */
    public ArrayList<String> GetLinkKeysFromStand(Integer standKey)
    {
        ArrayList<String> patchLinkKeys = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return patchLinkKeys;
        String sql = "SELECT " + GIS_LINK_KEY + " FROM " + TABLE_PATCH + " WHERE " + PATCH_CURRENT_STAND_KEY + " = " + standKey.toString();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        patchLinkKeys.add(cursor.getString(0));
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return patchLinkKeys;
    }

    /**
     * Operations of one stand in ID order, each row mapped by getStandOperation; the list is empty
     * when there is no handle.
     */
    public List<StandOperation> GetStandOperations(Integer standKey) {
        List<StandOperation> operations = new ArrayList<StandOperation>();

        String sql = "SELECT * FROM " + TABLE_STAND_OPERATIONS + " WHERE " + STAND_KEY + " = " + standKey.toString() + " ORDER BY " + OPERATION_ID;
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return operations;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        StandOperation operation = getStandOperation(cursor);
                        operations.add(operation);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return operations;
    }

    /**
     * Loads one operation by ID, or null when there is no handle or no row, then checks its EL
     * source against the stand's current values.
     */
    public StandOperation GetStandOperation(Integer operationID) {
        String sql = "SELECT * FROM " + TABLE_STAND_OPERATIONS + " WHERE " + OPERATION_ID + " = " + operationID.toString();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    StandOperation operation = getStandOperation(cursor);

                    // if operation existed then was a set of coords stored as part of it? If yes then was the stand's EL Source updated to
                    // "Default", or has the default been overwritten by an EL imported since the operation was done.
                    // Update my ELSource so it is reported correctly
                    if (operation != null) {
                        // Changing the source needs all of these: the stand's source is "Default",
                        // the operation has an EL ID, and the stand's easting and northing equal
                        // the operation's, which getStandOperation rounded to whole numbers.
                        Stand stand = getStand(operation.getStandKey().intValue());
                        if (stand != null && stand.getElSource().equals("Default") && operation.hasEmergencyLocationID() &&
                                stand.getNorthing().equals(operation.getNorthing()) && stand.getEasting().equals(operation.getEasting())) {
                            // set the ElSource to "Default" so the string appears
                            operation.setElSource("Default");
                        }
                    }
                    return operation;
                } else {
                    return null;
                }
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Maps the cursor's current row to a StandOperation without moving the cursor. Measurement
     * columns go through getDouble, so a NULL stays NaN. For the whole-number fields the value is
     * rounded through float, and Math.round of a NaN float is 0.
     */
    private StandOperation getStandOperation(Cursor cursor) {
        StandOperation operation = new StandOperation();
        operation.setId(cursor.getInt(cursor.getColumnIndex(OPERATION_ID)));
        operation.setStandKey(cursor.getInt(cursor.getColumnIndex(STAND_KEY)));
        operation.setEventKey(cursor.getInt(cursor.getColumnIndex(EVENT_KEY)));
        operation.setForest(cursor.getString(cursor.getColumnIndex(FOREST)));
        // Compartment is read as an int here, whereas stands read the same column name as a
        // string.
        operation.setCpt(cursor.getInt(cursor.getColumnIndex(COMPARTMENT)));
        operation.setStand(cursor.getString(cursor.getColumnIndex(STAND)));
        operation.setSpecies(cursor.getString(cursor.getColumnIndex(SPECIES)));
        operation.setEstYear(cursor.getInt(cursor.getColumnIndex(ESTABLISH_YEAR)));
        operation.setInit_SPH(cursor.getInt(cursor.getColumnIndex(INITIAL_SPH)));
        operation.setStart(cursor.getString(cursor.getColumnIndex(START_DATE)));
        operation.setFinish(cursor.getString(cursor.getColumnIndex(FINISH_DATE)));
        operation.setOperation(cursor.getString(cursor.getColumnIndex(OPERATION)));
        operation.setCompletion(cursor.getString(cursor.getColumnIndex(COMPLETION)));
        operation.setEventClass(cursor.getString(cursor.getColumnIndex(EVENT_CLASS)));
        operation.setSubClass(cursor.getString(cursor.getColumnIndex(SUB_CLASS)));
        operation.setAge(cursor.getDouble(cursor.getColumnIndex(AGE)));
        operation.setActual(cursor.getString(cursor.getColumnIndex(ACTUAL)));
        operation.setJobNumber(cursor.getString(cursor.getColumnIndex(JOB_NUMBER)));
        // Example: a stored 412.6 becomes 413, and a NULL becomes NaN and then 0.
        operation.setPruned_SPH(Math.round((float) getDouble(cursor, PRUNED_SPH)));
        operation.setPruned_Ht(getDouble(cursor, PRUNED_HEIGHT));
        operation.setMax_Branch(getDouble(cursor, MAX_BRANCH));
        operation.setDos(getDouble(cursor, DOS));
        operation.setDbh(getDouble(cursor, DBH));
        operation.setBa(getDouble(cursor, BA));
        operation.setMch(getDouble(cursor, MCH));
        operation.setMth(getDouble(cursor, MTH));
        operation.setSph(Math.round((float) getDouble(cursor, SPH)));
        operation.setNsaAtDate(getDouble(cursor, NSA_AT_DATE));
        operation.setOpArea(getDouble(cursor, OPERATION_AREA));

        // When the column is missing, setCrew is not called at all.
        int i = cursor.getColumnIndex(CREW);
        if (i >= 0)
            operation.setCrew(cursor.getString(i));

        // Without EL_ID, the other EL columns are not read and get empty strings or 0.0; with
        // EL_ID, ELSource and the coordinate columns are read without their own checks.
        if (cursor.getColumnIndex(EL_ID) != -1) {
            // the column EL_ID exists in the database table
            operation.setEmergencyLocationID(cursor.getString(cursor.getColumnIndex(EL_ID)));
            operation.setLatitude(cursor.getString(cursor.getColumnIndex(EL_LATITUDE)));
            operation.setLongitude(cursor.getString(cursor.getColumnIndex(EL_LONGITUDE)));
            operation.setEasting(Math.round((float) getDouble(cursor, EL_EASTING)));
            operation.setNorthing(Math.round((float) getDouble(cursor, EL_NORTHING)));
            operation.setElSource(cursor.getString(cursor.getColumnIndex(EL_SOURCE)));
        }
        else {
            operation.setEmergencyLocationID("");
            operation.setLatitude("");
            operation.setLongitude("");
            operation.setEasting(0.0);
            operation.setNorthing(0.0);
            operation.setElSource("");
        }

        return operation;
    }

    /**
     * Returns the P_CurrentStandKey of the first patch with this link key, or Integer.MIN_VALUE
     * when there is no handle, no match or no cursor; getStand(String) depends on that marker.
     */
    private int getPatchCurrentStandKey(String linkKey)
    {
        String sql = "SELECT " + PATCH_CURRENT_STAND_KEY + " FROM " + TABLE_PATCH + " WHERE " + TABLE_PATCH + "." + GIS_LINK_KEY + " = ?";
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return Integer.MIN_VALUE;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(linkKey)});
        if (cursor != null)
        {
            try
            {

                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    return cursor.getInt(cursor.getColumnIndex(PATCH_CURRENT_STAND_KEY));
                }
                else
                {
                    return Integer.MIN_VALUE;
                }
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns NaN for a NULL so callers can tell a missing value from a stored 0.
     */
    private double getDouble(Cursor cursor, String fieldName) {
        if (cursor.isNull(cursor.getColumnIndex(fieldName))) {
            return Double.NaN;
        }
        else {
            return cursor.getDouble(cursor.getColumnIndex(fieldName));
        }
    }

    /**
     * Builds a forest/compartment/stand title; for example forest F1, compartment 12 and stand 3
     * give "F1/12/3". A key of -1 returns an empty title without querying. A key with no row
     * leaves the cursor empty, the read throws, and the catch returns an empty title. A NULL
     * column is joined as the text "null".
     */
    public String GetStandTitle(Integer standKey)
    {
        if (standKey.intValue() != -1)
        {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) return "";
            String sql = "SELECT " + FOREST + ", " + COMPARTMENT + ", " + STAND + " FROM " + TABLE_STAND + " WHERE " + STAND_KEY + " = " + standKey.toString();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null)
            {
                try
                {
                    cursor.moveToFirst();
                    return cursor.getString(cursor.getColumnIndex(FOREST)) + "/" + cursor.getString(cursor.getColumnIndex(COMPARTMENT)) + "/" + cursor.getString(cursor.getColumnIndex(STAND));
                }
                catch (Exception e)
                {
                    return "";
                }
                finally
                {
                    cursor.close();
                }
            }
            else
            {
                return "";
            }
        }
        else
        {
            return "";
        }
    }

    // ------------------------------------------------------------------------------------------------
    // HarvestSettings-related functions
    // ------------------------------------------------------------------------------------------------
    public boolean HarvestStandTableExists() {
        // Harvest-setting calls pass straight to harvestSettingLoader; this helper adds no caching
        // or checks of its own.
        return harvestSettingLoader.HarvestStandTableExists();
    }

    public List<String> getHarvestForests() {
        return harvestSettingLoader.getForests();
    }

    public List<String> getBlocks(String forest) {
        return harvestSettingLoader.getBlocks(forest);
    }

    public List<String> getHarvestAreas(String forest, String block) {
        return harvestSettingLoader.getHarvestAreas(forest, block);
    }

    public List<String> getSettings(String forest, String block, String harvestArea) { return harvestSettingLoader.getSettings(forest, block, harvestArea); }

    public HarvestSetting getHarvestSetting(String forest, String block, String harvestArea, String setting) {
        return harvestSettingLoader.getHarvestSetting(forest, block, harvestArea, setting);
    }

    /**
     * Unpacks settingID's four fields in the same forest, block, harvest area and setting order as
     * the string overload.
     */
    public HarvestSetting getHarvestSetting(SettingID settingID) {
        return harvestSettingLoader.getHarvestSetting(settingID.Forest, settingID.Block, settingID.HarvestArea, settingID.Setting);
    }

    public HarvestStand getHarvestStand(String forest, String block, String harvestArea, String setting, int standKey) {
        return harvestSettingLoader.getHarvestStand(forest, block, harvestArea, setting, standKey);
    }

    // ------------------------------------------------------------------------------------------------
    // Note-related functions
    // ------------------------------------------------------------------------------------------------
    public List<String> getNoteTypes() {

        // The blank first entry is always present, so the list is never empty, even when the query
        // fails.
        List<String> noteTypes = new ArrayList<String>();
        noteTypes.add("");  // so type combo box can be set to blank

        try
        {
            // A null handle makes rawQuery throw, and the empty catch absorbs it, so only the
            // blank entry is returned.
            SQLiteDatabase db = getReadableDatabase();
            // Types come back in EventTypeKey order, not sorted by name.
            String sql = "SELECT Name FROM EventType ORDER BY EventTypeKey";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            noteTypes.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        catch (Exception ex)
        {}

        return noteTypes;
    }

    /**
     * Class codes for the event type whose Name equals noteType, found by joining EventTypeClasses
     * to EventType on EventTypeKey, with no ORDER BY. Any failure is absorbed, leaving only the
     * blank entry.
     */
    public List<String> getNoteClassesForNoteType(String noteType) {

        List<String> noteClasses = new ArrayList<String>();
        noteClasses.add("");  // so note class combo box can be set to blank

        try
        {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT C." + EVENT_CLASS_CODE + ", C." + EVENT_CLASS_DESC +
                    " FROM EventTypeClasses C, EventType E" +
                    " WHERE C.EventTypeKey = E.EventTypeKey" +
                    " AND E.Name = ?;";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(noteType)});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            noteClasses.add(cursor.getString(cursor.getColumnIndex(EVENT_CLASS_CODE)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        catch (Exception ex)
        {}

        return noteClasses;
    }

}
