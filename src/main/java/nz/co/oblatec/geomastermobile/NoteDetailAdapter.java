/*
 * Builds and drives a fixed ten-row list that shows and edits one note: a heading with its stand
 * or map shape, its date, spinners for note type and class, its text, a photo count row and an
 * audio clip with record, play, stop and delete buttons. getView inflates a row only when it is
 * given no recycled view, and it keeps the spinners, the edit text and the audio controls in
 * fields. Once those fields are set, each getView call wires listeners that write the user's
 * choices and text straight back into the shared note object. Choosing a note type reloads the
 * class list from the database helper. Recording runs through startRecording, a one-second timer
 * and stopRecording, and a permission answer comes back through onRequestPermissionsResult;
 * playback uses a MediaPlayer that is released on stop or on completion.
 */
package nz.co.oblatec.geomastermobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.GISUtils;
import nz.co.oblatec.geomastermobile.utilities.Storage;

public class NoteDetailAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater mInflater;
    private Note mNote;
    /**
     * Note type names from the database helper, or an empty list when there is no helper; the type
     * spinner's items match this list by position.
     */
    private List<String> mNoteTypes;
    /**
     * Class names for the current note type, set only by loadEventClassCodesForNoteType and read
     * by position in the class spinner listener; it stays null until a type's classes are loaded.
     */
    private List<String> mNoteClasses;
    private Stand mStand;

    /**
     * Each spinner is captured when its row is first inflated and is null until then, so getView
     * wires a spinner only after its row exists.
     */
    private Spinner noteTypeSpinner;
    private Spinner noteClassSpinner;
    EditText editText;
    /**
     * The current watcher is kept so that the next getView call can remove it before adding a new
     * one.
     */
    TextWatcher textWatcher;
    AdapterView.OnItemSelectedListener typeSpinnerListener;

    private static final String LOG_TAG = "AudioRecordStandNote";
    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_RECORD_AUDIO = 789;
    private static final String AUDIO_DIRECTORY = "Audio";
    public static final String PHOTOS_DIRECTORY = "Photos";
    /**
     * Non-null from the first startRecording until stopRecording or a failed start releases it and
     * sets it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Tells the record button whether a tap starts or stops; it is set true before startRecording
     * runs, so that method and the permission handler must clear it when recording does not begin.
     */
    private Boolean mRecordingAudio = false;
    private MediaPlayer mPlayer = null;
    private Boolean mPlayingAudio = false;
    ImageButton recordAudioButton;
    ImageButton playAudioButton;
    ImageButton stopAudioButton;
    ImageButton deleteAudioButton;
    TextView audioDetailTextView;

    /**
     * The handler and counter drive the on-screen recording clock; mRecordTime counts whole
     * seconds since the recording started.
     */
    private Handler mHandler;
    private int mRecordTime;

    /**
     * Root storage path, read once in the constructor; audio files go in its Notes/Audio
     * subfolder.
     */
    private String currentStorageDirectory;

    /**
     * Holds the app-wide spatial notes service weakly; it is used to look up the note's shape and
     * to delete the note's audio file.
     */
    private WeakReference<SpatialNotesService> notesSpatialDbRef;

    private DatabaseHelper mDbHelper;

    /**
     * The context's application context must be an ApplicationState, because of the cast.
     * mDbHelper is set before loadStand and getNoteTypes run, because both depend on it.
     */
    public NoteDetailAdapter(Context context, Note note) {
        super();
        this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNote = note;
        mDbHelper = DatabaseHelper.getInstance(context);
        ApplicationState appState = ((ApplicationState) context.getApplicationContext());
        notesSpatialDbRef = new WeakReference<SpatialNotesService>(appState.getSpatialNotesService());
        loadStand();
        if (mDbHelper != null)
            mNoteTypes = mDbHelper.getNoteTypes();
        else
            mNoteTypes = new ArrayList<String>();
        getStorageDirectory();
    }

    /**
     * mStand stays null when there is no helper; the heading and the audio file prefix both have a
     * fallback for a null stand.
     */
    private void loadStand() {
        mStand = null;
        if (mDbHelper != null)
            mStand = mDbHelper.getStand(mNote.StandKey);
    }

    private void getStorageDirectory() {
        // Storage is reached through its shared instance, and the directory is read only here, so
        // a later change to the storage location is not seen by this adapter.
        Storage storage = Storage.getInstance(context);
        currentStorageDirectory = storage.StorageDirectory();
    }


    @Override
    public int getCount() {
        // Ten rows, matching cases 0 to 9 in getView; adding a row needs a higher count and a new
        // case.
        return 10;
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no item objects; every row reads the note directly, so getItem and getItemId
        // return fixed values.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // check if recycled view or new view
        if (view == null)
        {
            // Day/month/year pattern, used only for the date row.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            // objects required for views in the note details list
            TextView text;
            TextView value;

            // A fixed locale for String.format, so the headings do not change with the device
            // language.
            Locale loc = new Locale("en");
            switch (position) {
                case 0:
                view = mInflater.inflate(R.layout.listview_header, null);
                // set heading text
                TextView headingForSourceAndType = (TextView) view.findViewById(R.id.textSeparator);
                if (mNote.isStandNote()) {
                    if (mStand != null) {
                        // The %S conversion uppercases the stand, so a stand "b12" shows as "Note
                        // of Stand B12".
                        headingForSourceAndType.setText(String.format(loc, "Note of Stand %S", mStand.getStand()));
                    } else {
                        headingForSourceAndType.setText("Note of Stand {stand missing}");
                    }
                } else {
                    // The map's spatial reference id is read from the MapState preferences under
                    // the key exactly as spelled here, with -1 when it is absent.
                    SharedPreferences settings = context.getSharedPreferences("MapState", Context.MODE_PRIVATE);
                    int spatialReferenceID = settings.getInt("SptatialReferenceID", -1);
                    SpatialReference sr = SpatialReference.create(spatialReferenceID);
                    // The note's shape comes from the spatial notes service by NoteKey and is
                    // described in the map's spatial reference, next to the note's source and type
                    // text.
                    Geometry geometry = notesSpatialDbRef.get().getNoteShape(mNote.NoteKey);
                    headingForSourceAndType.setText(String.format(loc, "%s [ %s ]", mNote.getSourceAndTypeText(), GISUtils.getShapeDetailsFromGeometry(geometry, sr)));
                }
                break;
                case 1:
                    view = mInflater.inflate(R.layout.listview_item, null);
                    // Set text and value
                    text = (TextView) view.findViewById(R.id.text);
                    value = (TextView) view.findViewById(R.id.value);
                    text.setText("Date");
                    value.setText(formatter.format(mNote.NoteDate));
                    break;
                case 2:
                    // Layout for Note Type and Class
                    view = mInflater.inflate(R.layout.listview_item_with_spinner, null);
                    text = (TextView) view.findViewById(R.id.text);
                    text.setText("Note Type");
                    noteTypeSpinner = (Spinner) view.findViewById(R.id.spinner);
                    break;
                case 3:
                    // Layout for Note Type and Class
                    view = mInflater.inflate(R.layout.listview_item_with_spinner, null);
                    text = (TextView) view.findViewById(R.id.text);
                    text.setText("Note Class");
                    noteClassSpinner = (Spinner) view.findViewById(R.id.spinner);
                    // Classes are loaded at inflation only when the note already has a type;
                    // otherwise they come later from the type spinner listener.
                    if (mNote != null && !mNote.NoteType.equals(""))  //Load NoteClasses
                        loadEventClassCodesForNoteType(mNote.NoteType);
                    break;
                case 4:
                    view = mInflater.inflate(R.layout.listview_header, null); // Heading for Note Text
                    TextView headingForNote = (TextView) view.findViewById(R.id.textSeparator);
                    headingForNote.setText("Note Text");
                    break;
                case 5:
                    view = mInflater.inflate(R.layout.listview_edit_text, null); //Edit text for Note
                    // The edit text is captured here, and the watcher that copies typing into the
                    // note is attached after the switch.
                    editText = (EditText) view.findViewById(R.id.editText1);
                    break;
                case 6:
                    view = mInflater.inflate(R.layout.listview_header, null); // Heading for Photo
                    TextView headingForPhoto = (TextView) view.findViewById(R.id.textSeparator);
                    headingForPhoto.setText("Note Photos");
                    break;
                case 7:
                    view = mInflater.inflate(R.layout.listview_item, null); // Photo Layout
                    ImageView cameraIcon = (ImageView) view.findViewById(R.id.camera_image_view);
                    cameraIcon.setVisibility(View.VISIBLE);
                    text = (TextView) view.findViewById(R.id.text);
                    value = (TextView) view.findViewById(R.id.value);
                    ImageView photoIcon = (ImageView) view.findViewById(R.id.next_image_view);
                    // Shows the note's photo count, for example 3 photos as "Photos (3)", in
                    // opaque blue with the camera and next icons shown and the value hidden.
                    text.setText(String.format(loc, "Photos (%d)", mNote.getPhotoCount()));
                    text.setTextColor(0xFF0E7AFE);
                    value.setVisibility(View.INVISIBLE);
                    photoIcon.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    view = mInflater.inflate(R.layout.listview_header, null); // Heading for Audio
                    TextView headingForAudio = (TextView) view.findViewById(R.id.textSeparator);
                    headingForAudio.setText("Audio Clip");
                    break;
                case 9:
                    view = mInflater.inflate(R.layout.listview_audio_controls, null); //Audio Controls Layout
                    // The audio controls are captured here; their click listeners are attached
                    // further down, inside the edit text block.
                    recordAudioButton = (ImageButton) view.findViewById(R.id.recordAudioButton);
                    playAudioButton = (ImageButton) view.findViewById(R.id.playAudioButton);
                    audioDetailTextView = (TextView) view.findViewById(R.id.audioDetailTextView);
                    stopAudioButton = (ImageButton) view.findViewById(R.id.stopAudioButton);
                    deleteAudioButton = (ImageButton) view.findViewById(R.id.deleteAudioButton);
                    break;
            }
        }
        // This block runs on every getView call once the spinner exists, rebuilding its adapter
        // from mNoteTypes and restoring the selection from the note.
        if (noteTypeSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_right_item, mNoteTypes);
            adapter.setDropDownViewResource(R.layout.spinner_right_item);
            noteTypeSpinner.setAdapter(adapter);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    String noteType = mNoteTypes.get(pos);
                    // The note changes only when the choice differs from its stored type, so
                    // restoring the stored type does not reload the classes and reset the class
                    // spinner.
                    if (!mNote.NoteType.equals(noteType))
                    {
                        mNote.NoteType = noteType;
                        //Load NoteClasses
                        loadEventClassCodesForNoteType(noteType);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            };
            noteTypeSpinner.setOnItemSelectedListener(listener);
            // With no stored type the first entry is selected, and when the spinner reports that
            // selection, the listener stores that type in the note and loads its classes.
            if (!mNote.NoteType.equals(""))
                SelectSpinnerItemByValue(noteTypeSpinner, mNote.NoteType);
            else
                noteTypeSpinner.setSelection(0);
        }
        // The class spinner's adapter is set only by loadEventClassCodesForNoteType; this block
        // only attaches the listener and restores the stored class.
        if (noteClassSpinner != null) {
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    String noteClass = mNoteClasses.get(pos);
                    if (!mNote.NoteClass.equals(noteClass))
                    {
                        mNote.NoteClass = noteClass;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            };
            noteClassSpinner.setOnItemSelectedListener(listener);
            if (!mNote.NoteClass.equals(""))
                SelectSpinnerItemByValue(noteClassSpinner, mNote.NoteClass);
            else
                noteClassSpinner.setSelection(0);
        }
        // setText runs before the old watcher is removed, so the old watcher only writes the same
        // text back into the note; a single new watcher is then attached.
        if (editText != null) {
            editText.setText(mNote.Text);
            editText.removeTextChangedListener(textWatcher);
            textWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    Log.d("TEST", "In afterTextChanged");
                    mNote.Text = s.toString();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            };
            editText.addTextChangedListener(textWatcher);
            // The audio listeners are attached only inside the edit text block, so they are wired
            // on getView calls made after both the text row and the audio row have been inflated.
            if (recordAudioButton != null) {
                recordAudioButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The first tap shows the stop icon and starts recording, and the next tap
                        // stops it; if startRecording waits for permission or fails, it or the
                        // permission handler resets the flag and icon.
                        if (!mRecordingAudio) {
                            mRecordingAudio = true;
                            recordAudioButton.setImageResource(R.drawable.ic_action_stop);
                            startRecording();
                        } else {
                            stopRecording();
                            recordAudioButton.setImageResource(R.drawable.ic_action_mic);
                            mRecordingAudio = false;
                        }
                    }
                });
                playAudioButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Playback starts only when nothing is playing; play is then disabled and
                        // stop enabled until stop is tapped or the clip ends.
                        if (!mPlayingAudio) {
                            mPlayingAudio = true;
                            startPlaying();
                            playAudioButton.setEnabled(false);
                            stopAudioButton.setEnabled(true);
                        }
                    }
                });
                stopAudioButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mPlayingAudio) {
                            stopPlaying();
                            playAudioButton.setEnabled(true);
                            stopAudioButton.setEnabled(false);
                            mPlayingAudio = false;
                        }
                    }
                });
                deleteAudioButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteNoteAudio();
                    }
                });
            }
        }
        return view;
    }

    /**
     * Replaces mNoteClasses and gives the class spinner a new adapter when that spinner exists;
     * with no helper, both the list and the spinner stay as they were.
     */
    private void loadEventClassCodesForNoteType(String noteType) {
        if (mDbHelper != null) {
            mNoteClasses = mDbHelper.getNoteClassesForNoteType(noteType);
            // Load These into spinner
            if (noteClassSpinner != null) {
                ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(context, R.layout.spinner_right_item, mNoteClasses);
                classAdapter.setDropDownViewResource(R.layout.spinner_right_item);
                noteClassSpinner.setAdapter(classAdapter);
            }
        }
    }

    /**
     * Selects the spinner item by value passed in
     * @param spnr the spinner to select in
     * @param value the item value to select
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        // The spinner's adapter must be an ArrayAdapter of strings. It scans from position 0 with
        // equals and selects the first match; with no match the current selection is kept.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Start recording audio.  Requires Audio Record permission
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startRecording() {
        // Check if record audio permission granted
        boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
        // Without permission, the request is sent and this call returns;
        // onRequestPermissionsResult calls this method again on grant.
        if (!hasPermission) {
            ((AppCompatActivity)context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_RECORD_AUDIO);
            return;
        }
        String errorMessage = "";
        // A recorder is set up only when none exists, in the order MediaRecorder needs: source,
        // then format, then output file and encoder. A note that already has an audio path records
        // over that same file.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (mNote.AudioLocation == null || mNote.AudioLocation.isEmpty()) {
                try {
                    createAudioFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mRecorder.setOutputFile(mNote.AudioLocation);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            errorMessage = "Prepare Failed - " + e.getMessage();
        }
        // The clock starts before the recorder does; since run updates the display at once, the
        // first text shown is "Recording 0:01".
        if (errorMessage.isEmpty()) {
            mHandler = new Handler();
            mRecordTime = 0;
            mStatusChecker.run();  //Launch timer handler to update recording diplay
            // Delete, play and stop are disabled while recording, and only the record button,
            // which now stops, stays usable.
            deleteAudioButton.setEnabled(false);
            playAudioButton.setEnabled(false);
            stopAudioButton.setEnabled(false);
            audioDetailTextView.setVisibility(View.VISIBLE);
            audioDetailTextView.setText("");
            try {
                mRecorder.start();
            } catch (Exception e) {
                errorMessage = "Unable to start recorder - " + e.getMessage();
            }
        }
        if (!errorMessage.isEmpty()) {
            errorMessage = "Error: " + errorMessage;
            Toast toast = Toast.makeText(context.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
            // The timer and the failed recorder are dropped, and clearing the flag makes the next
            // tap on the record button try to start again, with a new recorder, instead of stopping.
            if (mHandler != null)
                mHandler.removeCallbacks(mStatusChecker);
            mRecorder.release();
            mRecorder = null;
            recordAudioButton.setImageResource(R.drawable.ic_action_mic);
            mRecordingAudio = false;
        }
    }

    /**
     * Runs on mHandler's thread, adds one second to the display and posts itself again after 1000
     * ms until removeCallbacks is called on stop or on a failed start.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            updateRecordCount();
            mHandler.postDelayed(mStatusChecker, 1000);
        }
    };

    /**
     * Delete and play are enabled only when the note has an audio path, and stop is always
     * disabled; AudioLocation must not be null here.
     */
    private void updateButtonStates() {
        if (mNote != null) {
            deleteAudioButton.setEnabled(!mNote.AudioLocation.isEmpty());
            playAudioButton.setEnabled(!mNote.AudioLocation.isEmpty());
            stopAudioButton.setEnabled(false);
        }
    }

    // Delete audio recording
    private void deleteNoteAudio() {
        // The file is deleted through the spatial notes service and the path is cleared, so the
        // detail text is hidden and the play and delete buttons are disabled.
        if (mNote.AudioLocation != null && !mNote.AudioLocation.isEmpty()) {
            notesSpatialDbRef.get().DeleteNoteFile(mNote.AudioLocation);
            mNote.AudioLocation = "";
            displayAudioProperties();
            updateButtonStates();
        }
    }

    @SuppressLint("DefaultLocale")
    private void displayAudioProperties() {
        // The duration comes from a temporary MediaPlayer that is always released; for example,
        // 125000 ms gives minutes 2 and seconds 5, shown as "Duration 2:05".
        if (mNote.AudioLocation != null && !mNote.AudioLocation.isEmpty()) {
            File  file = new File(mNote.AudioLocation);
            audioDetailTextView.setVisibility(View.VISIBLE);
            if (!file.exists()) {
                audioDetailTextView.setText("Error: Audio recording not found.");
            } else {
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setDataSource(mNote.AudioLocation);
                    mPlayer.prepare();
                    int duration = mPlayer.getDuration();
                    int minutes = duration / 60000;
                    int seconds = (duration / 1000) % 60;
                    String recordText = String.format("%d:%02d", minutes, seconds);
                    audioDetailTextView.setText("Duration " + recordText);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        } else {
            audioDetailTextView.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private File createAudioFile() throws IOException {
        // Create an audio file path
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File directory = getAudioNotesDirectory();
        String prefix;
        if (mStand != null)
            prefix = mStand.getForest() + "_" + mStand.getCompartment() + "_" + mStand.getStand() + "_Note_" + timeStamp + "_";
        else {
            prefix = mNote.NoteType + "Note_" + timeStamp + "_";
            prefix = resolveNameConflict(prefix, directory);
        }
        // createTempFile adds a generated part between the prefix and ".mp4" and creates the empty
        // file in the audio folder; the prefix is always longer than the three characters it
        // requires.
        File file = File.createTempFile(prefix, ".mp4", directory);
        mNote.AudioLocation = file.getAbsolutePath();
        return file;
    }

    /**
     * Tries the name itself, then "name (2)", "name (3)" and so on, and returns the first one with
     * no existing file in the directory; if "x" and "x (2)" exist, it returns "x (3)".
     */
    public static String resolveNameConflict(String name, File directory) {
        String newName = "";
        // Find an unused file name in the directory
        for (int i = 1; i < Integer.MAX_VALUE - 1; i++) {
            if (i == 1)
                newName = name;
            else
                newName = name + " (" + Integer.toString(i) + ")";
            File file = new File(directory + "/" + newName);
            if(!file.exists())
                return newName;
        }
        return ""; //Should never get here though
    }

    private File getAudioNotesDirectory() {
        // Get the audio notes directory, creating it if needed.
        String path = currentStorageDirectory + "/Notes";
        path += "/" + AUDIO_DIRECTORY;
        File directory = new File(path);
        if (!directory.exists())
            directory.mkdirs();
        return directory;
    }

    @SuppressLint("DefaultLocale")
    protected void updateRecordCount() {
        // Called once a second by the status checker; for example, 75 seconds gives minutes 1 and
        // seconds 15, shown as "Recording 1:15".
        mRecordTime += 1;
        int minutes = mRecordTime / 60;
        int seconds = mRecordTime % 60;
        String recordText = String.format("%d:%02d", minutes, seconds);
        audioDetailTextView.setText("Recording " + recordText);
    }

    private void stopRecording() {
        // Remove the status checker handler
        if (mHandler != null) {
            // The timer is removed first, so the clock stays at the last time shown.
            mHandler.removeCallbacks(mStatusChecker);
        }
        // Stop the Media Recorder
        if (mRecorder != null) {
            // stop, reset and release must run in this order; the recorder is set to null so the
            // next recording builds a new one. MediaRecorder.stop throws a RuntimeException if no
            // valid audio was captured; the output file is then unusable and is removed.
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                deleteNoteAudio();
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        // Once the recorder is released, the duration is read from the new file and the buttons
        // are reset to match it.
        displayAudioProperties();
        updateButtonStates();
        // Scan new file to create media object
        if (!mNote.AudioLocation.isEmpty()) {
            String[] filePaths = {mNote.AudioLocation};
            MediaScannerConnection.scanFile(context, filePaths, null, null);
        }
    }

    /**
     * prepare runs on the calling thread. Record and delete stay disabled while the clip plays,
     * and the completion listener turns them back on.
     */
    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mNote.AudioLocation);
            mPlayer.prepare();
            recordAudioButton.setEnabled(false);
            deleteAudioButton.setEnabled(false);
            stopAudioButton.setEnabled(true);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    recordAudioButton.setEnabled(true);
                    deleteAudioButton.setEnabled(true);
                    playAudioButton.setEnabled(true);
                    stopAudioButton.setEnabled(false);
                    mPlayingAudio = false;
                    // The finished player is released, as the stop button does.
                    player.release();
                    mPlayer = null;
                }
            });
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    private void stopPlaying() {
        // release also stops playback; the caller re-enables play and disables stop.
        mPlayer.release();
        mPlayer = null;
        recordAudioButton.setEnabled(true);
        deleteAudioButton.setEnabled(true);
    }

    /**
     * The adapter is not an Activity, so this runs only when the hosting activity passes its
     * permission result on.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_RECORD_AUDIO) {
            // Only RECORD_AUDIO is requested with this code, so index 0 holds its result. An
            // interrupted request delivers no results and counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant the flag is still true from the click, so the record button already
                // shows the stop icon when recording starts.
                startRecording();
            } else {
                // The record button shows the microphone again, and its next tap asks once more.
                mRecordingAudio = false;
                recordAudioButton.setImageResource(R.drawable.ic_action_mic);
                Toast toast = Toast.makeText(context, "Record Audio Denied", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
