/*
 * Stores field notes as spatial rows in a SpatiaLite file, with one table per geometry kind
 * (Points, Tracks, Polygons) and a StandNotes table linking note keys to stand keys. The
 * constructor either starts CreateSpatialDatabaseService to build a missing file or opens the
 * existing one. connectToDatabase keeps two handles on the same file: writes go through writableDb
 * and queries through readonlyDb. On open, SQLite's user_version is read, an unversioned file is
 * migrated by adding columns and then rebuilding each table, and the version is set to 2. Queries
 * build SQL text, map result rows to Note objects through getStandNote, and catch and log jsqlite
 * errors instead of passing them to callers.
 */
package nz.co.oblatec.geomastermobile.SpatialDataAccess;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jsqlite.Database;
import jsqlite.Stmt;

import nz.co.oblatec.geomastermobile.ApplicationState;
import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.utilities.Logger;
import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;

/**
 * Class to access the Notes Spatial database.
 */
public class NotesSpatialDatabase {
	/**
	 * Joined to the directory passed to the constructor; the full path is kept in databaseFile.
	 */
	private static final String DATABASE_NAME = "NoteShapes.sqlite";
	static final String TABLE_POINTS = "Points";
	static final String TABLE_TRACKS = "Tracks";
	static final String TABLE_POLYGONS = "Polygons";
	static final String TABLE_STANDNOTES = "StandNotes";
	/**
	 * These column names are spliced into the SQL text below, so renaming one changes the schema
	 * this class expects from files already on disk.
	 */
	static final String ID = "id";
	static final String NOTE_KEY = "NoteKey";
	static final String STAND_KEY = "StandKey";
	static final String NOTE_DATE = "NoteDate";
	static final String NOTE_TYPE = "NoteType";
	/**
	 * An unversioned file whose Polygons table already has this column is taken to have the
	 * version 2 layout.
	 */
	static final String NOTE_CLASS = "NoteClass";
	/**
	 * An unversioned file whose Polygons table already has this column is taken to have the
	 * version 1 columns.
	 */
	static final String NOTE_LOCATION = "Location"; 
	static final String NOTE_USER = "User"; 
	static final String NOTE_TEXT = "NoteText";
	/**
	 * Single photo column of the version 1 layout; the version 2 migration copies it into Photo0.
	 */
	static final String NOTE_PHOTO = "Photo";
	/**
	 * Photo0 to Photo4 replace Photo in the version 2 layout; getNotePhotos reads them in this
	 * order.
	 */
	static final String NOTE_PHOTO_0 = "Photo0";
	static final String NOTE_PHOTO_1 = "Photo1";
	static final String NOTE_PHOTO_2 = "Photo2";
	static final String NOTE_PHOTO_3 = "Photo3";
	static final String NOTE_PHOTO_4 = "Photo4";
	static final String NOTE_AUDIO = "Audio";
	static final String SHAPE = "Shape";
	static final String SHAPE_TYPE = "ShapeType";
	static final String SHAPE_SOURCE = "ShapeSource";

	/**
	 * Both handles stay null until connectToDatabase runs, which happens only once the file
	 * exists; query methods check readonlyDb for null, while write methods call writableDb
	 * directly.
	 */
	private Database writableDb;
	private Database readonlyDb;
	/**
	 * Absolute path set by the constructor; databaseExists reuses it to open the file once it has
	 * been created.
	 */
	private String databaseFile;
	/**
	 * Fetched on first use in getAllNotes and then used by getStandNoteStandName to look up stand
	 * names.
	 */
	private DatabaseHelper standRecordsDb;
	/**
	 * Zero means unset; getSrid then takes the value from ApplicationState.
	 */
	private int srid;
	/**
	 * Application context, cast to ApplicationState in getSrid.
	 */
	private Context context;

	/**
	 * Picks the table a note lives in via getTableName; NONE maps to no table.
	 */
	public enum ShapeType {
		POINT, LINE, POLYGON, NONE
	}
	
	/**
	 * When directory is null nothing is assigned, so context, srid and databaseFile stay null or
	 * zero.
	 */
	NotesSpatialDatabase(Context context, String directory, int srid) {
		if (directory != null) {
			this.context = context.getApplicationContext();

			// A non-positive srid leaves the field at zero, so getSrid falls back to the
			// application's current SRID.
			if (srid > 0)
				this.srid = srid;
			
			// Tests the argument rather than the stored field, so any SRID other than 2193,
			// including zero, is logged.
			if (srid != 2193) {
				Log.i("NotesSpatialDatabase", "SRID " + Integer.toString(srid));
			}
			
			File dbFile = new File(directory, DATABASE_NAME);
			databaseFile = dbFile.getAbsolutePath();
			// A missing file is built asynchronously by the service and the handles are left null;
			// databaseExists opens the file later once it appears.
			if (!dbFile.exists()) {
				Intent intent = new Intent(this.context, CreateSpatialDatabaseService.class);
				intent.putExtra(CreateSpatialDatabaseService.PARAM_DB_FILE, databaseFile);
				// getSrid is called so that a zero argument is replaced before the service
				// receives it.
				intent.putExtra(CreateSpatialDatabaseService.PARAM_DB_SRID, getSrid());
				this.context.startService(intent);
			} else {
				connectToDatabase();
			}
		}
	}
	
	/**
	 * Opens a writable and a read-only handle on the same file, then brings the schema up to
	 * version 2. The read-only handle must be open before the version check, because
	 * databaseVersion and both migration checks read through it.
	 */
	private void connectToDatabase() {
		try {
			// Open modes: 2 = read/write, 1 = read only
			writableDb = new Database();
			writableDb.open(databaseFile, jsqlite.Constants.SQLITE_OPEN_READWRITE);
			
			readonlyDb = new Database();
			readonlyDb.open(databaseFile, jsqlite.Constants.SQLITE_OPEN_READONLY);

			int currentVersion = databaseVersion();
			updateDatabase(currentVersion, 2);
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills srid from ApplicationState while it is zero; for example, constructing with srid 0
	 * leaves the field 0, and the first call here stores and returns the application's current
	 * SRID.
	 */
	public int getSrid () {
		if (srid == 0) {
			Log.i("getSrid", "SRID is zero");
			srid = ((ApplicationState)context).getCurrentSRID();
		}
		
		return srid;
	}

	/**
	 * Reads the SRID registered in geometry_columns and returns 0 if the read handle is not open,
	 * the query fails or there are no rows. Only the first distinct value is read.
	 */
	public int getDatabaseSrid() {
		int SRID = 0;
		
		try {
			String sql = "SELECT Distinct(srid) FROM geometry_columns;";
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				if (stmt.step()) {
					SRID = stmt.column_int(0);
				}
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		
		return SRID;
	}

	/**
	 * Opens the connection if the file has appeared since construction, for example after the
	 * creation service finished, and then reports whether the file exists. A file that exists but
	 * fails to open still returns true.
	 */
	boolean databaseExists() {
		File dbFile = new File(databaseFile);
		if (writableDb == null && dbFile.exists()) {
			connectToDatabase();
		}
		
		return dbFile.exists();
	}

	/**
	 * Collects keys of notes near a tap. Points and tracks are tested against the rectangle with
	 * corners (x1,y1) and (x2,y2), while polygons are tested against the point (x,y) itself. Each
	 * coordinate is truncated to a whole number before going into WKT, so 1745123.9 becomes
	 * 1745123.
	 */
	ArrayList<UUID> getNoteKeyfromPoint(double x, double y, double x1, double y1, double x2, double y2) {
		ArrayList<UUID> noteKeys = new ArrayList<UUID>();
		String stringX = String.valueOf((long)x);
		String stringY = String.valueOf((long)y);
		String x1String = String.valueOf((long)x1);
		String y1String = String.valueOf((long)y1);
		String x2String = String.valueOf((long)x2);
		String y2String = String.valueOf((long)y2);
		
        getNoteKeyFromPolygonFromLayer(x1String, y1String, x2String, y2String, TABLE_POINTS, noteKeys);
        getNoteKeyFromPolygonFromLayer(x1String, y1String, x2String, y2String, TABLE_TRACKS, noteKeys);
        getNoteKeyFromPointFromLayer(stringX, stringY, TABLE_POLYGONS, noteKeys);

		return noteKeys;
	}
	
    private int databaseVersion() {
        int version = 0;
        try {
            String sql = "PRAGMA user_version";
            Stmt stmt = readonlyDb.prepare(sql);
            while (stmt.step()) {
                version = stmt.column_int(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    private void updateDatabase(int fromVersion, int toVersion) {
        try {
            if (fromVersion == 0) {
                if (unVersionedDatabaseNeedsUpdateToV1()) {
                    updateUnversionedDatabaseToV1();
                }

                if (unVersionedDatabaseNeedsUpdateToV2()) {
                    updateUnversionedDatabaseToV2();
                }
            }

            // Runs on every open, so a file already at version 2 is rewritten with the same value.
            String sql = "PRAGMA user_version = " + Integer.toString(toVersion);
            writableDb.exec(sql, null);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans table_info for Polygons, whose second field (index 1) is the column name. Only
     * Polygons is inspected, and the answer is applied to all three tables. The result starts as
     * true, so a failed query also triggers the update.
     */
    private boolean unVersionedDatabaseNeedsUpdateToV1() {
        boolean needsUpdate = true;
        try {
            String sql = "PRAGMA table_info(" + TABLE_POLYGONS + ")";
            Stmt stmt = readonlyDb.prepare(sql);
            while (stmt.step()) {
                if (stmt.column_string(1).equals(NOTE_LOCATION)) {
                    needsUpdate = false;
                    break;
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return needsUpdate;
    }

    /**
     * Same check as the version 1 test but for NoteClass, which is not among the columns the
     * version 1 step adds.
     */
    private boolean unVersionedDatabaseNeedsUpdateToV2() {
        boolean needsUpdate = true;
        try {
            String sql = "PRAGMA table_info(" + TABLE_POLYGONS + ")";
            Stmt stmt = readonlyDb.prepare(sql);
            while (stmt.step()) {
                if (stmt.column_string(1).equals(NOTE_CLASS)) {
                    needsUpdate = false;
                    break;
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return needsUpdate;
    }

    /**
     * Adds the version 1 columns to all three note tables.
     */
    private void updateUnversionedDatabaseToV1() throws jsqlite.Exception {
        updateTableToV1(TABLE_POINTS);
        updateTableToV1(TABLE_TRACKS);
        updateTableToV1(TABLE_POLYGONS);
    }

    /**
     * Rebuilds each table with the version 2 layout and stamps every copied row with the
     * JSONShapeType ordinal for that table; for example, rows from Tracks get LINE's ordinal.
     */
    private void updateUnversionedDatabaseToV2() throws jsqlite.Exception {
        updateTableToV2(TABLE_POINTS, Note.JSONShapeType.POINT.ordinal());
        updateTableToV2(TABLE_TRACKS, Note.JSONShapeType.LINE.ordinal());
        updateTableToV2(TABLE_POLYGONS, Note.JSONShapeType.POLYGON.ordinal());
    }

    /**
     * Adds Location, User, Photo and Audio as NOT NULL text columns in one exec call. The empty
     * default is required because SQLite will not add a NOT NULL column without a default to a
     * table that may hold rows.
     */
    private void updateTableToV1(String tableName) throws jsqlite.Exception {
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + NOTE_LOCATION + " TEXT NOT NULL DEFAULT '';" +
                    " ALTER TABLE " + tableName + " ADD COLUMN " + NOTE_USER + " TEXT NOT NULL DEFAULT '';" +
                    " ALTER TABLE " + tableName + " ADD COLUMN " + NOTE_PHOTO + " TEXT NOT NULL DEFAULT '';" +
                    " ALTER TABLE " + tableName + " ADD COLUMN " + NOTE_AUDIO + " TEXT NOT NULL DEFAULT ''";
        writableDb.exec(sql, null);

    }

    /**
     * Replaces a version 1 table: its spatial index is disabled and dropped, the table is renamed
     * with an _old suffix, CreateSpatialDatabaseService.AddTable creates a fresh table with the
     * current SRID, and the rows are copied across. Errors are caught here, so a failure stops the
     * remaining steps for this table but not the migration of the other tables.
     */
    private void updateTableToV2(String tableName, int shapeType) throws jsqlite.Exception {
        try {
            // Disable index & rename table
            String sql = "SELECT DisableSpatialIndex('" + tableName + "', '" + SHAPE + "');";
            writableDb.exec(sql, null);
            // The index table name follows SpatiaLite's idx_<table>_<column> pattern, for example
            // idx_Points_Shape.
            sql = "DROP TABLE idx_" + tableName + "_" + SHAPE;
            writableDb.exec(sql, null);
            sql = "ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;";
            writableDb.exec(sql, null);

            // Add the new table
            CreateSpatialDatabaseService.AddTable(writableDb, tableName, getSrid());

            // Copy old table to new
            sql = "INSERT INTO " + tableName + "(" + NOTE_KEY + ", " + NOTE_DATE + ", " + NOTE_TYPE + ", " + NOTE_CLASS +
                    ", " + NOTE_LOCATION + ", " + NOTE_USER + ", " + NOTE_TEXT + ", " + NOTE_PHOTO_0 + ", " + NOTE_PHOTO_1 +
                    ", " + NOTE_PHOTO_2 + ", " + NOTE_PHOTO_3 + ", " + NOTE_PHOTO_4 + ", " + NOTE_AUDIO + ", " +
                    SHAPE_TYPE + ", " + SHAPE_SOURCE + ", " + SHAPE + ") " +
                    "SELECT " + NOTE_KEY + ", " + NOTE_DATE + ", " + NOTE_TYPE + ", '', " + NOTE_LOCATION + ", " +
                    NOTE_USER + ", " + NOTE_TEXT + ", " + NOTE_PHOTO + ", '', '', '', '', " + NOTE_AUDIO + ", " +
                    String.format("%d, ", shapeType) + "0, " + SHAPE +
                    " FROM " + tableName + "_old";
            // The copy maps Photo to Photo0, fills NoteClass and Photo1 to Photo4 with empty
            // strings, sets ShapeType to the table's ordinal and ShapeSource to 0, and copies the
            // geometry unchanged.
            writableDb.exec(sql, null);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a closed WKT rectangle by repeating the first vertex at the end; corners (10,20) and
     * (30,40) give POLYGON((10 20,30 20,30 40,10 40,10 20)). The ROWID filter against SpatiaLite's
     * SpatialIndex table narrows candidates by bounding box before ST_Intersects does the exact
     * test. Matches are appended to the caller's list, and nothing is added if the read handle is
     * null.
     */
    private void getNoteKeyFromPolygonFromLayer(String x1String, String y1String, String x2String, String y2String, String tableName,
                                                ArrayList<UUID> noteKeys) {
        String shapeString = "POLYGON((" + x1String + " " + y1String + "," + x2String + " " + y1String + "," +
                x2String + " " + y2String + "," +
                x1String + " " + y2String + "," +
                x1String + " " + y1String + "))";
        String sql = "SELECT " + NOTE_KEY + " FROM " + tableName + " where ST_Intersects( ST_GeomFromText('" + shapeString + "') , " + SHAPE + " ) " +
                "AND ROWID IN (SELECT ROWID FROM SpatialIndex " +
                    "WHERE f_table_name='" + tableName + "' AND search_frame=" +
                    "ST_GeomFromText('" + shapeString + "'))";
        try {
            if (readonlyDb != null) {
                Stmt stmt = readonlyDb.prepare(sql);
                while (stmt.step()) {
                    noteKeys.add(UUIDUtils.uuidFromString(stmt.column_string(0)));
                }
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            logError(e, sql);
            e.printStackTrace();
        }
    }

    /**
     * Point form of the rectangle search, so a polygon note is found when the tapped point lies
     * inside or on its shape.
     */
    private void getNoteKeyFromPointFromLayer(String stringX, String stringY, String tableName, ArrayList<UUID> noteKeys) {
        String sql = "SELECT " + NOTE_KEY + " FROM " + tableName + " where ST_Intersects( ST_GeomFromText('POINT(" + stringX + " " + stringY + ")') , " + SHAPE + " ) " +
                "AND ROWID IN (SELECT ROWID FROM SpatialIndex " +
                    "WHERE f_table_name='" + tableName + "' AND search_frame=" +
                    "ST_GeomFromText('POINT(" + stringX + " " + stringY + ")'))";
        try {
            if (readonlyDb != null) {
                Stmt stmt = readonlyDb.prepare(sql);
                while (stmt.step()) {
                    noteKeys.add(UUIDUtils.uuidFromString(stmt.column_string(0)));
                }
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            logError(e, sql);
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns one note's geometry as WKT, or an empty string if no row matches or the handle is
	 * not open. shapeType must name the table the note was saved in.
	 */
	String getNoteShape(UUID noteKey, ShapeType shapeType) {
		String shape = "";
		String sql = "SELECT AsText(" + SHAPE + ") FROM " + getTableName(shapeType) + " WHERE " + NOTE_KEY + " = '" + noteKey.toString() + "'";
		try {
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				if (stmt.step()) {
					shape = stmt.column_string(0);
				}
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			e.printStackTrace();
		}
		
		return shape;
	}

	/**
	 * Each entry is the note key and the WKT joined by a comma and a space, for example key,
	 * POINT(1 2).
	 */
	ArrayList<String> getNotesShapes(ShapeType shapeType) {
		ArrayList<String> notesShapes = new ArrayList<String>();
		String sql = "SELECT " + NOTE_KEY + ", AsText(" + SHAPE + ") FROM " + getTableName(shapeType);
		try {
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				while (stmt.step()) {
					notesShapes.add(stmt.column_string(0) + ", " + stmt.column_string(1));
				}
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			e.printStackTrace();
		}
		
		return notesShapes;
	}
	
	/**
	 * Builds the insert from the note's fields, escaping the text values and storing the date
	 * through Stand.DateToString. The geometry is parsed with the application's SRID.
	 */
	void saveNote(String shape, ShapeType shapeType, Note note, String userName) {
		String sql = "INSERT INTO " + getTableName(shapeType) + 
				" (NoteKey, NoteDate, NoteType, NoteClass, Location, User, NoteText, Photo0, Photo1, Photo2, Photo3, Photo4, " +
                    "Audio, ShapeType, ShapeSource, Shape) VALUES ('" +
				note.NoteKey.toString() + "', '" + Stand.DateToString(new Date(note.NoteDate)) + "', '" + escapeSql(note.NoteType) + "', '" +
                escapeSql(note.NoteClass) + "', '" + escapeSql(note.Location) + "', '" + escapeSql(userName) + "', '" + escapeSql(note.Text) + "', '" +
				escapeSql(note.PhotoLocation0) + "', '" + escapeSql(note.PhotoLocation1) + "', '" + escapeSql(note.PhotoLocation2) + "', '" +
				escapeSql(note.PhotoLocation3) + "', '" + escapeSql(note.PhotoLocation4) + "', '" +
                escapeSql(note.AudioLocation) + "', " + Integer.valueOf(note.ShapeType).toString() + ", " + Integer.valueOf(note.ShapeSource).toString() + ", GeomFromText('" + shape + "', " +
                Integer.toString(getSrid()) + "));";
		try {
			// The insert is refused when the file's SRID differs from the application's; the
			// exception goes to the catch below, so the refusal is only logged. getDatabaseSrid
			// returns 0 when it cannot read a value, which also fails this check for any non-zero
			// application SRID.
			int dbSrid = getDatabaseSrid();
			int appSrid = getSrid();
			if (dbSrid != appSrid) {
				throw new jsqlite.Exception(String.format("Error saving note. Notes Database SRID (%d) does not match current SRID (%d).\n\nDelete the notes database to force it to be re-created with the current SRID.", 
						dbSrid, appSrid));
			}
			writableDb.exec(sql, null);
			
			// Add stand note if necessary
			if (note.StandKey != -1) {
				// The link row is written only after the note insert has succeeded, and only when
				// StandKey is not -1, the value used throughout for no stand.
				String standNoteSql = "INSERT INTO " + TABLE_STANDNOTES + " (" + STAND_KEY + ", " + NOTE_KEY + ") VALUES ('" +
						Integer.toString(note.StandKey)  + "', '" + note.NoteKey.toString() + "')";
				writableDb.exec(standNoteSql, null);
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			Log.i("Error inserting note", e.getMessage());
		}
	}

	/**
	 * Adds each photo column that is not SQL NULL, in order Photo0 to Photo4. Empty strings, such
	 * as those written by the version 2 migration, are still added.
	 */
	ArrayList<String> getNotePhotos(UUID noteKey, ShapeType shapeType) {
		ArrayList<String> photos = new ArrayList<String>();
		String sql = "SELECT Photo0, Photo1, Photo2, Photo3, Photo4 FROM " + getTableName(shapeType) + " WHERE " + NOTE_KEY + " = '" + noteKey.toString() + "'";
		try {
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				if (stmt.step()) {
					if (stmt.column(0) != null)
						photos.add(stmt.column_string(0));
					if (stmt.column(1) != null)
						photos.add(stmt.column_string(1));
					if (stmt.column(2) != null)
						photos.add(stmt.column_string(2));
					if (stmt.column(3) != null)
						photos.add(stmt.column_string(3));
					if (stmt.column(4) != null)
						photos.add(stmt.column_string(4));
				}
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			e.printStackTrace();
		}
		
		return photos;		
	}
	
	/**
	 * Replaces only the geometry, parsed with the current SRID; unlike saveNote, no SRID
	 * comparison is made here.
	 */
	void updateNoteShape(String shape, ShapeType shapeType, UUID noteKey) {
		String sql = "UPDATE " + getTableName(shapeType) + 
				" SET " + SHAPE + " = GeomFromText('" + shape + "', " +
                Integer.toString(getSrid()) + 
				") WHERE " + NOTE_KEY + " = '" + noteKey.toString() + "';";
		try {
			writableDb.exec(sql, null);
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			Log.i("Error updating shape", shape + "\n\n" + e.getMessage());
		}
	}
	
	/**
	 * Picks the table from the note's own shape type and skips the update when that is null.
	 * NoteDate, User, ShapeType, ShapeSource, the geometry and the stand link are left unchanged.
	 */
	void updateNoteDetails(Note note) {
		ShapeType shapeType = note.getShapeType();
		if (shapeType != null) {
			String sql = "UPDATE " + getTableName(shapeType) +
				" SET " + NOTE_TYPE + " = '" + escapeSql(note.NoteType) +
                "', " + NOTE_CLASS + " = '" + escapeSql(note.NoteClass) +
                "', " + NOTE_LOCATION + " = '" + escapeSql(note.Location) +
                "', " + NOTE_TEXT + " = '" + escapeSql(note.Text) +  
					"', " + NOTE_PHOTO_0 + " = '" + escapeSql(note.PhotoLocation0) +
					"', " + NOTE_PHOTO_1 + " = '" + escapeSql(note.PhotoLocation1) +
					"', " + NOTE_PHOTO_2 + " = '" + escapeSql(note.PhotoLocation2) +
					"', " + NOTE_PHOTO_3 + " = '" + escapeSql(note.PhotoLocation3) +
					"', " + NOTE_PHOTO_4 + " = '" + escapeSql(note.PhotoLocation4) +
					"', " + NOTE_AUDIO + " = '" + escapeSql(note.AudioLocation) +
				"' WHERE " + NOTE_KEY + " = '" + note.NoteKey.toString() + "';";
			try {
				writableDb.exec(sql, null);
			} catch (jsqlite.Exception e) {
				logError(e, sql);
				Log.i("Error updating detail", e.getMessage());
			}
		}
	}
	
	/**
	 * Deletes the note row and then its stand link. The second delete runs even if the first one
	 * failed, and a note with no link simply affects no link rows.
	 */
	void deleteNote(ShapeType shapeType, UUID noteKey) {
		// Delete note
		String sql = "DELETE FROM " + getTableName(shapeType) + " WHERE " + NOTE_KEY + " = '" + noteKey.toString() + "';";
		try {
			writableDb.exec(sql, null);
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			Log.i("Error deleting note.", e.getMessage());
		}
		
		// Delete stand note link
		sql = "DELETE FROM " + TABLE_STANDNOTES + " WHERE " + NOTE_KEY + " = '" + noteKey.toString() + "';";
		try {
			writableDb.exec(sql, null);
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			Log.i("Error deleting note.", e.getMessage());
		}
	}
	
	/**
	 * Concatenates notes from the three tables in the order points, tracks, polygons.
	 */
	List<Note> getAllNotes() {
		List<Note> allNotes = new ArrayList<Note>();

		getAllNotes(ShapeType.POINT, allNotes);
		getAllNotes(ShapeType.LINE, allNotes);
		getAllNotes(ShapeType.POLYGON, allNotes);

		return allNotes;
	}

	/**
	 * The LEFT JOIN keeps notes that have no StandNotes row; their StandKey comes back NULL and
	 * getStandNote turns it into -1. standRecordsDb is fetched before the loop because
	 * getStandNoteStandName uses it for every row.
	 */
	private void getAllNotes(ShapeType shapeType, List<Note> allNotes) {
		String sql = "SELECT n." + NOTE_KEY + ", n." + NOTE_DATE + ", n." + NOTE_TYPE + ", n." + NOTE_CLASS +
                    ", n." + NOTE_LOCATION + ", n." + NOTE_USER + ", n." + NOTE_TEXT + ", n." + NOTE_PHOTO_0 +
                    ", n." + NOTE_PHOTO_1 + ", n." + NOTE_PHOTO_2 + ", n." + NOTE_PHOTO_3 + ", n." + NOTE_PHOTO_4 +
                    ", n." + NOTE_AUDIO + ", n." + SHAPE_TYPE + ", n." + SHAPE_SOURCE + ", sn." + STAND_KEY +
				" FROM " + getTableName(shapeType) + " n LEFT JOIN " + TABLE_STANDNOTES + " sn "
				+ " ON n." + NOTE_KEY + " = sn." + NOTE_KEY;
		try {
				if (standRecordsDb == null) {	
					standRecordsDb = DatabaseHelper.getInstance(context);
				}

				if (readonlyDb != null) {
					Stmt stmt = readonlyDb.prepare(sql);
					while (stmt.step()) {
						Note note = getStandNote(stmt);
						getStandNoteStandName(note);

						allNotes.add(note);
					}
					stmt.close();
				}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			e.printStackTrace();
		}
	}

	/**
	 * Sets the Stand Name in the note (if it has a stand key)
	 * 
	 * @param note
	 */
	private void getStandNoteStandName(Note note) {
		// Builds the name as forest/compartment/stand, for example F1/12/3; a stand key with no
		// matching stand leaves StandName unchanged.
		int standKey = note.StandKey;
		if (standKey != -1) {
			Stand stand = standRecordsDb.getStand(standKey);
			if (stand != null) {
				note.StandName = stand.getForest() + "/" + stand.getCompartment() + "/" + stand.getStand();
			}
		}
	}

	/**
	 * Searches points, then tracks, then polygons, and returns the first match or null. Unlike
	 * getAllNotes, it does not fill in StandName.
	 */
	Note getNote(UUID noteKey) {
		Note note = getNote(ShapeType.POINT, noteKey);
		if (note == null)
			note = getNote(ShapeType.LINE, noteKey);
		if (note == null) 
			note = getNote(ShapeType.POLYGON, noteKey);
		
		return note;
	}
	
	/**
	 * Uses the same column order as getAllNotes, so getStandNote can map the row, restricted to a
	 * single key.
	 */
	private Note getNote(ShapeType shapeType, UUID noteKey) {
		Note note = null;
		
		String sql = "SELECT n." + NOTE_KEY + ", n." + NOTE_DATE + ", n." + NOTE_TYPE + ", n." + NOTE_CLASS +
                    ", n." + NOTE_LOCATION + ", n." + NOTE_USER + ", n." + NOTE_TEXT + ", n." + NOTE_PHOTO_0 +
                    ", n." + NOTE_PHOTO_1 + ", n." + NOTE_PHOTO_2 + ", n." + NOTE_PHOTO_3 + ", n." + NOTE_PHOTO_4 +
                    ", n." + NOTE_AUDIO + ", n." + SHAPE_TYPE + ", n." + SHAPE_SOURCE + ", sn." + STAND_KEY +
				" FROM " + getTableName(shapeType) + " n LEFT JOIN " + TABLE_STANDNOTES + " sn "
				+ " ON n." + NOTE_KEY + " = sn." + NOTE_KEY + " WHERE n." + NOTE_KEY + " = '" + noteKey.toString() + "'";
		try {
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				if (stmt.step()) {
					note = getStandNote(stmt);
				}
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			Log.i("Error loading note", e.getMessage());
		}
		
		return note;
	}
	
	/**
	 * Joins StandNotes to the Points table only, so the result holds point notes linked to
	 * standKey; the inner join leaves out notes without a link.
	 */
	List<Note> getStandNotes(int standKey) {
		List<Note> standNotes = new ArrayList<Note>();
		
		String sql = "SELECT n." + NOTE_KEY + ", n." + NOTE_DATE + ", n." + NOTE_TYPE + ", n." + NOTE_CLASS +
                    ", n." + NOTE_LOCATION + ", n." + NOTE_USER + ", n." + NOTE_TEXT + ", n." + NOTE_PHOTO_0 +
                    ", n." + NOTE_PHOTO_1 + ", n." + NOTE_PHOTO_2 + ", n." + NOTE_PHOTO_3 + ", n." + NOTE_PHOTO_4 +
                    ", n." + NOTE_AUDIO + ", n." + SHAPE_TYPE + ", n." + SHAPE_SOURCE + ", sn." + STAND_KEY +
				" FROM " + TABLE_POINTS + " n, " + TABLE_STANDNOTES + " sn "
				+ " WHERE sn." + STAND_KEY + " = " + Integer.toString(standKey)
				+ " AND sn." + NOTE_KEY + " = n." + NOTE_KEY;
		
		try {
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				while (stmt.step()) {
					standNotes.add(getStandNote(stmt));
				}
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			e.printStackTrace();
		}
		
		return standNotes;
	}
	
	/**
	 * Counts StandNotes rows for the stand, and those rows link notes of every shape type.
	 */
	Integer getStandNoteCount(int standKey) {
		Integer noteCount = 0;
		String sql = "SELECT Count(*) FROM " + TABLE_STANDNOTES + " WHERE " + STAND_KEY + " = " + Integer.toString(standKey);
		try {
			if (readonlyDb != null) {
				Stmt stmt = readonlyDb.prepare(sql);
				if (stmt.step()) {
					noteCount = stmt.column_int(0);
				}

				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			logError(e, sql);
			e.printStackTrace();
		}
		
		return noteCount;
	}

	/**
	 * Maps a row in the column order shared by the SELECTs above: 0 key, 1 date, 2 to 12 text
	 * fields, 13 and 14 shape codes, 15 stand key. A NULL stand key from the LEFT JOIN becomes -1,
	 * the value saveNote and getStandNoteStandName treat as no stand.
	 */
	private Note getStandNote(Stmt stmt) throws jsqlite.Exception {
		Note note = new Note();
		
		note.NoteKey = UUID.fromString(stmt.column_string(0));
		// Dates are stored as text by Stand.DateToString and parsed back to epoch milliseconds
		// here.
		note.NoteDate = Stand.getDateFromString(stmt.column_string(1)).getTime();
		note.NoteType = stmt.column_string(2);
        note.NoteClass = stmt.column_string(3);
        note.Location = stmt.column_string(4);
        note.User = stmt.column_string(5);
		note.Text = stmt.column_string(6);  
		note.PhotoLocation0 = stmt.column_string(7);
		note.PhotoLocation1 = stmt.column_string(8);
		note.PhotoLocation2 = stmt.column_string(9);
		note.PhotoLocation3 = stmt.column_string(10);
		note.PhotoLocation4 = stmt.column_string(11);
		note.AudioLocation = stmt.column_string(12);
        note.ShapeType = stmt.column_int(13);
        note.ShapeSource = stmt.column_int(14);

		if (stmt.column(15) != null) {
			note.StandKey = stmt.column_int(15);
		} else {
			note.StandKey = -1;
		}

		return note;
	}

	/**
	 * NONE matches no case and returns an empty table name, so the SQL built from it fails and the
	 * error is logged by the caller.
	 */
	private String getTableName(ShapeType shapeType) {
		String tableName = "";
		
		switch (shapeType) {
		case POINT: tableName = TABLE_POINTS; break;
		case LINE: tableName = TABLE_TRACKS; break;
		case POLYGON: tableName = TABLE_POLYGONS; break;
		}
		
		return tableName;
	}

	/**
	 * Escapes single quotes so the value can be embedded in a quoted SQL literal.
	 */
	private static String escapeSql(Object value) {
		// String.valueOf turns a null into the text null, so a null field is stored as that word
		// rather than as SQL NULL; for example, it's becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Writes the message, the SQL that failed and the full stack trace to the app Logger as one
	 * entry.
	 */
	private void logError(jsqlite.Exception e, String sql) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));

		Logger.v(context, "NotesSpatialDatabase", e.getMessage() + "\n\n" + sql + "\n\n" + errors.toString());
	}
}
