package nz.co.oblatec.geomastermobile.utilities;

import android.app.Application;
import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import nz.co.oblatec.geomastermobile.ApplicationState;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.NotesSpatialDatabase;
import nz.co.oblatec.geomastermobile.SpatialDataAccess.SpatialNotesService;

/**
 * This class renders note shapes (point, linestring, polygon) onto the graphics layer.
 */

public class ShapeNotesMapRenderer
{

    // Spatial Notes
    private WeakReference<GraphicsLayer> noteGraphicsLayerRef;
    /**
     * Stays null if ApplicationState supplies no service. Every draw method then does nothing.
     */
    private SpatialNotesService notesSpatialDb;

    // Marker symbols for the different shapes
    private SimpleMarkerSymbol mPointMarkerSymbol = new SimpleMarkerSymbol(Color.CYAN, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
    private SimpleLineSymbol mPolylineMarkerSymbol = new SimpleLineSymbol(Color.CYAN, 3, SimpleLineSymbol.STYLE.SOLID);
    private SimpleFillSymbol mPolygonFillSymbol;

    // Constructor
    public ShapeNotesMapRenderer(Application app, GraphicsLayer gLayer)
    {
        // Constructor - get the notes spatial database object
        noteGraphicsLayerRef = new WeakReference<>(gLayer);

        notesSpatialDb = ((ApplicationState) app).getSpatialNotesService();

        // Set up the marker symbols for ploygons and linestrings
        SimpleLineSymbol lineSym = new SimpleLineSymbol(Color.CYAN, 2, SimpleLineSymbol.STYLE.SOLID);
        mPolygonFillSymbol = new SimpleFillSymbol(Color.CYAN, SimpleFillSymbol.STYLE.NULL);
        // STYLE.NULL leaves polygons unfilled, so only the 2px cyan outline is drawn.
        mPolygonFillSymbol.setOutline(lineSym);

    }


    /**
     * Draws each of the shape types onto the provided graphics layer
      */
    public void DrawNoteShapes()
    {
        // The layer is only weakly held and may already be collected.
        GraphicsLayer gLayer = noteGraphicsLayerRef.get();

        // If the layer is gone, nothing is cleared or drawn.
        if (gLayer != null)
        {

            // Remove the existing shapes
            gLayer.removeAll();


            // Draw each of the shape types (point, line, poly)
            DrawPoints();
            // Lines and polygons are added after the points, in this fixed order. Each type
            // queries the service separately.
            DrawLines();
            DrawPolygons();

        }

    }






    private void DrawPoints()
    {

        // Without a service, points are skipped but the layer stays cleared.
        if (notesSpatialDb != null)
        {
            ArrayList<Geometry> notePoints = notesSpatialDb.getNoteShapes(NotesSpatialDatabase.ShapeType.POINT);
            GraphicsLayer gLayer = noteGraphicsLayerRef.get();

            // An empty list adds nothing, so the cleared layer simply stays empty for this type.
            for (Geometry geom : notePoints)
            {
                Graphic graphic = new Graphic(geom, mPointMarkerSymbol);
                gLayer.addGraphic(graphic);
            }

        }
    }




    private void DrawLines()
    {

        // Skips line drawing alone. The other shape types still draw independently.
        if (notesSpatialDb == null)
        {
            return;
        }

        // Get the line shapes and draw onto the graphics layer
        ArrayList<Geometry> noteLines = notesSpatialDb.getNoteShapes(NotesSpatialDatabase.ShapeType.LINE);
        GraphicsLayer gLayer = noteGraphicsLayerRef.get();

        for(Geometry geom : noteLines)
        {
            Graphic graphic = new Graphic(geom, mPolylineMarkerSymbol);
            gLayer.addGraphic(graphic);
        }

    }


    private void DrawPolygons()
    {

        if (notesSpatialDb == null)
        {
            return;
        }

        // Get the polygon shapes and draw onto the graphics layer
        ArrayList<Geometry> notePolygons = notesSpatialDb.getNoteShapes(NotesSpatialDatabase.ShapeType.POLYGON);
        GraphicsLayer gLayer = noteGraphicsLayerRef.get();

        for(Geometry geom : notePolygons)
        {
            Graphic graphic = new Graphic(geom,mPolygonFillSymbol);
            gLayer.addGraphic(graphic);
        }

    }

}
