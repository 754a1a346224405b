/*
 * Lists up to five photos attached to a note, lets the user open, select and delete them, and
 * takes new ones with a camera app. onCreate reads the note key from the launching intent, loads
 * the note and its stand, and builds a Google location client. onResume redraws the list and
 * connects the client, whose callbacks keep the latest fix. Taking a photo first creates an empty
 * file, adds it to the note and saves the note, then hands the camera a content URI for it.
 * onActivityResult treats the note's last photo as that capture: it is tagged with GPS data if the
 * capture succeeded and discarded otherwise.
 */
package nz.co.oblatec.geomastermobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;

public class NotePhotosActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Parsed from the "StandNoteID" extra and returned under "NoteKey" when the user navigates up.
     */
    private UUID noteKey;
    private Note mNote;
    private WeakReference<SpatialNotesService> notesSpatialDbRef;
    private WeakReference<DatabaseHelper> dbRef;
    private Stand mStand;
    private int mStandKey;
    private PhotosAdapter notePhotosAdapter;
    private ListView photosListView;
    private MenuItem takePhotoMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Latest fix from onLocationChanged; while it is null, captured photos get no GPS tags.
     */
    private Location currentLocation;
    private String currentStorageDirectory;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Request code that links the camera launch in captureNotePhoto to onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    public final static String PHOTOS_DIRECTORY = "Photos";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_photos);

        currentStorageDirectory = Storage.getInstance(getApplicationContext()).StorageDirectory();
        dbRef = new WeakReference<>(DatabaseHelper.getInstance(getApplicationContext()));
        notesSpatialDbRef = new WeakReference<>(((ApplicationState) getApplication()).getSpatialNotesService());

        Intent launchingIntent = getIntent();
        noteKey = UUIDUtils.uuidFromString(launchingIntent.getStringExtra("StandNoteID"));

        // If the key is empty, the service is gone or the note is not found, mNote stays null and
        // the list is never set up, so displayNotePhotos and updateTakePhotoButtonStatus do
        // nothing.
        if (!UUIDUtils.isEmptyUUID(noteKey)) {
            SpatialNotesService spatialNotesService = notesSpatialDbRef.get();
            if (spatialNotesService != null) {
                mNote = spatialNotesService.getNote(noteKey);
                if (mNote != null) {
                    mStandKey = mNote.StandKey;
                    setupViews();
                    loadStand();
                }
            }
        }
        // Connected in onResume and disconnected in onStop, so location updates run only between
        // those two callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume, so photos changed by a capture or a delete show with the
        // current count.
        displayNotePhotos();
        mGoogleApiClient.connect();
        // Returns early only when both location permissions are denied; with coarse access alone,
        // the request is still built.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Asks for updates every 5000 ms at high accuracy and accepts them as often as 1 ms apart.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1);
    }

    @Override
    public void onStop() {
        // Updates can only be removed from a connected client, so the removal is guarded before
        // the disconnect.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.note_photos, menu);
        takePhotoMenuItem = menu.findItem(R.id.action_new_photo);
        deleteMenuItem = menu.findItem(R.id.action_delete_photo);
        // The menu can be created after onResume has displayed the photos, so the delete item's
        // visibility and the take-photo state are recomputed once they exist.
        updateDeleteButtonVisibility();
        updateTakePhotoButtonStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_new_photo:
                captureNotePhoto();
                return true;
            case R.id.action_delete_photo:
                deleteSelectedPhotos();
                return true;
            case android.R.id.home:
                // Returns the note key to the caller with RESULT_OK before finishing.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("NoteKey", noteKey.toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        photosListView = (ListView) findViewById(R.id.photos_listView);
        photosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores a position beyond the note's photo list, and does not open a photo whose
                // file no longer exists.
                if (i < mNote.getPhotos().size()) {
                    String photoPath = mNote.getPhotos().get(i).photoPath;
                    File file = new File(photoPath);
                    if (file.exists()) {
                        Intent viewEventIntent = new Intent(getApplicationContext(), NotePhotoActivity.class);
                        viewEventIntent.putExtra(NotePhotoActivity.PHOTO_PATH_EXTRA, photoPath);
                        startActivity(viewEventIntent);
                    }
                }
            }
        });
        photosListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                PhotosAdapter notePhotosAdapter = (PhotosAdapter) adapterView.getAdapter();
                NotePhoto notePhoto = notePhotosAdapter.getItem(i);
                // A long press toggles the photo's selection flag; the list then redraws and both
                // menu items are re-evaluated.
                notePhoto.selected = !notePhoto.selected;
                NotePhotosActivity.this.notePhotosAdapter.notifyDataSetChanged();
                updateDeleteButtonVisibility();
                updateTakePhotoButtonStatus();
                return true;
            }
        });
    }

    /**
     * The delete item is shown when at least one adapter item is selected; with no adapter or no
     * items it is hidden.
     */
    private void updateDeleteButtonVisibility() {
        Boolean photosSelected = false;
        if (notePhotosAdapter != null && notePhotosAdapter.getCount() > 0) {
            for (int i = 0; i < notePhotosAdapter.getCount(); i++) {
                NotePhoto notePhoto = notePhotosAdapter.getItem(i);
                if (notePhoto.selected) {
                    photosSelected = true;
                    break;
                }
            }
        }
        if (deleteMenuItem != null)
            deleteMenuItem.setVisible(photosSelected);
    }

    /**
     * Allows a new photo only while the note has fewer than five: with 4 photos the item is
     * enabled, with 5 it is disabled. Nothing changes until both the note and the menu item exist.
     */
    private void updateTakePhotoButtonStatus() {
        if (mNote != null) {
            int photoCount = mNote.getPhotos().size();
            if (takePhotoMenuItem != null)
                takePhotoMenuItem.setEnabled(photoCount < 5);
        }
    }

    /**
     * The stand's details feed the photo file name in createImageFile; mStand stays null if the
     * database reference has been cleared.
     */
    private void loadStand() {
        mStand = null;
        DatabaseHelper db = dbRef.get();
        if (db != null)
            mStand = db.getStand(mStandKey);
    }

    private void displayNotePhotos() {
        if (mNote != null) {
            List<NotePhoto> notePhotos = mNote.getPhotos();
            int photosCount = notePhotos.size();
            // The title shows the count against the limit of five, so 3 photos gives "Note Photos
            // (3 of 5)".
            String title = String.format(new Locale("en"), "Note Photos (%s of 5)", photosCount);
            setTitle(title);
            updateTakePhotoButtonStatus();

            // Measures the decor view at the full display width, so a width is known before
            // layout, and passes it to a new adapter over the note's photo list.
            getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int itemsWidth = getWindow().getDecorView().getMeasuredWidth();
            notePhotosAdapter = new PhotosAdapter(getApplicationContext(),
                    itemsWidth, 0, notePhotos);
            photosListView.setAdapter(notePhotosAdapter);
        }
    }

    /**
     * Does nothing if no app can handle the capture intent. An IOException while creating the file
     * is shown as a toast, and a null file, when there is neither a stand nor a note, stops the
     * capture.
     */
    private void captureNotePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes through a FileProvider content URI; the authority must
                // match the one in revokeURIPermission.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        "nz.co.oblatec.geomastermobile.fileprovider",
                        photoFile);

                // Which camera app the user will pick is unknown, so read and write access is
                // granted to every activity that can handle the intent.
                List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getApplicationContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Deletes the file of each selected photo and removes it from the note. It then saves the note
     * once and redraws the list, which also refreshes the title count and the take-photo item.
     */
    private void deleteSelectedPhotos() {
        if (notePhotosAdapter != null && notePhotosAdapter.getCount() > 0) {
            for (int i = 0; i < notePhotosAdapter.getCount(); i++) {
                NotePhoto notePhoto = notePhotosAdapter.getItem(i);
                if (notePhoto.selected) {
                    notesSpatialDbRef.get().DeleteNoteFile(notePhoto.photoPath);
                    mNote.removePhoto(notePhoto.photoPath);
                }
            }
            notesSpatialDbRef.get().updateNote(mNote);
            displayNotePhotos();
            updateDeleteButtonVisibility();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_TAKE_PHOTO results are handled; an OK result keeps the photo file made by
        // createImageFile, and any other result discards it.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            List<NotePhoto> photos = mNote.getPhotos();
            // Takes the newest entry as the captured photo. A cancelled capture is handled below.
            NotePhoto lastPhoto = photos.get(photos.size() - 1);
            String photoPath = lastPhoto.photoPath;
            File photoFile = new File(photoPath);
            // The URI grant is revoked only when the camera actually left a file at the path.
            if (photoFile.exists()) {
                revokeURIPermission(photoPath);
                ExifInterface exif = new ExifInterface();
                try {
                    exif.readExif(photoPath, ExifInterface.Options.OPTION_ALL);

                    // Add GPS data to exif data
                    if (exif.getTag(ExifInterface.TAG_GPS_LATITUDE) == null) {
                        // GPS tags are added only when the photo has no latitude yet, a location
                        // permission is granted and a fix has arrived; they are then written back
                        // to the file.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (currentLocation != null) {
                                // Store current location
                                exif.addGpsTags(currentLocation.getLatitude(), currentLocation.getLongitude());
                                exif.writeExif(photoPath);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any EXIF read or write failure is logged and ignored, so the photo stays
                    // attached without location data.
                    e.printStackTrace();
                }
                // Asks the media scanner to index the new photo file.
                MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{photoPath}, null, null);
            }
            displayNotePhotos();
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // A cancelled capture leaves the empty file createImageFile added to the note: both go.
            List<NotePhoto> photos = mNote.getPhotos();
            // The last entry is the placeholder added by createImageFile: its file is deleted, the
            // entry is removed and the note is saved.
            String photoPath = photos.get(photos.size() - 1).photoPath;
            notesSpatialDbRef.get().DeleteNoteFile(photoPath);
            mNote.removePhoto(photoPath);
            notesSpatialDbRef.get().updateNote(mNote);
            displayNotePhotos();
        }
    }


    /**
     * Rebuilds the same content URI from the path so it matches the one granted in
     * captureNotePhoto, then revokes read and write access from all apps.
     */
    private void revokeURIPermission(String photoPath) {

        File photoFile = new File(photoPath);
        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                "nz.co.oblatec.geomastermobile.fileprovider",
                photoFile);

        getApplicationContext().revokeUriPermission(photoURI,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // The name prefix uses the stand's forest, compartment and stand when the stand is loaded,
        // otherwise the note type. For example, forest F, compartment 12 and stand 3 give
        // "F_12_3_Note_" plus the yyyyMMdd date and an underscore. With neither a stand nor a
        // note, no file is created.
        String imageFileName;
        if (mStand != null)
            imageFileName = String.format("%s_%s_%s_Note_%s_", mStand.getForest(), mStand.getCompartment(), mStand.getStand(), timeStamp);
        else if (mNote != null)
            imageFileName = String.format("%sNote_%s_", mNote.NoteType, timeStamp);
        else
            return null;
        File photoNotesDirectory = getPhotoNotesDirectory();
        // The name from StandNoteActivity.resolveNameConflict becomes the temp-file prefix;
        // createTempFile adds a generated string before ".jpg", so each call makes a new empty
        // file.
        String uniqueFileName = StandNoteActivity.resolveNameConflict(imageFileName, photoNotesDirectory);
        File image = File.createTempFile(
                uniqueFileName,  /* prefix */
                ".jpg",         /* suffix */
                photoNotesDirectory      /* directory */
        );

        // The path is added to the note and saved before the camera runs, which is why
        // onActivityResult takes the last photo as the capture.
        mNote.addPhoto(image.getAbsolutePath());
        notesSpatialDbRef.get().updateNote(mNote);
        return image;
    }

    /**
     * Builds "<storage directory>/Notes/Photos", creating it and any missing parent directories on
     * first use.
     */
    private File getPhotoNotesDirectory() {
        String notesDirectory = currentStorageDirectory + "/" + "Notes";
        String eventsDirectory = notesDirectory + "/" + PHOTOS_DIRECTORY;
        File directory = new File(eventsDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startPeriodicUpdates();
    }

    private void startPeriodicUpdates() {
        // Same rule as in onResume: updates start when either location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Left empty: a suspended connection is not handled here.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Shows the message that LocationServiceErrorMessages gives for the failure's error code.
        Toast.makeText(this, LocationServiceErrorMessages.getErrorString(this, connectionResult.getErrorCode()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps only the newest fix, which is read when a captured photo is tagged.
        currentLocation = location;
    }

}
