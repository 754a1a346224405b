/*
 * Represents one field note. It is linked to a stand when StandKey is 0 or more, or to a setting
 * when SettingKey is, and carries text, up to five photo paths, an audio path and an optional
 * shape. Shape type and source are held as ordinals of the nested enums, so checks compare against
 * ordinal(), and getShapeType maps them onto the spatial database's shape kinds. The five photo
 * slots are kept packed from slot 0: addPhoto fills the first empty one and removePhoto shifts
 * later ones down, so positions in getPhotos match slot numbers. encodeToJSON writes the note as
 * one flat JSON object string. It either extends a supplied GeoJSON string or starts from forest
 * plus compartment/stand or block/setting names, which the private getters parse from StandName or
 * SettingName on first use.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nz.co.oblatec.geomastermobile.NotePhoto;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase;
import nz.co.oblatec.geomastermobile.utilities.GISUtils;
import nz.co.oblatec.geomastermobile.utilities.UUIDUtils;

public class Note {
    /**
     * -1 marks the note as not tied to a stand or setting; isStandNote and isSettingNote only test
     * for a value of 0 or more.
     */
    public int StandKey = -1;
    public int SettingKey = -1;
    /**
     * These location parts stay null until a getter parses StandName or SettingName; while a field
     * is still null, each call to its getter tries the parse again.
     */
    private String forest;
    private String compartment;
    private String stand;
    private String harvestArea;
    private String block;
    private String setting;


    public String SettingName;
    public String User;
    /**
     * Milliseconds since the epoch, taken when the object is created; encodeToJSON turns it back
     * into a Date.
     */
    public long NoteDate = new Date().getTime();
    public UUID NoteKey = UUIDUtils.emptyUUID();
    public String NoteType = "";
    public String NoteClass = "";
    public String Location = "";
    public String Text = "";
    /**
     * Slots hold "" when empty, and the photo methods rely on empty slots only ever coming after
     * all filled ones.
     */
    public String PhotoLocation0 = "";
    public String PhotoLocation1 = "";
    public String PhotoLocation2 = "";
    public String PhotoLocation3 = "";
    public String PhotoLocation4 = "";
    public String AudioLocation = "";
    /**
     * Ordinal of JSONShapeType, and ShapeSource below is an ordinal of JSONShapeSource; reordering
     * the enum constants would change what stored numbers mean and which entries
     * getSourceAndTypeText indexes.
     */
    public int ShapeType = JSONShapeType.UNKNOWN.ordinal();
    public int ShapeSource = JSONShapeSource.UNKNOWN.ordinal();
    public String StandName = "";
    public Boolean Selected = false;


    public enum JSONShapeType {
        // If it's UNKNOWN it's not a shape note
        UNKNOWN, // 0
        POINT, // 1
        LINE, // 2
        POLYGON, // 3
        PROFILE // 4
    }

    public enum JSONShapeSource {
        UNKNOWN,
        DRAWN,
        GPS
    }


    public boolean isShapeNote() {
        return ShapeType != JSONShapeType.UNKNOWN.ordinal();
    }


    public boolean isStandNote() {
        return this.StandKey >= 0;
    }


    public boolean isSettingNote() {
        return this.SettingKey >= 0;
    }


    /**
     * True only for a LINE shape whose source is GPS; a drawn line gives false.
     */
    public boolean isGPSTrackNote() {
        return ShapeType == JSONShapeType.LINE.ordinal() && ShapeSource == JSONShapeSource.GPS.ordinal();
    }


    /**
     * True only for a PROFILE shape that was DRAWN; a PROFILE with any other source gives false.
     */
    public boolean isDEMProfileNote() {
        return ShapeType == JSONShapeType.PROFILE.ordinal() && ShapeSource == JSONShapeSource.DRAWN.ordinal();
    }


    /**
     * Counts non-empty slots; with packed slots this is also the index of the first free slot.
     */
    public int getPhotoCount() {
        int photoCount = 0;
        if (!PhotoLocation0.isEmpty()) {
            photoCount++;
        }
        if (!PhotoLocation1.isEmpty()) {
            photoCount++;
        }
        if (!PhotoLocation2.isEmpty()) {
            photoCount++;
        }
        if (!PhotoLocation3.isEmpty()) {
            photoCount++;
        }
        if (!PhotoLocation4.isEmpty()) {
            photoCount++;
        }

        return photoCount;
    }


    /**
     * When all five slots are full, the path is not stored and nothing signals it.
     */
    public void addPhoto(String photoPath) {
        // Insert into the next 'free' slot
        if (PhotoLocation0.isEmpty()) {
            PhotoLocation0 = photoPath;
        } else if (PhotoLocation1.isEmpty()) {
            PhotoLocation1 = photoPath;
        } else if (PhotoLocation2.isEmpty()) {
            PhotoLocation2 = photoPath;
        } else if (PhotoLocation3.isEmpty()) {
            PhotoLocation3 = photoPath;
        } else if (PhotoLocation4.isEmpty()) {
            PhotoLocation4 = photoPath;
        }
    }


    /**
     * index counts positions in getPhotos, which skips empty slots, so it equals the slot number
     * while slots are packed; only the first matching path is removed, and a path not found
     * changes nothing.
     */
    public void removePhoto(String photoPath) {
        int index = 0;
        for (NotePhoto notePhoto : getPhotos()) {
            if (notePhoto.photoPath.equals(photoPath)) {
                removePhoto(index);
                break;
            }
            index++;
        }
    }


    /**
     * Shifts every later slot down by one and clears slot 4, keeping the slots packed; for example
     * slots a, b, c, "", "" with index 1 become a, c, "", "", "". An index outside 0 to 4 matches
     * no case and changes nothing.
     */
    public void removePhoto(int index) {
        switch (index) {
            case 0:
                PhotoLocation0 = PhotoLocation1;
                PhotoLocation1 = PhotoLocation2;
                PhotoLocation2 = PhotoLocation3;
                PhotoLocation3 = PhotoLocation4;
                PhotoLocation4 = "";
                break;
            case 1:
                PhotoLocation1 = PhotoLocation2;
                PhotoLocation2 = PhotoLocation3;
                PhotoLocation3 = PhotoLocation4;
                PhotoLocation4 = "";
                break;
            case 2:
                PhotoLocation2 = PhotoLocation3;
                PhotoLocation3 = PhotoLocation4;
                PhotoLocation4 = "";
                break;
            case 3:
                PhotoLocation3 = PhotoLocation4;
                PhotoLocation4 = "";
                break;
            case 4:
                PhotoLocation4 = "";
                break;
        }
    }


    /**
     * Builds a new list in slot order, leaving out empty slots.
     */
    public List<NotePhoto> getPhotos() {
        List<NotePhoto> photos = new ArrayList<>();
        if (!PhotoLocation0.isEmpty())
            photos.add(new NotePhoto(PhotoLocation0));
        if (!PhotoLocation1.isEmpty())
            photos.add(new NotePhoto(PhotoLocation1));
        if (!PhotoLocation2.isEmpty())
            photos.add(new NotePhoto(PhotoLocation2));
        if (!PhotoLocation3.isEmpty())
            photos.add(new NotePhoto(PhotoLocation3));
        if (!PhotoLocation4.isEmpty())
            photos.add(new NotePhoto(PhotoLocation4));

        return photos;
    }


    /**
     * PROFILE is stored as a line shape; UNKNOWN and any unlisted value fall back to POINT.
     */
    public NotesSpatialDatabase.ShapeType getShapeType() {
        if (ShapeType == JSONShapeType.POINT.ordinal())
            return NotesSpatialDatabase.ShapeType.POINT;
        else if (ShapeType == JSONShapeType.LINE.ordinal() || ShapeType == JSONShapeType.PROFILE.ordinal())
            return NotesSpatialDatabase.ShapeType.LINE;
        else if (ShapeType == JSONShapeType.POLYGON.ordinal())
            return NotesSpatialDatabase.ShapeType.POLYGON;

        return NotesSpatialDatabase.ShapeType.POINT;
    }


    /**
     * With a non-empty geoJSON, its last character is dropped and shapetype and shapesource are
     * appended as quoted numbers, e.g. ShapeType 3 and ShapeSource 1 add
     * ,"shapetype":"3","shapesource":"1". Otherwise the object opens with forest, compartment and
     * stand for a stand note, or forest, block and setting for a setting note. The stand form wins
     * when both keys are set. The note fields then follow after a comma, and the closing brace is
     * added last.
     */
    public String encodeToJSON(String geoJSON) {
        // A fixed English locale keeps the %d numbers in ASCII digits whatever the device locale
        // is.
        Locale locale = new Locale("en");
        String jsonInput = "";
        if (geoJSON != null && !geoJSON.isEmpty()) {
            // Remove the last character ("}") in order to add the shape type and shape source
            jsonInput = String.format("%s%s%s", geoJSON.substring(0, geoJSON.length() - 1), String.format(locale, ",\"shapetype\":\"%d\"", ShapeType), String.format(locale, ",\"shapesource\":\"%d\"", ShapeSource));
        } else {
            // Create the location text of the JSON string
            if (isStandNote())
                jsonInput = String.format(locale, "{\"forest\":\"%s\",\"compartment\":\"%s\",\"stand\":\"%s\"", getForest(), getCompartment(), getStand());
            else if (isSettingNote())
                jsonInput = String.format(locale, "{\"forest\":\"%s\",\"block\":\"%s\",\"setting\":\"%s\"", getForest(), getBlock(), getSetting());
        }

        // Only the file name of each photo is written, so "/x/y/p1.jpg" becomes "p1.jpg"; an empty
        // slot gives an empty string. JSONObject.quote adds the quotes and escapes quotes,
        // backslashes and line breaks in the user, location, type, class and text values.
        ArrayList<String> strings = new ArrayList<>(Arrays.asList(jsonInput, String.format(locale, "\"key\":\"%s\"", NoteKey.toString()), String.format(locale, "\"user\":%s", JSONObject.quote(User)), String.format(locale, "\"location\":%s", JSONObject.quote(Location)),
                String.format(locale, "\"date\":\"%s\"", Stand.DateToString(new Date(NoteDate))), String.format(locale, "\"type\":%s", JSONObject.quote(NoteType)), String.format(locale, "\"noteclass\":%s", JSONObject.quote(NoteClass)), String.format(locale, "\"text\":%s", JSONObject.quote(Text)),
                String.format(locale, "\"photo0\":\"%s\"", (new File(PhotoLocation0)).getName()), String.format(locale, "\"photo1\":\"%s\"", (new File(PhotoLocation1)).getName()), String.format(locale, "\"photo2\":\"%s\"", (new File(PhotoLocation2)).getName()), String.format(locale, "\"photo3\":\"%s\"", (new File(PhotoLocation3)).getName()),
                String.format(locale, "\"photo4\":\"%s\"", (new File(PhotoLocation4)).getName())));
        jsonInput = TextUtils.join(",", strings);

        return jsonInput + "}";
    }


    /**
     * ShapeSource and ShapeType index the enum values() arrays, so a stored number outside the
     * enum's range throws ArrayIndexOutOfBoundsException; trim strips the edge spaces left when a
     * helper returns empty text.
     */
    public String getSourceAndTypeText() {
        return String.format(new Locale("en"), "%s %s Note", GISUtils.getShapeSourceTextFromShapeSource(JSONShapeSource.values()[ShapeSource]), GISUtils.getShapeTextFromShapeType(JSONShapeType.values()[ShapeType])).trim();
    }


    /**
     * Parses StandName first and falls back to SettingName only when StandName is empty; when the
     * chosen name lacks the expected number of parts, forest stays null and null is returned.
     */
    private String getForest() {
        if (forest == null) {
            // Find Forest name from Stand name or Setting name
            if (!StandName.isEmpty()) {
                getForestComptStandFromStandName();
            } else if (!SettingName.isEmpty()) {
                getForestBlockHaSettingFromSettingName();
            }
        }
        return forest;
    }


    /**
     * One parse fills forest, compartment and stand together, so a later getter for a sibling
     * field returns the cached value without parsing again.
     */
    private String getCompartment() {
        if (compartment == null) {
            // Find Compartment name from Stand name
            if (!StandName.isEmpty())
                getForestComptStandFromStandName();
        }
        return compartment;
    }


    private String getStand() {
        if (stand == null) {
            // Find Stand name from Stand name
            if (!StandName.isEmpty())
                getForestComptStandFromStandName();
        }
        return stand;
    }


    /**
     * Parsing SettingName fills forest, block, harvest area and setting in one call, so whichever
     * of these getters runs first does the work for the rest.
     */
    private String getBlock() {
        if (block == null) {
            // Find Block name from Setting name
            if (!SettingName.isEmpty())
                getForestBlockHaSettingFromSettingName();
        }
        return block;
    }


    private String getHarvestArea() {
        if (harvestArea == null) {
            // Find Harvest area name from Setting name
            if (!SettingName.isEmpty())
                getForestBlockHaSettingFromSettingName();
        }
        return harvestArea;
    }


    private String getSetting() {
        if (setting == null) {
            // Find Setting name from Setting name
            if (!SettingName.isEmpty())
                getForestBlockHaSettingFromSettingName();
        }
        return setting;
    }


    /**
     * Splits on "/" and needs exactly three parts, e.g. "F1/12/3" gives forest F1, compartment 12
     * and stand 3; any other part count leaves all three fields unchanged.
     */
    private void getForestComptStandFromStandName() {
        if (!StandName.isEmpty()) {
            String[] names = StandName.split("/");
            if (names.length == 3) {
                forest = names[0];
                compartment = names[1];
                stand = names[2];
            }
        }
    }


    /**
     * Needs exactly four parts, e.g. "F1/B2/H3/S4" gives forest F1, block B2, harvest area H3 and
     * setting S4; one part more or fewer leaves the fields unchanged.
     */
    private void getForestBlockHaSettingFromSettingName() {
        if (!SettingName.isEmpty()) {
            String[] names = SettingName.split("/");
            if (names.length == 4) {
                forest = names[0];
                block = names[1];
                harvestArea = names[2];
                setting = names[3];
            }
        }
    }
}
