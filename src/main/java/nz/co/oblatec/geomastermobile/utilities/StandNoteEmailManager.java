/*
 * Builds an Android send intent for a note and manages which mail app receives it.
 * CreateSendEmailIntent looks up the note's shape and stand and picks an HTML or plain-text body
 * from the "MapState" preferences. It then calls createEmailIntent, which attaches existing photo
 * and audio files plus a JSON shape file written into app storage. SelectDefaultEmailHandler lets
 * the user pick an app that handles message/rfc822 and saves its package and class in "MapState".
 * GetDefaultEmailHandler later checks that the saved app is still installed and turns the choice
 * off if it is not.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.oblatec.geomastermobile.ApplicationState;
import nz.co.oblatec.geomastermobile.DataAccess.DatabaseHelper;
import nz.co.oblatec.geomastermobile.DataAccess.Note;
import nz.co.oblatec.geomastermobile.DataAccess.Stand;
import nz.co.oblatec.geomastermobile.DefaultEmailSelectedCallback;

public class StandNoteEmailManager {

    /**
     * Activity that hosts the picker dialog in SelectDefaultEmailHandler; it is set to null once a
     * dialog is shown, so each instance shows the picker at most once.
     */
    private AppCompatActivity mContext;
    /**
     * Optional listener, run after the user taps an app in the picker and the choice has been
     * committed; when null, nobody is notified.
     */
    public DefaultEmailSelectedCallback defaultEmailSelectedCallback;

    public StandNoteEmailManager(AppCompatActivity context){
        this.mContext = context;
    }

    /**
     * The context must be the ApplicationState instance, because it is cast directly; any other
     * Context type throws ClassCastException. The method also throws when the note names a stand
     * key that the database does not return.
     */
    public static Intent CreateSendEmailIntent(Note note, Context context) throws Exception {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        ApplicationState appState = (ApplicationState)context;

        // A null shape means no JSON attachment, because ShapeBodyJson then stays empty and
        // createEmailIntent skips the file.
        Geometry encodeShape = appState.getSpatialNotesService().getNoteShape(note.NoteKey);

        String ShapeBodyJson = "";

        if(encodeShape != null){
            // The geometry is serialised in the app's current spatial reference, and the note then
            // wraps that JSON in its own JSON.
            SpatialReference spatialReference = SpatialReference.create(appState.getCurrentSRID());
            ShapeBodyJson = GeometryEngine.geometryToJson(spatialReference, encodeShape); //Shape and Type
            ShapeBodyJson = note.encodeToJSON(ShapeBodyJson);
        }

        Spanned body = null;
        SharedPreferences mapState = context.getSharedPreferences("MapState", Context.MODE_PRIVATE);
        // The HTML body is used when the preference has never been set.
        Boolean useHTML = mapState.getBoolean("HtmlEmailFormat", true);

        String standName = "";

        // A StandKey of -1 marks a note that is not tied to a stand; otherwise the stand must
        // exist.
        if(note.StandKey != -1){
            Stand stand = databaseHelper.getStand(note.StandKey);

            if(stand == null) throw new Exception(String.format("Stand key '%d' not found.", note.StandKey));

            // For forest "F1", compartment "12" and stand "3" this gives "F1/12/3", and the mail
            // subject becomes "F1/12/3 Stand Note".
            standName = stand.getForest() + "/" + stand.getCompartment() + "/" + stand.getStand();

            if(useHTML) body = generateStandHTMLBody(note, stand);
            else
                body = generateStandTextBody(note, stand);

        }
        else {

            // A note with no stand and an empty NoteType gets a null body and, in
            // createEmailIntent, no subject.
            if(!note.NoteType.isEmpty()){

                if(useHTML) body = generateSpatialHTMLBody(note);
                else
                    body = generateSpatialTextBody(note);
            }
        }

        // When no recipient has been saved this is the empty string, so EXTRA_EMAIL holds a single
        // empty address.
        String defaultAddress = mapState.getString("defaultEmailRecipient", "");
        // Called once a default app is set (GetDefaultEmailHandler): the mail goes to that app.
        return createEmailIntent(note, ShapeBodyJson, body, standName, defaultAddress, context)
                .setClassName(mapState.getString("defaultSendApplicationPackageContext", ""), mapState.getString("defaultSendApplicationPackageClassName", ""));

    }

    /**
     * Attachments are collected in a fixed order: photos first, then audio, then the JSON file,
     * and EXTRA_STREAM lists them in that order.
     */
    private static Intent createEmailIntent(Note note, String ShapeBodyJson, Spanned body, String standName, String defaultAddress, Context context){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        addPhotosToURI(note, uris);
        addAudioClipToURI(note, uris);

        if(!ShapeBodyJson.isEmpty()) addJSONTOURI(ShapeBodyJson, context, getJSonFileName(note), uris);

        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{defaultAddress});

        // The subject follows the same branches as the body in CreateSendEmailIntent: the stand
        // path first, then a non-empty NoteType.
        if(note.StandKey != -1){
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, standName + " Stand Note");
        }
        else if(!note.NoteType.isEmpty()){
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, note.NoteType + " Note");
        }

        // The body may be null when neither branch in CreateSendEmailIntent produced one.
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // EXTRA_STREAM is added only when at least one attachment file was found or written.
        if (uris.size() > 0)
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        return emailIntent;
    }


    /**
     * Builds markup with a heading, a small block of forest, compartment and stand, a date and
     * type block, the bold note text and a grey footer. Html.fromHtml turns this markup into
     * styled spans for EXTRA_TEXT.
     */
    private static Spanned generateStandHTMLBody(Note note, Stand stand){
        String forestBlock = "<p><small>Forest: " + stand.getForest() + "<br>";
        String compartBlock = "Compartment: " + stand.getCompartment() + "<br>";
        String standBlock = "Stand: " + stand.getStand() + "<br></small></p>";

        // NoteDate is a millisecond timestamp; it is wrapped in java.sql.Date so that
        // Stand.DateToString can format it.
        String noteDateBlock = "<p><small>Note Date: " + Stand.DateToString(new java.sql.Date(note.NoteDate)) + "<br>";
        String noteTypeBlock = "Note Type: " + note.NoteType + "</small></p>";

        String noteTextBlock = "<p><b>" + note.Text + "</b></p>";
        String sentBy = "<font color=\"gray\"><small><i><p>Sent by GeoMaster Mobile.</p></i></small></font>";

        String HTML = "<p><u><b>Stand Note</b></u></p>" + "<br>" + forestBlock + compartBlock + standBlock +"<br>"
                + noteDateBlock + noteTypeBlock + "<p></p><p><b>Note Text:</b></p>" + "<br>" + noteTextBlock + "<br>" + sentBy;

        return Html.fromHtml(HTML);
    }

    /**
     * Plain-text version of generateStandHTMLBody, with the same fields in the same order and no
     * styling spans.
     */
    private static Spanned generateStandTextBody(Note note, Stand stand){

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("Stand Note" + "\n");
        spannable.append("\n");

        spannable.append("Forest: " + stand.getForest() + "\n");
        spannable.append("Compartment: " + stand.getCompartment() + "\n");
        spannable.append("Stand: " + stand.getStand() + "\n");

        spannable.append("\n");

        spannable.append("Note Date: " + Stand.DateToString(new java.sql.Date(note.NoteDate)) + "\n");
        spannable.append("Note Type: " + note.NoteType + "\n");
        spannable.append("\n");

        //note Text
        spannable.append("Note Text:" + "\n");
        spannable.append("\n");
        spannable.append(note.Text);
        spannable.append("\n");
        spannable.append("\n");
        spannable.append("Sent by GeoMaster Mobile.\n");

        return spannable;
    }

    /**
     * Has no stand fields. The note key is appended after the text, and the JSON attachment name
     * built by getJSonFileName ends with the same key.
     */
    private static Spanned generateSpatialTextBody(Note note){

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(note.NoteType + "\n");
        spannable.append("\n");

        spannable.append("Note Date: " + Stand.DateToString(new java.sql.Date(note.NoteDate)) + "\n");

        spannable.append("Note Type: " + note.NoteType + "\n");
        spannable.append("\n");

        //note Text
        spannable.append("Note Text:" + "\n");
        spannable.append("\n");
        spannable.append(note.Text);
        spannable.append("\n");
        spannable.append("Note Key: " + note.NoteKey.toString());
        spannable.append("\n");
        spannable.append("\n");
        spannable.append("Sent by GeoMaster Mobile.\n");

        return spannable;
    }


    /**
     * HTML version of generateSpatialTextBody. The heading comes from NoteType; for example,
     * "Hazard" gives "Hazard Note".
     */
    private static Spanned generateSpatialHTMLBody(Note note){

        String noteHeadingBlock = "<p><u><b>" + note.NoteType + " Note</b></u></p>";

        String noteDateBlock = "<p><small>Note Date: " + Stand.DateToString(new java.sql.Date(note.NoteDate)) + "<br>";
        String noteTypeBlock = "Note Type: " + note.NoteType + "</small></p>";

        String noteTextBlock = "<p><b>" + note.Text + "</b></p>";
        String noteKey = "<p><b>Note Key: " + note.NoteKey.toString() + "</b></p><br>";
        String sentBy = "<font color=\"gray\"><small><i><p>Sent by GeoMaster Mobile.</p></i></small></font>";

        String HTML = noteHeadingBlock + "<br>"
                + noteDateBlock + noteTypeBlock + "<p></p><p><b>Note Text:</b></p>" + "<br>" + noteTextBlock + "<br>" + noteKey  + "<br>" + sentBy;

        return Html.fromHtml(HTML);
    }

    private static void addAudioClipToURI(Note note, ArrayList<Uri> uris) {

        //Need to check that they exist because it is possible for them to
        //get deleted after the note is added to the DB
        File f;
        if (!note.AudioLocation.equals("")) {
            f = new File(note.AudioLocation);
            if (f.exists()) {
                // The audio file is attached through a raw file: URI built from the path, unlike
                // the JSON file, which goes through FileProvider.
                Uri uri = Uri.parse("file:" + note.AudioLocation);
                uris.add(uri);
            }
        }
    }

    /**
     * Checks the five photo slots, 0 to 4, in order. Each slot whose path is non-empty and whose
     * file still exists adds one file: URI, so between zero and five photos are attached.
     */
    private static void addPhotosToURI(Note note, ArrayList<Uri> uris) {

        //Need to check that they exist because it is possible for them to
        //get deleted after the note is added to the DB
        File f;
        if (!note.PhotoLocation0.equals("")) {
            f = new File(note.PhotoLocation0);
            if (f.exists()) {
                Uri uri = Uri.parse("file:" + note.PhotoLocation0);
                uris.add(uri);
            }
        }//if photo
        if (!note.PhotoLocation1.equals("")) {
            f = new File(note.PhotoLocation1);
            if (f.exists()) {
                Uri uri = Uri.parse("file:" + note.PhotoLocation1);
                uris.add(uri);
            }
        }//if photo
        if (!note.PhotoLocation2.equals("")) {
            f = new File(note.PhotoLocation2);
            if (f.exists()) {
                Uri uri = Uri.parse("file:" + note.PhotoLocation2);
                uris.add(uri);
            }
        }//if photo
        if (!note.PhotoLocation3.equals("")) {
            f = new File(note.PhotoLocation3);
            if (f.exists()) {
                Uri uri = Uri.parse("file:" + note.PhotoLocation3);
                uris.add(uri);
            }
        }//if photo
        if (!note.PhotoLocation4.equals("")) {
            f = new File(note.PhotoLocation4);
            if (f.exists()) {
                Uri uri = Uri.parse("file:" + note.PhotoLocation4);
                uris.add(uri);
            }
        }//if photo
    }


    /**
     * Falls back to "Note data" when the note is none of the four kinds. ShapeType indexes
     * JSONShapeType.values() and must be in range, or this throws ArrayIndexOutOfBoundsException.
     */
    private static String getJSonFileName(Note note){

        // Fixing the locale keeps the formatted name the same whatever the device locale is.
        final Locale sortLocale = new Locale("en");
        String JsonFileName = "Note data";

        // The checks run in order, so a note that matches several predicates gets the first
        // matching name. Example: a stand note with NoteType "Thinning" whose key prints as 42
        // gives "Stand Thinning note data 42".
        if(note.isDEMProfileNote()) {
            JsonFileName = String.format(sortLocale, "%s note data %s", GISUtils.getShapeTextFromShapeType(Note.JSONShapeType.values()[note.ShapeType]), note.NoteKey.toString());
        }
        else if(note.isShapeNote()){
            JsonFileName = String.format(sortLocale, "%s %s note data %s", note.NoteType, GISUtils.getShapeTextFromShapeType(Note.JSONShapeType.values()[note.ShapeType]), note.NoteKey.toString());
        }
        else if(note.isStandNote()){
            JsonFileName = String.format(sortLocale, "Stand %s note data %s", note.NoteType, note.NoteKey.toString());
        }
        else if(note.isSettingNote()){
            JsonFileName = String.format(sortLocale, "Setting %s note data %s", note.NoteType, note.NoteKey.toString());
        }

        return JsonFileName;
    }

    /**
     * Writes json into the app's private files directory under filename, with no extension added.
     * If the file exists afterwards, a content URI for it from the app's FileProvider authority is
     * added. Any file of the same name is deleted first, so an earlier note's data is not reused.
     */
    private static void addJSONTOURI(String json, Context context, String filename, ArrayList<Uri> uris) {
        File pathDestination = context.getFilesDir();

        FileOutputStream fos = null;
        File FileDestination;

        FileDestination = new File(pathDestination, filename);

        if (FileDestination.exists()) {
            FileDestination.delete();
        }

        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, and it is called twice to get the array
            // and its length.
            fos.write(json.getBytes(), 0, json.getBytes().length);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // Write errors are only printed. The existence check below then decides whether
            // anything is attached.
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (FileDestination.exists())
            uris.add(FileProvider.getUriForFile(context, "nz.co.oblatec.geomastermobile.fileprovider", FileDestination));
    }

    /**
     * Returns true only when the useDefaultSendApplication flag is set, both package and class
     * names were saved, and the package is still installed. In each failing case after the flag
     * check, it shows a toast and clears the flag.
     */
    public static Boolean GetDefaultEmailHandler(Context context){

        SharedPreferences defaultEmailHandler = context.getSharedPreferences("MapState", Context.MODE_PRIVATE);
        Boolean useDefaultApp = defaultEmailHandler.getBoolean("useDefaultSendApplication", false);

        if(useDefaultApp == false) return useDefaultApp;

        String defaultApplicationName = defaultEmailHandler.getString("defaultSendApplicationName", "<null>");
        String defaultPackageContext = defaultEmailHandler.getString("defaultSendApplicationPackageContext", "<null>");
        String defaultPackageClassName = defaultEmailHandler.getString("defaultSendApplicationPackageClassName", "<null>");

        if(defaultPackageContext == "<null>" || defaultPackageClassName == "<null>"){
            ShowDefaultNotFound(context, defaultApplicationName, defaultPackageClassName, defaultEmailHandler);
            return false;
        }

        try {
            // getApplicationInfo is called only for its NameNotFoundException; the saved activity
            // class name itself is not looked up.
            context.getPackageManager().getApplicationInfo(defaultPackageContext, 0);

        } catch (PackageManager.NameNotFoundException e) {  // application not installed/found anymore
            useDefaultApp = false;
            ShowDefaultNotFound(context, defaultApplicationName, defaultPackageClassName, defaultEmailHandler);
        }

        return useDefaultApp;
    }

    /**
     * Clears useDefaultSendApplication with a synchronous commit, so the next
     * GetDefaultEmailHandler call returns false at the flag check without another toast. The saved
     * app names are left in place.
     */
    private static void ShowDefaultNotFound(Context context, String defaultApplicationName, String defaultPackageClassName, SharedPreferences defaultEmailHandler){
        Toast.makeText(context, "Can't find app: " + defaultApplicationName + " (" + defaultPackageClassName + ")", Toast.LENGTH_LONG).show();
        SharedPreferences.Editor edit = defaultEmailHandler.edit();
        edit.putBoolean("useDefaultSendApplication", false);
        edit.commit();
    }

    /**
     * Lists every activity that handles ACTION_SEND with type message/rfc822 and shows them in a
     * dialog. A tap saves the choice to "MapState" and sets useDefaultSendApplication. The method
     * returns true whether or not a dialog was shown; the choice is saved later, in the click
     * listener.
     */
    public Boolean SelectDefaultEmailHandler(final Context context){

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

        // Local row model. Its context field holds the package name, and toString returns the
        // label that ArrayAdapter shows in each row.
        class ListItem {

            public final String name;
            public final Drawable icon;
            public final String context;
            public final String packageClassName;

            public ListItem(String name, Drawable icon, String context, String packageClassName) {
                this.name = name;
                this.icon = icon;
                this.context = context;
                this.packageClassName = packageClassName;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        // The array is filled in the order that queryIntentActivities returns, so an adapter
        // position is also an index into rInfoList, which getView and onClick rely on.
        final ListItem[] rInfoList = new ListItem[matches.size()];

        int i =0;
        for (ResolveInfo rInfo : matches) {
            String packageContext = rInfo.activityInfo.packageName;
            String packageClassName = rInfo.activityInfo.name;
            CharSequence label = rInfo.loadLabel(pm);
            Drawable icon = rInfo.loadIcon(pm);
            //use package context and package class name as identifiers

            rInfoList[i] = new ListItem(label.toString(), icon, packageContext, packageClassName);
            i++;
        }

        class ResolveInfoAdapter extends ArrayAdapter<ListItem> {
            public ResolveInfoAdapter(Context context, int resource, int textViewResourceId, ListItem[] objects) {
                super(context, resource, textViewResourceId, objects);
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                //icon
                int iconSize = (int) (32*context.getResources().getDisplayMetrics().density*0.5f);
                // The list's rows can reuse views, so bounds and the compound drawable are set
                // again on every getView.
                rInfoList[position].icon.setBounds(0, 0, iconSize, iconSize);
                textView.setCompoundDrawables(rInfoList[position].icon, null, null, null);
                textView.setCompoundDrawablePadding((int) (5 * context.getResources().getDisplayMetrics().density*0.5f));
                textView.setTextColor(Color.BLACK);
                return view;
            }
        }

        final ArrayAdapter<ListItem> adapter = new ResolveInfoAdapter(context, android.R.layout.select_dialog_item, android.R.id.text1, rInfoList);

        final SharedPreferences sPrefs = context.getSharedPreferences("MapState", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = null;

        // mContext is null after an earlier dialog was shown, and then no builder is created.
        if (mContext != null) {
            builder = new AlertDialog.Builder(mContext);
        }
        if (builder != null) {
            builder.setTitle("Send mail via:");
            // Cancelling saves nothing, so any earlier default choice stays in effect.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which is the tapped adapter position and indexes rInfoList directly.
                    SharedPreferences.Editor edit = sPrefs.edit();
                    edit.putString("defaultSendApplicationName", rInfoList[which].name);
                    edit.putString("defaultSendApplicationPackageContext", rInfoList[which].context);
                    edit.putString("defaultSendApplicationPackageClassName", rInfoList[which].packageClassName);
                    edit.putBoolean("useDefaultSendApplication", true);
                    edit.commit();

                    dialog.dismiss();

                    if (defaultEmailSelectedCallback != null)
                        defaultEmailSelectedCallback.defaultSelectedCallback();
                }
            });

            AlertDialog ad = builder.create();
            ad.show();
            // Drops the activity reference; later calls on this instance skip the dialog but still
            // return true.
            mContext = null;
        }

        return true;
    }
}
