/*
 * Pairs a note photo's file path with its list selection flag.
 */
package nz.co.oblatec.geomastermobile;

public class NotePhoto {
    public String photoPath;
    public boolean selected;

    public NotePhoto(String photoPath)
    {
        this.photoPath = photoPath;
    }

}
