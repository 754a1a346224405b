package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Shows one note photo scaled to the window width. Tapping the image closes it.
 */
public class NotePhotoActivity extends AppCompatActivity {

    private String photoPath;
    public static final String PHOTO_PATH_EXTRA = "PhotoPath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_photo);

        setTitle("Note Photo");
        Intent launchIntent = getIntent();
        // Null when the extra is absent, in which case onResume shows nothing.
        photoPath = launchIntent.getStringExtra(PHOTO_PATH_EXTRA);

        findViewById(R.id.photo_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (photoPath != null && !photoPath.isEmpty()) {
            File file = new File(photoPath);
            if (file.exists()) {
                ImageView photoImageView = (ImageView) findViewById(R.id.photo_imageview);
                loadNotePhoto(photoImageView, photoPath);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.note_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_delete_photo:
                // Consumed here without doing anything.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadNotePhoto(ImageView imageView, String photoPath) {
        // Get the dimensions of the View
        int targetW;

        // Measures the decor view at the display width so a width is available before layout.
        getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        targetW = getWindow().getDecorView().getMeasuredWidth();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // allocated.
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        try {
            // Integer division, e.g. a 4000 px wide photo for a 1080 px view gives 3. A zero width
            // throws ArithmeticException, and the fallback fits the photo to about 256 px instead:
            // 4000x3000 gives min(15, 11) = 11. BitmapFactory treats values below 1 as 1 and
            // rounds others down to a power of two.
            scaleFactor = photoW / targetW;
        } catch (Exception e) {
            scaleFactor = Math.min(photoW / 256, photoH / 256);
        }
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        if (bitmap != null) {
            try {
                // Determine photo rotation from Exif
                ExifInterface exif = new ExifInterface();
                exif.readExif(photoPath, ExifInterface.Options.OPTION_ALL);
                // Null when the photo has no orientation tag. The identity matrix then keeps the
                // decoded orientation.
                Integer orientation = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                Matrix matrix = new Matrix();

                if (orientation != null) {
                    if (orientation == 6) // portrait
                        matrix.postRotate(90);
                    else if (orientation == 3) // inverted landscape
                        matrix.postRotate(180);
                    else if (orientation == 8) // inverted portrait
                        matrix.postRotate(270);
                }
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(rotatedBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                // Without readable orientation data the photo is shown as decoded.
                imageView.setImageBitmap(bitmap);
            }
        }
    }

}
