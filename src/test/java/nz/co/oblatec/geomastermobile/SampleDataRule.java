/*
 * JUnit rule that the test classes declare as a @Rule field, so before() runs ahead of every test.
 * It mounts external storage and clears four static singleton fields by reflection, so no instance
 * built in an earlier test is reused. It then either generates sample data under the volume root
 * or deletes any GeoMaster folder, registers a stub contacts provider and grants five permissions.
 * volumeRoot() and runStartedServices() are static helpers that other tests also call: the first
 * finds the storage root, and the second drains and runs the services the app asked to start.
 */
package nz.co.oblatec.geomastermobile;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;
import nz.co.oblatec.geomastermobile.utilities.Storage;
import sampledata.SampleData;

/**
 * Test support: a fresh GeoMaster folder from the sample-data generator on the storage volume the
 * app finds (the root of the emulated external storage), with the app's singletons reset, storage
 * mounted and the permissions the app asks for granted.
 */
public class SampleDataRule extends ExternalResource {

    /**
     * When true, the folder is filled by SampleData.generate; when false, any GeoMaster folder is
     * deleted so the test starts without one.
     */
    private final boolean withData;
    /**
     * Set in before(); it stays null until the rule has run.
     */
    public File geoMaster;

    public SampleDataRule() { this(true); }

    public SampleDataRule(boolean withData) { this.withData = withData; }

    @Override
    protected void before() throws Throwable {
        // Mounted first, so that the app treats external storage as available when it looks for
        // its folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Each pair names a class and one of its static fields; setting the field to null drops
        // the instance built in a previous test, so the next use makes a new one.
        for (String[] field : new String[][]{{Storage.class.getName(), "storageInstance"},
                {DatabaseHelper.class.getName(), "mInstance"}, {SpatialNotesService.class.getName(), "mInstance"},
                {LocalBroadcastManager.class.getName(), "mInstance"}}) {
            // getDeclaredField throws if a field is renamed, which fails the test at setup instead
            // of silently keeping stale state.
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        File root = volumeRoot();
        geoMaster = new File(root, "GeoMaster");
        if (withData)
            SampleData.generate(root);
        else
            deleteTree(geoMaster);
        new File(root, "placeholder").createNewFile();
        // Registers ProfileProvider under the contacts authority, so the app's contacts queries
        // are answered by it.
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Deletes depth-first, because File.delete does not remove a non-empty directory; listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteTree(children[i]);
        file.delete();
    }

    /** The device's contacts provider: the owner's profile names the crew member. */
    public static class ProfileProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI, projection or selection, the cursor has one row, with the display
            // name "Test Crew".
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Profile.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Test Crew"});
            return cursor;
        }

        /**
         * Returning true reports that the provider loaded.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A storage volume, and its root as Storage derives it from getExternalMediaDirs(). */
    public static File volumeRoot() {
        // With no volume set up yet, one named "volume" is added so that index 0 below exists.
        if (RuntimeEnvironment.getApplication().getExternalMediaDirs().length == 0)
            ShadowEnvironment.addExternalDir("volume");
        File media = RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
        String path = media.getAbsolutePath();
        // Keeps the part of the path before "Android/media/": for example,
        // .../volume/Android/media/pkg gives .../volume/. A path without that part makes indexOf
        // return -1 and substring throw.
        File root = new File(path.substring(0, path.indexOf("Android/media/")));
        root.mkdirs();
        return root;
    }

    /** Runs each service the app started, as Android would, until none is left. */
    public static void runStartedServices() {
        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Loops until the queue is empty, so services started while another one runs are also run.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // An IntentService has handleIntent run on this thread; any other service is
                // created and then given onStartCommand with flags 0 and start id 1.
                if (android.app.IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService((Class) type, intent).create().handleIntent();
                else
                    Robolectric.buildService(type, intent).create().get().onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                // A class name that cannot be loaded ends the test with an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }
}
