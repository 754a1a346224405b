/*
 * Pairs an event class code with its description, both passed to the constructor and held in
 * public fields.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

public class NoteClass {
    public String EventClassCode;
    public String EventClassDescription;

    public NoteClass(String EventClassCode, String EventClassDescription) {
        this.EventClassCode = EventClassCode;
        this.EventClassDescription = EventClassDescription;
    }
}
