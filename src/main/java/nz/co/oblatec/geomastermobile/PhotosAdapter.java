/*
 * Shows photo thumbnails in a list. Each getView inflates a photos_row_layout row, shows a marker
 * on selected NotePhoto entries and decodes the photo file into the row's image. loadNotePhoto
 * first reads only the image size and picks a subsampling factor from the configured width. It
 * then decodes the scaled bitmap and rotates it upright using the EXIF orientation tag.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.util.List;

public class PhotosAdapter extends ArrayAdapter<NotePhoto> {
    private final Context context;
	private final List<NotePhoto> photoLocations;
  	/**
  	 * Target width used to compute the decode sample size.
  	 */
  	private final int viewWidth;

	public PhotosAdapter(Context context, int viewWidth, int photosTextViewResourceId, List<NotePhoto> list) {		
		super(context, viewWidth, photosTextViewResourceId, list);
		this.context = context;
		this.photoLocations = list;
		this.viewWidth = viewWidth;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View rowView = inflater.inflate(R.layout.photos_row_layout, parent, false);	
    
		ImageView photoImageView = (ImageView) rowView.findViewById(R.id.photo_imageview);

		String photoPath = photoLocations.get(position).photoPath;

		ImageView selectedImageView = (ImageView) rowView.findViewById(R.id.selected_imageview);
		// Selected photos show the overlay marker. INVISIBLE keeps its space in the row.
		if (photoLocations.get(position).selected)
			selectedImageView.setVisibility(View.VISIBLE);
		else
			selectedImageView.setVisibility(View.INVISIBLE);
	    
		loadNotePhoto(photoImageView, photoPath);
		
	    return rowView;
	}
	
	private void loadNotePhoto(ImageView photoImageView, String photoPath){

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
		// kept.
		BitmapFactory.decodeFile(photoPath, options);
		
		// Calculate inSampleSize
		int inSampleSize = options.outWidth;										// current width in pixels
		try {
			// The sample size is source width over view width; for example, 4000 px over 500 gives
			// 8. The decoder rounds it down to a power of two, so 4000 over 600 gives 6 and acts
			// as 4. A viewWidth of zero throws ArithmeticException and falls back to the 256-pixel
			// rule.
			inSampleSize = inSampleSize / viewWidth;
		} catch (Exception e) {
			// No usable view width, so scale down to about 256 pixels
			inSampleSize = Math.min(options.outWidth / 256, options.outHeight / 256);
		}
		        
	    options.inJustDecodeBounds = false;
	    // Set the scale by which to divide the image
	    options.inSampleSize = inSampleSize;
		       // Allow the system to purge the bitmap memory
		options.inPurgeable = true;
		       
	    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);	        
	    // A null bitmap, as for a missing or unreadable file, leaves the ImageView without an
	    // image.
	    if (bitmap != null) {
	        
	    	// Check photo orientation
			 try {
				 ExifInterface exif = new ExifInterface(photoPath);
				 int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			     
			     Matrix matrix = new Matrix();

			     // EXIF orientations 6, 3 and 8 are ExifInterface's ROTATE_90, ROTATE_180 and
			     // ROTATE_270 cases. Any other value leaves the matrix as the identity.
			     if (orientation == 6) {
			         matrix.postRotate(90);
			     }
			     else if (orientation == 3) {
			         matrix.postRotate(180);
			     }
			     else if (orientation == 8) {
			         matrix.postRotate(270);
			     }
			     
			     // The final true turns on filtering while the bitmap is transformed.
			     Bitmap displayBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
				         
		         photoImageView.setImageBitmap(displayBitmap);
				
			} catch (IOException e) {
				e.printStackTrace();
				// Without readable orientation data the photo is shown as decoded.
				photoImageView.setImageBitmap(bitmap);
			}	
	    }
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row is enabled, so each photo can be clicked or selected.
		return true;
	}
}
