/*
 * Offers one static method that takes a note, its shape geometry and a file name, with an empty
 * body that returns nothing.
 */
package nz.co.oblatec.geomastermobile.utilities;

import com.esri.core.geometry.Geometry;

import nz.co.oblatec.geomastermobile.DataAccess.Note;

public class ShapeNoteGeoJsonConverter
{

    // Does nothing yet
    public static void ConvertNote (Note spatialNote,
                                    Geometry noteShape,
                                    String filename)
    {
    }
}
