/*
 * Serves as the single entry point for field notes with point, line or polygon shapes. It converts
 * Esri geometry objects to and from well-known text and hands the work to a lazily created
 * NotesSpatialDatabase in a "Notes" folder under app storage. getInstance builds the shared
 * instance from the first call's storage directory and SRID. A saved note is stamped with the
 * device profile's display name when contacts permission allows reading it. Deleting a note first
 * loads its record, so its photo and audio files can be removed from disk and the media store
 * before the database row is deleted.
 */
package nz.co.oblatec.geomastermobile.SpatialDataAccess;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.NotePhoto;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase.ShapeType;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import nz.co.oblatec.geomastermobile.utilities.WellKnownText;

public class SpatialNotesService 
{
	/**
	 * Shared by all callers; once set, later getInstance calls return it unchanged, even when
	 * passed a different SRID.
	 */
	private static SpatialNotesService mInstance = null;

	public static final String NOTES_DIRECTORY = "Notes";
	
	private Context context;
	
	private String mStorageDirectory;
	private int mSrid;
	private NotesSpatialDatabase mNotesSpatialDb;
	
	/**
	 * Cached owner name; stays "" when contacts permission is missing and is looked up again on
	 * each save until non-empty.
	 */
	private String userName;
	
	private SpatialNotesService(Context context, String storageDirectory, int srid)
	{
		// this.context must be assigned before getUserName runs, because the permission check
		// reads this.context.
		this.context = context.getApplicationContext();
		mSrid = srid;
		mStorageDirectory = storageDirectory;
		userName = getUserName(context);
	}
	
	private NotesSpatialDatabase getSpatialDB()
	{
		// The database object is created on first use, so building the service does not touch the
		// notes database.
		if (mNotesSpatialDb == null)
			mNotesSpatialDb = new NotesSpatialDatabase(this.context, mStorageDirectory, mSrid);
		
		return mNotesSpatialDb;
	}
	
	@TargetApi(23) 
	private String getUserName(Context context)
	{
    	// On API 23 and later, READ_CONTACTS is checked at run time, and without it the name is
    	// simply "".
    	if (Build.VERSION.SDK_INT >= 23) 
    	{
    		int res = PermissionChecker.checkCallingOrSelfPermission(this.context, Manifest.permission.READ_CONTACTS);
    		if (res != PackageManager.PERMISSION_GRANTED)
            {
                return "";
            }
    	}				

		ContentResolver cr = context.getApplicationContext().getContentResolver();
		// The profile URI holds the device owner's own contact card; the display name is taken
		// from its first row.
		Cursor cur = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
		
		String userName = "";
		if(cur.moveToFirst()) 
		{
		  int indexOfDisplayName = cur.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME);
		  userName = cur.getString(indexOfDisplayName);
		}
		cur.close();
		return userName;
	}
	
	public static SpatialNotesService getInstance(Context context, int srid)
	{
		Log.i("SpatialNotesService", "getInstance");
		
		// If storage is unavailable, null is returned and mInstance stays unset, so a later call
		// tries again.
		if (mInstance == null)
		{
			String storageDir = Storage.getInstance(context).StorageDirectory();
			if (storageDir != null)
			{
				String notesDir = storageDir + "/" + NOTES_DIRECTORY;
				
				File file = new File(notesDir);
				// mkdirs also creates any missing parent folders of the Notes folder.
				if (!file.exists())
					file.mkdirs();
				
				mInstance = new SpatialNotesService(context.getApplicationContext(), notesDir, srid);		
			}
		}
		
		return mInstance;
	}
	
	public boolean notesDatabaseExists()
	{
		return getSpatialDB().databaseExists();
	}
	
	public String checkNotesDatabaseSRID()
	{
		String message = "";
		int srid = getSpatialDB().getDatabaseSrid();
		int currentSrid = getSpatialDB().getSrid();
		
		// An empty result means the stored SRID matches the configured one; any other result is a
		// message for the user.
		if (srid != currentSrid)
			message = String.format("Notes Database spatial reference (%d) does not match current maps spatial reference (%d).\n\nDelete the notes database to force it to be re-created with the maps spatial reference.", srid, currentSrid);
		
		return message;
	}
	
	public ArrayList<Geometry> getNoteShapes(ShapeType type)
	{
		ArrayList<Geometry> shapes = new ArrayList<Geometry>();
		
		switch (type)
		{
			case POINT:
				loadPointShapes(shapes);
				break;
			case LINE:
				loadPolylineShapes(shapes);
				break;
			case POLYGON:
				loadPolygonShapes(shapes);
				break;
		}
		
		return shapes;
	}
	
	private void loadPointShapes(ArrayList<Geometry> shapes)
	{
		ArrayList<String> wktPoints = getSpatialDB().getNotesShapes(NotesSpatialDatabase.ShapeType.POINT);
		for (String wkt : wktPoints)
		{
			// Each stored string is parsed from the text after its first comma, so "abc,POINT(1
			// 2)" yields "POINT(1 2)". Strings with no comma, or with a comma in first position,
			// are skipped.
			int i = wkt.indexOf(",");
			if (i > 0)
			{
				Point point = WellKnownText.WKTToPoint(wkt.substring(i + 1));
				shapes.add(point);				
			}
		}
	}

	private void loadPolylineShapes(ArrayList<Geometry> shapes)
	{
		ArrayList<String> wktLines = getSpatialDB().getNotesShapes(NotesSpatialDatabase.ShapeType.LINE);
		for (String wkt : wktLines)
		{
			int i = wkt.indexOf(",");
			if (i > 0)
			{
				Polyline line = WellKnownText.WKTToPolyline(wkt.substring(i + 1));
				if (line != null)
					shapes.add(line);				
			}
		}
	}
	
	private void loadPolygonShapes(ArrayList<Geometry> shapes)
	{
		ArrayList<String> wktPolygons = getSpatialDB().getNotesShapes(NotesSpatialDatabase.ShapeType.POLYGON);
		for (String wkt : wktPolygons)
		{
			int i = wkt.indexOf(",");
			if (i > 0)
			{
				Polygon polygon = WellKnownText.WKTToPolygon(wkt.substring(i + 1));
				if (polygon != null)
					shapes.add(polygon);				
			}
		}
	}

	public Geometry getNoteShape(UUID noteKey)
	{
		// A null from the point lookup ends the search. An empty string means the note has no
		// shape of that type, so line and then polygon are tried, and the first non-empty result
		// wins.
		String wkt = getSpatialDB().getNoteShape(noteKey, NotesSpatialDatabase.ShapeType.POINT);
		
		if (wkt == null) return null;
		
		if (!wkt.equals(""))
			return WellKnownText.WKTToPoint(wkt);

		String wktLine = getSpatialDB().getNoteShape(noteKey, NotesSpatialDatabase.ShapeType.LINE);
		if (!wktLine.equals(""))
			return WellKnownText.WKTToPolyline(wktLine);
		
		String wktPolygon = getSpatialDB().getNoteShape(noteKey, NotesSpatialDatabase.ShapeType.POLYGON);
		if (!wktPolygon.equals(""))
			return WellKnownText.WKTToPolygon(wktPolygon);
		
		return null;
	}
	
	public void saveNote(ArrayList<Point> points, ShapeType type, Note note)
	{
		String wkt = "";
		
		switch (type)
		{
			case POINT:
				// A point note takes only the first coordinate of the list.
				wkt = WellKnownText.PointToWKT(points.get(0)); 
				break;
			case LINE:
				wkt = WellKnownText.PolylineToWKT(points);
				break;
			case POLYGON:
				wkt = WellKnownText.PolygonToWKT(points);
				break;
		}
		
		// Retries the name lookup, which succeeds once contacts permission has been granted since
		// construction.
		if (userName == null || userName.isEmpty())
			userName = getUserName(this.context);
		getSpatialDB().saveNote(wkt, type, note, userName);
	}

	public void updateNoteShape(NotesSpatialDatabase.ShapeType shapeType, Geometry geometry, UUID noteKey)
	{
		String wkt = "";
		
		// The WKT format follows the geometry's own type, while the shapeType argument separately
		// tells the database which table to update.
		switch (geometry.getType())
		{
			case POINT:
				wkt = WellKnownText.PointToWKT((Point)geometry);
				break;
			case POLYLINE:
				wkt = WellKnownText.PolylineToWKT((Polyline)geometry);
				break;
			case POLYGON:
				wkt = WellKnownText.PolygonToWKT((Polygon)geometry);
				break;
		}
		
		getSpatialDB().updateNoteShape(wkt, shapeType, noteKey);
	}
	
	public void updateNote(Note note)
	{
		getSpatialDB().updateNoteDetails(note);
	}

	public void deleteNote(NotesSpatialDatabase.ShapeType shapeType, UUID noteKey)
	{

		// The note is read before deletion so its photo and audio paths are still known.
		Note note = getNote(noteKey);
		if (note != null)
		{
			for (NotePhoto photo: note.getPhotos())
			{
				DeleteNoteFile(photo.photoPath);
			}
			// An empty AudioLocation means the note has no recording to remove.
			if (!note.AudioLocation.isEmpty())
				DeleteNoteFile(note.AudioLocation);
		}
		
		getSpatialDB().deleteNote(shapeType, noteKey);
	}
	
	public void DeleteNoteFile(String filePath)
	{
		File file = new File(filePath);
		if (file.exists())
		{
			deleteFileFromMediaScanner(filePath);
			deleteFile(filePath);
		}
	}
	
	private void deleteFileFromMediaScanner(String filePath)
	{
		if (filePath == null || filePath.equals(""))
			return;
		
		File file = new File(filePath);
		if (file.exists())
		{
			try 
			{
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(filePath);
				
				// The scan runs asynchronously. When it reports a content Uri, the callback
				// deletes that media-store entry, so the file stops appearing in galleries.
				MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, new MediaScannerConnection.OnScanCompletedListener() 
				{					
					/**
					* The callback method to be invoked when the media file has been scanned.
					* @param path the path of the file that was scanned
					* @param uri the content Uri for the file, if it was added to the media
					* content provider, otherwise it is null
					*/
					@Override
					public void onScanCompleted(String path, Uri uri) 
					{
						if (uri != null)
							context.getContentResolver().delete(uri, null, null);
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void deleteFile(String filePath)
	{					
		File file = new File(filePath);
		if (file.exists())
		{
			deleteFileFromMediaScanner(filePath);		
			file.delete();
		}
	}
	
	public void saveNewNote(Geometry geometry, Note note)
	{	
		// Defaults to POINT; a null geometry saves nothing at all.
		ShapeType shapeType = NotesSpatialDatabase.ShapeType.POINT;
		String wkt = "";
		if (geometry != null)
		{
			switch (geometry.getType())
			{
				case POINT:
					wkt = WellKnownText.PointToWKT((Point)geometry);
					shapeType = NotesSpatialDatabase.ShapeType.POINT;
					break;
				case POLYLINE:
					wkt = WellKnownText.PolylineToWKT((Polyline)geometry);
					shapeType = NotesSpatialDatabase.ShapeType.LINE;
					break;
				case POLYGON:
					wkt = WellKnownText.PolygonToWKT((Polygon)geometry);
					shapeType = NotesSpatialDatabase.ShapeType.POLYGON;
					break;
			}
	
			// Every call assigns a fresh random key, replacing any key already on the note.
			note.NoteKey = UUID.randomUUID();
			if (userName == null || userName.isEmpty())
				userName = getUserName(this.context);
			getSpatialDB().saveNote(wkt, shapeType, note, userName);	
		}
	}
		
	public ArrayList<UUID> getNoteKeyfromPoint(double x, double y, double x1, double y1, double x2, double y2)
	{
		return getSpatialDB().getNoteKeyfromPoint(x, y, x1, y1, x2, y2);
	}

	
	public ArrayList<String> getNotePhotos(UUID noteKey, NotesSpatialDatabase.ShapeType shapeType)
	{
		return getSpatialDB().getNotePhotos(noteKey, shapeType);
	}
	
	/**
	 * These lookups pass straight through, each opening the notes database on first use via
	 * getSpatialDB.
	 */
	public List<Note> getAllNotes()
	{
		return getSpatialDB().getAllNotes();
	}
	
	public List<Note> getStandNotes(int standKey)
	{
		return getSpatialDB().getStandNotes(standKey);
	}

	public Integer getStandNoteCount(int standKey)
	{
		return getSpatialDB().getStandNoteCount(standKey);		
	}

	public Note getNote(UUID noteKey)
	{
		return getSpatialDB().getNote(noteKey);
	}
}
