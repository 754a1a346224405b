/*
 * Opens a read-only spatial SQLite database of patch and setting shapes and answers lookups
 * against it. The lookups go from a map coordinate to a patch link key or a setting identity, and
 * from keys or identities to geometry returned as well-known text. The database is opened once, in
 * the constructor, and only if the file already exists. Every query method checks for the handle
 * first. On a missing database, a missing row or a jsqlite error, the string methods return "" and
 * getSettingFromPoint returns null, so callers must treat those values as "not found".
 */
package nz.co.oblatec.geomastermobile.SpatialDataAccess;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import jsqlite.Database;
import jsqlite.Stmt;

import nz.co.oblatec.geomastermobile.DataAccess.SettingID;
import nz.co.oblatec.geomastermobile.utilities.Logger;

public class SpatialDatabase
{
	// All Static variables
	private static final String DATABASE_NAME = "GeoMaster.sqlite";													// Database Name
	private static final String TABLE_PATCH = "Patches";															// table name
	private static final String GIS_LINK_KEY = "LinkKey";
	private static final String SHAPE = "Shape";
	
	private static final String TABLE_SETTING = "Settings";															// table name
	private static final String FOREST = "Forest";
	private static final String BLOCK = "Block";
	private static final String HARVEST_AREA = "HarvestArea";
	private static final String SETTING = "Setting";
	
	private Database db;
	private Context context;
	
	public SpatialDatabase(Context context, String storageDirectory)
	{
			try
			{
				this.context = context.getApplicationContext();
				File databasePath = new File(storageDirectory, DATABASE_NAME);
				// When the file is absent, db stays null and every query method below returns
				// early instead of failing.
				if (databasePath.exists())
				{
					db = new Database();
					db.open(databasePath.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READONLY);
				}				
			}
			catch (jsqlite.Exception e) 
			{ 
				logError(e);
				e.printStackTrace();
			}
	}
	
	public String getPatchLinkKeyFromPoint(double x, double y)
	{
		if (db == null) return "";
		
		// The cast to long truncates toward zero, so x = 1234.9 becomes "1234" and -5.7 becomes
		// "-5"; the point tested is the truncated one.
		String xStr = String.valueOf((long)x);
		String yStr = String.valueOf((long)y);
		String linkKey = "";
		// ST_Intersects does the exact containment test. The ROWID subquery on the SpatialIndex
		// table limits the candidates to rows whose indexed extent covers the point, so the full
		// table is not scanned.
		String sql = "SELECT " + GIS_LINK_KEY + " FROM " + TABLE_PATCH + " where ST_Intersects( ST_GeomFromText('POINT("+ xStr +" "+ yStr +")') , Shape ) AND ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name='" + TABLE_PATCH + "' AND search_frame=ST_GeomFromText('POINT("+ xStr +" "+ yStr +")'));";
		try
		{
			Stmt st = db.prepare(sql);
			// Only the first matching row is read; when no patch contains the point, the result
			// stays "".
			if (st.step())
				linkKey = st.column_string(0);
			st.close();
		}
		catch (jsqlite.Exception e) 
		{ 
			logError(e);
			e.printStackTrace();
		}
		
		return linkKey;		
	}

	public String getPatchExtentFromLinkKey(ArrayList<String> linkKey)
	{
		if (db == null) return "";
		
		// An empty key list skips the query and returns "".
		if (linkKey.size() > 0)
		{
			int keyCount = linkKey.size();
			// The WHERE clause gets one "LinkKey = ?" per key, joined with OR. With three keys the
			// clause is "LinkKey = ? OR LinkKey = ? OR LinkKey = ?", bound at positions 1 to 3.
			// Envelope of the union returns the bounding rectangle of all matched shapes, not
			// their outline.
			String sql = "SELECT AsText(Envelope(st_union(Shape))) FROM " + TABLE_PATCH + " WHERE " + GIS_LINK_KEY + " = ?";
			if (keyCount > 1)
			{
				for (int i = 1; i < keyCount; i++)
					sql += " OR " + GIS_LINK_KEY + " = ?";
			}
			
			try
			{
				Stmt st = db.prepare(sql);
				for (int i = 0; i < keyCount; i++)
					st.bind(i + 1, linkKey.get(i));
				String shape = "";
				if (st.step())
					shape = st.column_string(0);
				st.close();
				return shape;
			}
			catch (jsqlite.Exception e) 
			{ 
				logError(e);
				e.printStackTrace();
			}
			
		}
		
		return "";
	}	

	
	public String getStandShapeFromLinkKeys(ArrayList<String> linkKeys)
	{
		if (db == null) return "";
		
		if (linkKeys.size() > 0)
		{
			int keyCount = linkKeys.size();
			// Builds the same OR-joined placeholders as the extent query. Here the union itself is
			// returned, so the matched patches come back as one merged geometry.
			String sql = "SELECT AsText(ST_Union(Shape)) FROM " + TABLE_PATCH + " WHERE " + GIS_LINK_KEY + " = ?";
			if (keyCount > 1)
			{
				for (int i = 1; i < keyCount; i++)
					sql += " OR " + GIS_LINK_KEY + " = ?";
			}
			
			try
			{
				Stmt st = db.prepare(sql);
				for (int i = 0; i < keyCount; i++)
					st.bind(i + 1, linkKeys.get(i));
				String shape = "";
				if (st.step())
					shape = st.column_string(0);
				st.close();
				return shape;
			}
			catch (jsqlite.Exception e) 
			{ 
				logError(e);
				e.printStackTrace();
			}
			
		}
		
		return "";
	}	
	
	public String getPatchShapeFromLinkKey(String linkKey)
	{
		if (db == null) return "";
		
		// ST_Union is an aggregate, so several patch rows sharing one link key come back as a
		// single merged geometry in one row.
		String sql = "SELECT AsText(ST_Union(Shape)) FROM " + TABLE_PATCH + " WHERE " + GIS_LINK_KEY + " = ?";		
		try
		{
			Stmt st = db.prepare(sql);
			st.bind(1, linkKey);
			String shape = "";
			if (st.step())
				shape = st.column_string(0);
			st.close();
			return shape;
		}
		catch (jsqlite.Exception e) 
		{ 
			logError(e);
			e.printStackTrace();
		}
		
		return "";
	}	

	public String getPatchPointFromLinkKey(String linkKey)
	{
		if (db == null) return "";
		
		// Centroid is computed per row; if several rows share the key, only the first row's
		// centroid is returned.
		String sql = "SELECT AsText(Centroid(Shape)) FROM " + TABLE_PATCH + " WHERE " + GIS_LINK_KEY + " = ?";		
		try
		{
			Stmt st = db.prepare(sql);
			st.bind(1, linkKey);
			String shape = "";
			if (st.step())
				shape = st.column_string(0);
			st.close();
			return shape;
		}
		catch (jsqlite.Exception e) 
		{ 
			logError(e);
			e.printStackTrace();
		}
		
		return "";
	}	
	
	public SettingID getSettingFromPoint(double x, double y)
	{
		if (db == null) return null;
		
		String xStr = String.valueOf((long)x);
		String yStr = String.valueOf((long)y);
		// Builds the same truncated-point and spatial-index query as getPatchLinkKeyFromPoint, but
		// against the settings table, selecting the four identifying columns.
		String sql = "SELECT " + FOREST + ", " + BLOCK + ", " + HARVEST_AREA + ", " + SETTING + " FROM " + TABLE_SETTING + " where ST_Intersects( ST_GeomFromText('POINT("+ xStr +" "+ yStr +")') , Shape ) AND ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name='" + TABLE_SETTING + "' AND search_frame=ST_GeomFromText('POINT("+ xStr +" "+ yStr +")'));";
		try
		{
			Stmt st = db.prepare(sql);
			if (st.step())
			{
				String forest = st.column_string(0);
				String block = st.column_string(1);
				String harvestArea = st.column_string(2);
				String setting = st.column_string(3);
				
				// The statement is closed on both the match path and the no-match path before
				// returning.
				st.close();
				return new SettingID(forest, block, harvestArea, setting);
			}
			st.close();
		}
		catch (jsqlite.Exception e) 
		{ 
			logError(e);
			e.printStackTrace();
		}
		
		return null;		
	}
	
	public String getSettingShapeFromSettingID(SettingID id)
	{
		if (db == null) return "";
		
		// A setting row matches only when all four identifying parts are equal; the shapes of all
		// such rows are unioned.
		String sql = "SELECT AsText(ST_Union(Shape)) FROM " + TABLE_SETTING + " WHERE " + FOREST + " = ? AND " + BLOCK + " = ? AND " + HARVEST_AREA + " = ? AND " + SETTING + " = ?";
		try
		{
			Stmt st = db.prepare(sql);
			st.bind(1, id.Forest);
			st.bind(2, id.Block);
			st.bind(3, id.HarvestArea);
			st.bind(4, id.Setting);
			String shape = "";
			if (st.step())
				shape = st.column_string(0);
			st.close();
			return shape;
		}
		catch (jsqlite.Exception e)
		{
			logError(e);
			e.printStackTrace();
		}
		
		return "";
	}	
	
	private void logError(jsqlite.Exception e)
    {
		// Renders the full stack trace into a string so it can be written to the app log together
		// with the exception message.
		StringWriter failureWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(failureWriter);
		e.printStackTrace(pw);
    	Logger.v(this.context, "SpatialDatabase", e.getMessage() + "\n" + failureWriter.toString());    	
    }
}
