/*
 * Builds a new SpatiaLite database file on a background thread. onHandleIntent reads the file path
 * and SRID from the intent extras and hands them to CreateDatabase. CreateDatabase opens or
 * creates the file, initialises the spatial metadata, adds three geometry tables and a plain
 * StandNotes table, then closes the file and asks the media scanner to index it. A local
 * DATABASE_CREATED broadcast goes out only when creation raised no jsqlite exception. The shared
 * writableDb field ties CreateDatabase to AddStandNotesTable, so that method must run while the
 * database is open.
 */
package nz.co.oblatec.geomastermobile.SpatialDataAccess;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import jsqlite.Database;

public class CreateSpatialDatabaseService extends IntentService {
    public static final String PARAM_DB_FILE = "DB_FILE";
    public static final String PARAM_DB_SRID = "DB_SRID";
    public static final String DATABASE_CREATED = "nz.co.oblatec.geomastermobile.SpatialDataAccess_DATABASE_CREATED";

    private Database writableDb;

    public CreateSpatialDatabaseService()
    {
        super("CreateSpatialDatabaseService");
    }

    protected void onHandleIntent(Intent intent)
    {
        String path = intent.getStringExtra(PARAM_DB_FILE);
        // A missing SRID extra yields -1, which is passed unchanged to every AddGeometryColumn
        // call.
        int srid = intent.getIntExtra(PARAM_DB_SRID, -1);
        CreateDatabase(new File(path), srid);
    }


    private void CreateDatabase(File DbFile, int srid)
    {
        //Create the database
        boolean success = true;

        try
        {
            writableDb = new Database();
            // Combining READWRITE with CREATE makes open create the file when it does not exist
            // yet.
            writableDb.open(DbFile.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READWRITE | jsqlite.Constants.SQLITE_OPEN_CREATE);
            createSpatialiteDb(writableDb);

            AddTable( writableDb, "Points", srid );
            AddTable( writableDb, "Tracks", srid );
            AddTable( writableDb, "Polygons", srid );
            // This call reads the writableDb field, so it has to run here, before the finally
            // block closes the database.
            AddStandNotesTable();

        } catch(jsqlite.Exception e)
        {
            e.printStackTrace();
            success = false;
        } finally
        {
            try {
                writableDb.close();
                // The scan sits after close in the same try, so it is skipped if closing throws;
                // otherwise it runs whether or not creation succeeded.
                MediaScannerConnection.scanFile(getApplicationContext(),  new String[]{ DbFile.getPath() }, null, null);
            } catch(jsqlite.Exception e) {
                e.printStackTrace();
            }

        }
        // success is cleared only when the main try body threw, and a failure while closing does
        // not clear it.
        if(success)
        {
            Intent broadcastIntent = new Intent(DATABASE_CREATED);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }
    }


    public static void createSpatialiteDb(Database db) throws jsqlite.Exception{
        try {
            // Any error from InitSpatialMetadata is swallowed here, so callers never see it
            // despite the throws clause.
            db.exec("SELECT InitSpatialMetadata();", null);
        } catch (jsqlite.Exception ex) {
            // failures are ignored
        }
    }



    public static void AddTable( Database db, String TableName, int srid ) throws jsqlite.Exception
    {
        db.spatialite_create();

        db.exec( "CREATE TABLE " + TableName + " ("
                + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "NoteKey VARCHAR(32) NOT NULL, "
                + "NoteDate TEXT NOT NULL, "
                + "NoteType TEXT NOT NULL, "
                + "NoteClass TEXT NOT NULL, "
                + "Location TEXT NOT NULL, "
                + "User TEXT NOT NULL, "
                + "NoteText TEXT NOT NULL, "
                + "Photo0 TEXT NOT NULL, "
                + "Photo1 TEXT NOT NULL, "
                + "Photo2 TEXT NOT NULL, "
                + "Photo3 TEXT NOT NULL, "
                + "Photo4 TEXT NOT NULL, "
                + "Audio TEXT NOT NULL, "
                + "ShapeType INTEGER NOT NULL, "
                + "ShapeSource INTEGER NOT NULL)", null);

        String geomType;
        // The name is checked after CREATE TABLE has run, so an unknown name leaves the plain
        // table in place without a Shape column before the exception is thrown.
        if(TableName.equals("Points"))  geomType = "POINT";
        else if(TableName.equals("Tracks"))  geomType = "LINESTRING";
        else if(TableName.equals("Polygons"))  geomType = "POLYGON";
        else throw new jsqlite.Exception("Undefined table name");

        // With TableName "Points" and srid 4326 this runs SELECT AddGeometryColumn('Points',
        // 'Shape', 4326, 'POINT', 'XY'); which adds a two-dimensional Shape column.
        db.exec("SELECT AddGeometryColumn('" + TableName + "', 'Shape', " + Integer.toString(srid) + ", '" + geomType + "', 'XY');", null);
        // The index is built on the Shape column, so this call must follow AddGeometryColumn.
        db.exec("SELECT CreateSpatialIndex('" + TableName + "', 'Shape');", null);

    }

    private void AddStandNotesTable() throws jsqlite.Exception
    {
        writableDb.spatialite_create();
        // StandNotes has no geometry column; each row pairs a StandKey with a NoteKey.
        writableDb.exec( "CREATE TABLE StandNotes ("
                + "StandKey INTEGER NOT NULL, "
                + "NoteKey VARCHAR(32) NOT NULL )", null);
    }

}
