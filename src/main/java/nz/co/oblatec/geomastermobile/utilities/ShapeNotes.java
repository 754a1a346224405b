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
 * Draws note shapes from the spatial notes service onto a graphics layer. The layer is held
 * weakly, so this object does not keep it alive.
 */
public class ShapeNotes
{
    // Spatial Notes
    private WeakReference<GraphicsLayer> noteGraphicsLayerRef;
    private SpatialNotesService notesSpatialDb;

    // Marker symbols for the different shapes
    private SimpleMarkerSymbol mPointMarkerSymbol = new SimpleMarkerSymbol(Color.CYAN, 20, SimpleMarkerSymbol.STYLE.CIRCLE);
    private SimpleLineSymbol mPolylineMarkerSymbol = new SimpleLineSymbol(Color.CYAN, 3, SimpleLineSymbol.STYLE.SOLID);
    private SimpleFillSymbol mPolygonFillSymbol;

    // Constructor
    public ShapeNotes(Application app, GraphicsLayer gLayer)
    {
        // Constructor - get the notes spatial database object
        noteGraphicsLayerRef = new WeakReference<>(gLayer);

        // The Application must be an ApplicationState. Any other type throws ClassCastException
        // here.
        notesSpatialDb = ((ApplicationState) app).getSpatialNotesService();

        // Set up the marker symbols for ploygons and linestrings
        SimpleLineSymbol lineSym = new SimpleLineSymbol(Color.CYAN, 2, SimpleLineSymbol.STYLE.SOLID);
        // STYLE.NULL leaves the interior unfilled, so only the 2px cyan outline shows and the map
        // beneath stays visible.
        mPolygonFillSymbol = new SimpleFillSymbol(Color.CYAN, SimpleFillSymbol.STYLE.NULL);
        mPolygonFillSymbol.setOutline(lineSym);

    }


    /**
     * Draws each of the shape types onto the provided graphics layer
      */
    public void DrawNoteShapes()
    {
        // Clearing the layer first means each call redraws from the service instead of stacking
        // duplicate graphics.
        GraphicsLayer gLayer = noteGraphicsLayerRef.get();

        // Remove the existing shapes
        gLayer.removeAll();


        // Draw each of the shape types (point, line, poly)
        DrawPoints();
        // Lines and polygons are added after the points, in this fixed order.
        DrawLines();
        DrawPolygons();

    }






    private void DrawPoints()
    {
        // Each draw method queries the service for one shape type. An empty list adds nothing.
        ArrayList<Geometry> notePoints = notesSpatialDb.getNoteShapes(NotesSpatialDatabase.ShapeType.POINT);

        GraphicsLayer gLayer = noteGraphicsLayerRef.get();

        // Each geometry of a type gets the same shared symbol instance.
        for(Geometry geom:notePoints)
        {
            Graphic graphic = new Graphic(geom, mPointMarkerSymbol);
            gLayer.addGraphic(graphic);
        }

    }




    private void DrawLines()
    {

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
