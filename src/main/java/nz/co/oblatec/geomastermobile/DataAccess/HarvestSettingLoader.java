/*
 * Reads harvest settings and their stands from the HarvestStands table of a SQLCipher database,
 * whose key is passed to the helper. The list methods serve a drill-down of forest, then block,
 * then harvest area, then setting, each returning the distinct sorted values under the filters
 * chosen so far. getHarvestSetting and getHarvestStand then load full records through shared
 * cursor-mapping helpers. One readable database handle is opened lazily by getReadableDatabase and
 * reused by every query. Older tables may lack the emergency-location columns, so
 * getHarvestSetting probes for them and picks a matching column list, and the mapper checks again
 * before reading them.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads harvest settings and stands from the HarvestStands table of the DatabaseHelper
 */
public class HarvestSettingLoader {

    /**
     * Opened on first use by getReadableDatabase and then cached for the life of the loader; no
     * method here closes it.
     */
    private DatabaseHelper databaseHelper = null;
    private SQLiteDatabase readableDatabase = null;
    /**
     * Passed unchanged to the helper when the database is first opened.
     */
    private String encryptionKey = "";

    public HarvestSettingLoader(DatabaseHelper databaseHelper, String encryptionKey) {
        this.databaseHelper = databaseHelper;
        this.encryptionKey = encryptionKey;
    }

    /**
     * These table and column names build every query and are also used to find column indexes in
     * cursors, so renaming one changes both the SQL and the mapping.
     */
    private static final String TABLE_HARVESTSTAND = "HarvestStands";
    private static final String ID = "ID";
    private static final String SETTINGKEY = "SettingKey";
    private static final String STANDKEY = "StandKey";
    private static final String FOREST = "Forest";
    private static final String COMPARTMENT = "Compartment";
    private static final String BLOCK = "Block";
    private static final String STAND = "Stand";
    private static final String HARVESTAREA = "HarvestArea";
    private static final String SETTING = "Setting";
    private static final String CROP = "Crop";
    private static final String SPH = "SPH";
    private static final String AREA = "Area";
    private static final String YIELD = "Yield";
    private static final String STATUS = "Status";
    private static final String PLANNED_START = "Planned_Start";
    private static final String PLANNED_FINISH = "Planned_Finish";
    private static final String SKID = "Skid";
    private static final String SKIDSTATUS = "SkidStatus";
    private static final String ASSIGNEDCREW = "AssignedCrew";
    private static final String AREAINSETTING = "AreaInSetting";
    private static final String AREASTANDING = "AreaStanding";
    private static final String AREA_CUT = "Area_Cut";
    private static final String CUT_DATE = "Cut_Date";
    private static final String CREW = "Crew";
    private static final String SETTINGTYPE = "SettingType";
    private static final String OPERATION = "Operation";
    private static final String METHOD = "Method";

    private static final String YIELDDATE = "YieldDate";
    private static final String YIELDAGE = "YieldAge";
    private static final String YIELDSPH = "YieldSPH";
    private static final String YIELDPIECESIZE = "YieldPieceSize";
    private static final String YIELDMTH = "YieldMTH";
    private static final String YIELDTRV = "YieldTRV";
    private static final String YIELDPRODUCTS = "YieldProducts";

    /**
     * Emergency-location columns, which may be missing from the table; the probe methods below
     * test for them before they are selected.
     */
    private static final String EL_ID = "EL_ID";
    private static final String EL_NORTHING = "ELNorthing";
    private static final String EL_EASTING = "ELEasting";
    private static final String EL_LATITUDE = "ELLatitude";
    private static final String EL_LONGITUDE = "ELLongitude";
    private static final String EL_SOURCE = "ELSource";

    /**
     * Looks the table up in sqlite_master, and any returned row means it exists. The two
     * full-record lookups call this first and return null when it is false, while the list methods
     * assume the table is there.
     */
    public boolean HarvestStandTableExists(){

        String queryTableName = "SELECT name FROM sqlite_master " +
                "WHERE type = 'table' " +
                "AND name = '" + TABLE_HARVESTSTAND + "'";
        Cursor cursor = getReadableDatabase().rawQuery(queryTableName, null);

        if(cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Returns every distinct forest, sorted, for the top level of the drill-down; the list is
     * empty when the table has no rows.
     */
    public List<String> getForests(){
        List<String> forests = new ArrayList<String>();

        String queryForests = "SELECT DISTINCT " + FOREST + " FROM " + TABLE_HARVESTSTAND + " ORDER BY " + FOREST;
        Cursor cursor = getReadableDatabase().rawQuery(queryForests, null);

        if (cursor != null ) {
            try {
                if(cursor.moveToFirst()) {
                    do {
                        // Reads column 0, the only column selected.
                        forests.add(cursor.getString(0));
                    } while (cursor.moveToNext()); //while moved forward
                }
            }
            finally {
                cursor.close();
            }
        }
        return forests;
    }
    /**
     * Blocks within one forest. The forest is bound as a parameter, and String.valueOf turns a
     * null forest into the text "null", so a null argument matches only rows holding that text.
     */
    public List<String> getBlocks(String forest){
        List<String> blocks = new ArrayList<String>();

        String queryBlocks = "SELECT DISTINCT " + BLOCK + " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST + " = ? ORDER BY " + BLOCK;
        Cursor cursor = getReadableDatabase().rawQuery(queryBlocks, new String[]{String.valueOf(forest)});

        if (cursor != null ) {
            try {
                if(cursor.moveToFirst()) {
                    do {
                        blocks.add(cursor.getString(0));
                    } while (cursor.moveToNext()); //while moved forward
                }
            }
            finally {
                cursor.close();
            }
        }
        return blocks;
    }
    /**
     * Harvest areas under a forest and block, bound in that order to the two placeholders.
     */
    public List<String> getHarvestAreas(String forest, String block){
        List<String> harvestAreas = new ArrayList<String>();

        String queryHarvestAreas = "SELECT DISTINCT " + HARVESTAREA + " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST + " = ? AND " + BLOCK + " = ? ORDER BY " + HARVESTAREA;
        Cursor cursor = getReadableDatabase().rawQuery(queryHarvestAreas,
                new String[]{String.valueOf(forest), String.valueOf(block)});

        if (cursor != null ) {
            try {
                if(cursor.moveToFirst()) {
                    do {
                        harvestAreas.add(cursor.getString(0));
                    } while (cursor.moveToNext()); //while moved forward
                }
            }
            finally {
                cursor.close();
            }
        }
        return harvestAreas;
    }
    /**
     * Setting names under a forest, block and harvest area. The arguments fill the placeholders
     * left to right, so their order must match the WHERE clause.
     */
    public List<String> getSettings(String forest, String block, String harvestArea){
        List<String> settings = new ArrayList<String>();

        String querySettings = "SELECT DISTINCT " + SETTING + " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST +
                " = ? AND " + BLOCK + " = ? AND " + HARVESTAREA + " = ? ORDER BY " + SETTING;
        Cursor cursor = getReadableDatabase().rawQuery(querySettings,
                new String[]{String.valueOf(forest), String.valueOf(block), String.valueOf(harvestArea)});

        if (cursor != null ) {
            try {
                if(cursor.moveToFirst()) {
                    do {
                        settings.add(cursor.getString(0));
                    } while (cursor.moveToNext()); //while moved forward
                }
            }
            finally {
                cursor.close();
            }
        }
        return settings;
    }
    /**
     * Probes for the EL_ID column by selecting it. SQLite rejects an unknown column when it
     * prepares the statement, which surfaces here as an exception and gives false. Any other
     * failure, such as a missing table, also gives false.
     */
    private Boolean el_IDColumnExistsInHarvestStandTable(){
        Boolean columnExists = false;
        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor mCursor = db.rawQuery("SELECT " + EL_ID + " FROM " + TABLE_HARVESTSTAND, null);
            mCursor.close();
            columnExists = true;
        } catch (Exception e) {
            columnExists = false;
        }

        return columnExists;
    }

    /**
     * Same probe for the ELSource column, which getHarvestSetting checks first because its fullest
     * column list needs it.
     */
    private Boolean el_SourceColumnExistsInHarvestStandTable() {
        Boolean columnExists = false;
        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor mCursor = db.rawQuery("SELECT " + EL_SOURCE + " FROM " + TABLE_HARVESTSTAND, null);
            mCursor.close();
            columnExists = true;
        } catch (Exception e) {
            columnExists = false;
        }

        return columnExists;
    }
    /**
     * Loads one setting with all its stands, or null when the table or a matching row is absent.
     * The column list depends on which optional columns exist: with ELSource every EL column is
     * selected; without it but with EL_ID, all EL columns except ELSource; otherwise none.
     * Selecting a missing column would make the query fail, and the mapper later detects the same
     * choice through getColumnIndex.
     */
    public HarvestSetting getHarvestSetting(String forest, String block, String harvestArea, String setting){
        if(HarvestStandTableExists()) {
            String queryHarvestSetting;
            if(el_SourceColumnExistsInHarvestStandTable()) {
                queryHarvestSetting = "SELECT " + ID + ", " + "SnapshotDate" + ", " + SETTINGKEY + ", " + FOREST + ", " + BLOCK + ", " + HARVESTAREA + ", " + SETTING + ", " +
                        PLANNED_START + ", " + PLANNED_FINISH + ", " + STATUS + ", " + SKID + ", " + SKIDSTATUS + ", " + ASSIGNEDCREW + ", " + SETTINGTYPE + ", " + OPERATION + ", " + METHOD + ", " +
                        STANDKEY + ", " + COMPARTMENT + ", " + STAND + ", " + CROP + ", " + SPH + ", " + AREA + ", " + YIELD + ", " + AREAINSETTING + ", " + AREA_CUT + ", " + CUT_DATE + ", " + CREW + ", " + AREASTANDING + ", " +
                        YIELDDATE + ", " + YIELDAGE + ", " + YIELDSPH + ", " + YIELDPIECESIZE + ", " + YIELDMTH + ", " + YIELDTRV + ", " + YIELDPRODUCTS + ", " +
                        EL_ID + ", " + EL_NORTHING + ", " + EL_EASTING + ", " + EL_LATITUDE + ", " + EL_LONGITUDE + ", " + EL_SOURCE +
                        " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST + " = ? AND " + BLOCK + " = ? AND " + HARVESTAREA + " = ? AND " +
                        SETTING + " = ?";
            }
            else {

                if (el_IDColumnExistsInHarvestStandTable()) {
                    queryHarvestSetting = "SELECT " + ID + ", " + "SnapshotDate" + ", " + SETTINGKEY + ", " + FOREST + ", " + BLOCK + ", " + HARVESTAREA + ", " + SETTING + ", " +
                            PLANNED_START + ", " + PLANNED_FINISH + ", " + STATUS + ", " + SKID + ", " + SKIDSTATUS + ", " + ASSIGNEDCREW + ", " + SETTINGTYPE + ", " + OPERATION + ", " + METHOD + ", " +
                            STANDKEY + ", " + COMPARTMENT + ", " + STAND + ", " + CROP + ", " + SPH + ", " + AREA + ", " + YIELD + ", " + AREAINSETTING + ", " + AREA_CUT + ", " + CUT_DATE + ", " + CREW + ", " + AREASTANDING + ", " +
                            YIELDDATE + ", " + YIELDAGE + ", " + YIELDSPH + ", " + YIELDPIECESIZE + ", " + YIELDMTH + ", " + YIELDTRV + ", " + YIELDPRODUCTS + ", " +
                            EL_ID + ", " + EL_NORTHING + ", " + EL_EASTING + ", " + EL_LATITUDE + ", " + EL_LONGITUDE +
                            " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST + " = ? AND " + BLOCK + " = ? AND " + HARVESTAREA + " = ? AND " +
                            SETTING + " = ?";
                } else {
                    queryHarvestSetting = "SELECT " + ID + ", " + "SnapshotDate" + ", " + SETTINGKEY + ", " + FOREST + ", " + BLOCK + ", " + HARVESTAREA + ", " + SETTING + ", " +
                            PLANNED_START + ", " + PLANNED_FINISH + ", " + STATUS + ", " + SKID + ", " + SKIDSTATUS + ", " + ASSIGNEDCREW + ", " + SETTINGTYPE + ", " + OPERATION + ", " + METHOD + ", " +
                            STANDKEY + ", " + COMPARTMENT + ", " + STAND + ", " + CROP + ", " + SPH + ", " + AREA + ", " + YIELD + ", " + AREAINSETTING + ", " + AREA_CUT + ", " + CUT_DATE + ", " + CREW + ", " + AREASTANDING + ", " +
                            YIELDDATE + ", " + YIELDAGE + ", " + YIELDSPH + ", " + YIELDPIECESIZE + ", " + YIELDMTH + ", " + YIELDTRV + ", " + YIELDPRODUCTS +
                            " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST + " = ? AND " + BLOCK + " = ? AND " + HARVESTAREA + " = ? AND " +
                            SETTING + " = ?";
                }
            }

            // Bound to the four placeholders in WHERE order: forest, block, harvest area, setting.
            String[] queryArgs = new String[]{String.valueOf(forest), String.valueOf(block),
                    String.valueOf(harvestArea), String.valueOf(setting)};
            return getHarvestSettingFromQuery(queryHarvestSetting, queryArgs);
        }
        else
            return null;
    }
    /**
     * Loads a single stand by its key within a setting, or null. Only stand columns are selected,
     * which is all getHarvestStandFromCursor reads. The key is an int formatted into the SQL, so
     * it contributes only digits and an optional minus sign.
     */
    public HarvestStand getHarvestStand(String forest, String block, String harvestArea, String setting, int standKey){
        if(HarvestStandTableExists()) {
            String queryHarvestStand = "SELECT " + ID + ", " + FOREST + ", " + BLOCK + ", " + HARVESTAREA + ", " + SETTING + ", " + STANDKEY + ", "+
                    COMPARTMENT + ", " + STAND + ", " + CROP + ", " + SPH + ", " + AREA + ", " + AREAINSETTING + ", " + AREA_CUT + ", " + CREW + ", " + AREASTANDING +
                    " FROM " + TABLE_HARVESTSTAND + " WHERE " + FOREST + " = ? AND " + BLOCK + " = ? AND " + HARVESTAREA + " = ? AND " +
                    SETTING + " = ?" + " AND " + STANDKEY + " = " + Integer.toString(standKey);

            String[] queryArgs = new String[]{String.valueOf(forest), String.valueOf(block),
                    String.valueOf(harvestArea), String.valueOf(setting)};
            return getHarvestStandFromQuery(queryHarvestStand, queryArgs);
        }
        else
            return null;
    }

    /**
     * Builds a setting from a result holding one row per stand. Setting-level fields come from the
     * first row only, and then every row, including that first one, is mapped into a stand and
     * appended. For example, three matching rows give one setting with three stands. Returns null
     * when nothing matches, and the finally block closes the cursor on every path.
     */
    private HarvestSetting getHarvestSettingFromQuery(String query, String[] queryArgs){

        Cursor cursor = getReadableDatabase().rawQuery(query, queryArgs);

        // Did we get a cursor?
        if (cursor != null ) {
            try {
                // Go to the row.
                cursor.moveToFirst();

                // Did we get a valid row
                if (cursor.isAfterLast()) {
                    return null;
                }


                HarvestSetting harvestSetting = new HarvestSetting();
                harvestSetting.id = cursor.getInt(cursor.getColumnIndex(ID));
                harvestSetting.settingKey = cursor.getInt(cursor.getColumnIndex(SETTINGKEY));
                harvestSetting.forest = cursor.getString(cursor.getColumnIndex(FOREST));
                harvestSetting.block = cursor.getString(cursor.getColumnIndex(BLOCK));
                harvestSetting.harvestArea = cursor.getString(cursor.getColumnIndex(HARVESTAREA));
                harvestSetting.setting = cursor.getString(cursor.getColumnIndex(SETTING));
                harvestSetting.planned_Start = cursor.getString(cursor.getColumnIndex(PLANNED_START));
                harvestSetting.planned_Finish = cursor.getString(cursor.getColumnIndex(PLANNED_FINISH));
                harvestSetting.status = cursor.getString(cursor.getColumnIndex(STATUS));
                harvestSetting.skid = cursor.getString(cursor.getColumnIndex(SKID));
                harvestSetting.skidStatus = cursor.getString(cursor.getColumnIndex(SKIDSTATUS));
                harvestSetting.assignedCrew = cursor.getString(cursor.getColumnIndex(ASSIGNEDCREW));
                harvestSetting.cut_Date = cursor.getString(cursor.getColumnIndex(CUT_DATE));
                harvestSetting.SettingType = cursor.getString(cursor.getColumnIndex(SETTINGTYPE));
                harvestSetting.Operation = cursor.getString(cursor.getColumnIndex(OPERATION));
                harvestSetting.Method = cursor.getString(cursor.getColumnIndex(METHOD));

                harvestSetting.YieldDate = cursor.getString(cursor.getColumnIndex(YIELDDATE));
                harvestSetting.YieldAge = cursor.getDouble(cursor.getColumnIndex(YIELDAGE));
                harvestSetting.YieldSPH = cursor.getDouble(cursor.getColumnIndex(YIELDSPH));
                harvestSetting.YieldPieceSize = cursor.getDouble(cursor.getColumnIndex(YIELDPIECESIZE));
                harvestSetting.YieldMTH = cursor.getDouble(cursor.getColumnIndex(YIELDMTH));
                harvestSetting.YieldTRV = cursor.getDouble(cursor.getColumnIndex(YIELDTRV));
                harvestSetting.YieldProducts = cursor.getString(cursor.getColumnIndex(YIELDPRODUCTS));

                // getColumnIndex gives -1 for a column absent from the result, which reveals which
                // of the three column lists the query used. ELSource is checked separately because
                // the middle list includes the other EL columns but not that one.
                if (cursor.getColumnIndex(EL_ID) != -1) {
                    harvestSetting.emergencyLocationID = cursor.getString(cursor.getColumnIndex(EL_ID));
                    harvestSetting.latitude = cursor.getString(cursor.getColumnIndex(EL_LATITUDE));
                    harvestSetting.longitude = cursor.getString(cursor.getColumnIndex(EL_LONGITUDE));
                    harvestSetting.easting = cursor.getDouble(cursor.getColumnIndex(EL_EASTING));
                    harvestSetting.northing = cursor.getDouble(cursor.getColumnIndex(EL_NORTHING));
                    if(cursor.getColumnIndex(EL_SOURCE) != -1)
                        harvestSetting.elSource = cursor.getString(cursor.getColumnIndex(EL_SOURCE));
                    else
                        harvestSetting.elSource = "";
                }
                else{
                    // Without EL columns the fields get empty text and zero coordinates rather
                    // than null, so hasLocation and hasEmergencyLocationID both report false.
                    harvestSetting.emergencyLocationID = "";
                    harvestSetting.latitude = "";
                    harvestSetting.longitude = "";
                    harvestSetting.easting = 0.0;
                    harvestSetting.northing = 0.0;
                    harvestSetting.elSource = "";
                }

                // The cursor still sits on the first row here, so that row becomes the first stand
                // as well.
                while (cursor.isAfterLast() == false) {
                    HarvestStand harvestStand = getHarvestStandFromCursor(cursor);
                    harvestSetting.stands.add(harvestStand);
                    cursor.moveToNext();
                }
                return harvestSetting;
            } finally {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Maps the first row of the result to a stand, or returns null when there is none; any further
     * rows are ignored. The finally block closes the cursor even though the return happens inside
     * try.
     */
    private HarvestStand getHarvestStandFromQuery(String query, String[] queryArgs) {
        Cursor cursor = getReadableDatabase().rawQuery(query, queryArgs);

        // Did we get a cursor?
        if (cursor != null ) {
            try {
                // Go to the row.
                cursor.moveToFirst();

                // Did we get a valid row
                if (cursor.isAfterLast()) {
                    return null;
                }
                return getHarvestStandFromCursor(cursor);

            } finally {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Reads the stand columns from the cursor's current row without moving it, so the caller must
     * position the cursor. Every column looked up here must be in the query's column list, and
     * both the stand query and the setting queries include them all.
     */
    private HarvestStand getHarvestStandFromCursor(Cursor cursor){
        HarvestStand harvestStand = new HarvestStand();
        harvestStand.id = cursor.getInt(cursor.getColumnIndex(ID));
        harvestStand.standKey = cursor.getInt(cursor.getColumnIndex(STANDKEY));
        harvestStand.forest = cursor.getString(cursor.getColumnIndex(FOREST));
        harvestStand.block = cursor.getString(cursor.getColumnIndex(BLOCK));
        harvestStand.harvestArea = cursor.getString(cursor.getColumnIndex(HARVESTAREA));
        harvestStand.setting = cursor.getString(cursor.getColumnIndex(SETTING));
        harvestStand.compartment = cursor.getInt(cursor.getColumnIndex(COMPARTMENT));
        harvestStand.stand = cursor.getString(cursor.getColumnIndex(STAND));
        harvestStand.crop = cursor.getString(cursor.getColumnIndex(CROP));
        harvestStand.sph = cursor.getInt(cursor.getColumnIndex(SPH));
        harvestStand.area = cursor.getDouble(cursor.getColumnIndex(AREA));
        harvestStand.areaInSetting = cursor.getDouble(cursor.getColumnIndex(AREAINSETTING));
        harvestStand.areaStanding = cursor.getDouble(cursor.getColumnIndex(AREASTANDING));
        harvestStand.area_Cut = cursor.getDouble(cursor.getColumnIndex(AREA_CUT));
        harvestStand.crew = cursor.getString(cursor.getColumnIndex(CREW));
        return harvestStand;
    }

    /**
     * Opens the database with the stored key on the first call and returns the same handle on
     * every later call.
     */
    public SQLiteDatabase getReadableDatabase(){
        if(readableDatabase == null){
            readableDatabase = this.databaseHelper.getReadableDatabase(encryptionKey);
        }
        return readableDatabase;
    }

}
