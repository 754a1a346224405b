/*
 * Builds and persists the per-region list of map layers. GetLayerConfigs scans a region directory
 * under the basemap root for .geodatabase feature tables and .tpk tile packages, then reconciles
 * that default list with the region's _LayerConfig.xml file in the storage directory's
 * Configuration folder. Layers whose files or tables have gone are dropped, new ones are appended,
 * and the result is written back by SaveLayerConfigs. When that file is first created, an optional
 * layer.order file reorders the list through ApplyLayerOrderForRegion, which re-enters
 * GetLayerConfigs. The private methods below serialize and pull-parse the XML.
 */
package nz.co.oblatec.geomastermobile.rasterMapDataAccess;

import android.os.Environment;
import android.util.Xml;

import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.oblatec.geomastermobile.utilities.LayerOrderFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RasterMapService
{
    /**
     * Name of the optional file in a region directory that lists layers in display order; it is
     * read through LayerOrderFile.
     */
    public static final String LAYER_ORDER_FILENAME = "layer.order";

    /**
     * basemapRootDirectory holds one subdirectory per region plus an optional Basemap.tpk.
     * storageDirectory holds the Configuration folder with the per-region XML files.
     */
    private String basemapRootDirectory, storageDirectory;

    public RasterMapService(String baseMapRootDirectory, String dirName)
    {
        basemapRootDirectory = baseMapRootDirectory;
        storageDirectory = dirName;
    }

    // A helper method
    public static List<String> GetMapDirectories(String rootDirectory)
    {
        // Lists the names, not paths, of the immediate subdirectories of rootDirectory. A null
        // root gives an empty list, and so does a missing or unreadable directory, since listFiles
        // then returns null.
        List<String> maps = new ArrayList<String>();

        if(rootDirectory != null)
        {
            File baseDirectory = new File(rootDirectory);

            File[] fileList = baseDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });

            if(fileList != null)
            {
                // Sorting by File path gives a stable order, because listFiles promises none.
                Arrays.sort(fileList);
                for(File file :  fileList)
                {
                    maps.add(file.getName());
                }
            }
        }

        return maps;
    }

    /**
     * Returns true only when rootDirectory/mapName exists and directly holds at least one regular
     * file whose name ends in .tpk or .geodatabase (case-sensitive). Subdirectories are not
     * searched.
     */
    public static boolean DirectoryExistsAndContainsMaps(String rootDirectory, String mapName)
    {
        File baseDirectory = new File(rootDirectory);

        File  targetDirectory = new File(baseDirectory + "/" + mapName);
        if(targetDirectory.exists() == false)
        {
            return false;
        }

        File[] fileList = targetDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return (f.isFile() && f.getName().endsWith(".tpk"))
                        || f.isFile() && f.getName().endsWith(".geodatabase");
            }
        });
        return fileList != null && fileList.length > 0;
    }

    /**
     * The defaults are scanned from the region directory first, because every branch below needs
     * them to prune, extend or replace the saved list.
     */
    public List<MapLayerConfig> GetLayerConfigs(String regionName)
    {
        boolean changesApplied = false;
        List<MapLayerConfig> mapLayerConfigs = new ArrayList<MapLayerConfig>();
        List<MapLayerConfig> defaultLayerConfigs = GetDefaultLayerConfig(regionName);

        // When external storage is not mounted, nothing is read or written, and the empty list is
        // returned rather than the defaults.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File mapConfigDirectory = getMapConfigurationDirectory();
            String configFileName = regionName + "_LayerConfig.xml";
            File mapLayerConfigFile = new File(mapConfigDirectory, configFileName);

            if(mapLayerConfigFile.exists())
            {
                try
                {
                    // Any exception here, including a NumberFormatException from a malformed
                    // Opacity value that LoadLayerConfigs does not catch, lands in the catch below
                    // and resets the file to the defaults.
                    mapLayerConfigs = LoadLayerConfigs(mapLayerConfigFile);
                    if(mapLayerConfigs != null)
                    {
                        // changesApplied records whether any saved layer was dropped, so that the
                        // file is rewritten only when the list differs from what was loaded.
                        changesApplied = RemoveMissingLayers(mapLayerConfigs, defaultLayerConfigs);
                    }

                    boolean newLayersAdded = AddNewLayers(mapLayerConfigs, defaultLayerConfigs);
                    // Make sure to save the layer configuration file if there are changes
                    if(changesApplied || newLayersAdded)
                    {
                        SaveLayerConfigs(mapLayerConfigs, regionName);
                    }
                }
                catch (Exception ex)
                {
                    // Fall back to the default layers and overwrite the configuration file with them
                    mapLayerConfigs = defaultLayerConfigs;
                    SaveLayerConfigs(defaultLayerConfigs, regionName);
                }
            }
            else
            {
                // If we didnt load the layer config from the configuration file, we will load default layer configs
                mapLayerConfigs = defaultLayerConfigs;
                // Save the default layers to the configuration file
                SaveLayerConfigs(mapLayerConfigs, regionName);

                // Apply Layer order if there is a layer order file for the region in the region directory
                File mapDirectory = GetMapDirectory(regionName);
                // The order file sits next to the map data in the region directory, not with the
                // XML configuration.
                File layerOrderFile = new File(mapDirectory, LAYER_ORDER_FILENAME);
                if(layerOrderFile.exists() && mapLayerConfigFile.exists())
                {
                    // ApplyLayerOrderForRegion calls GetLayerConfigs again. The defaults were
                    // saved just above, so that nested call finds the file and loads it instead of
                    // coming back into this branch; when they could not be saved, the order is not
                    // applied.
                    mapLayerConfigs = ApplyLayerOrderForRegion(regionName);
                    // An order file that cannot be read leaves the defaults.
                    if (mapLayerConfigs == null) mapLayerConfigs = defaultLayerConfigs;
                    // Save the newly ordered layers to the configuration file
                    SaveLayerConfigs(mapLayerConfigs, regionName);
                }
            }
        }

        return mapLayerConfigs;
    }

    /**
     * Reports whether the region directory has a layer.order file, without reading it.
     */
    public Boolean LayerOrderFileExistsForRegion(String regionName)
    {
        File mapDirectory = GetMapDirectory(regionName);
        final File layerOrderFile = new File(mapDirectory, LAYER_ORDER_FILENAME);
        return layerOrderFile.exists();
    }

    /**
     * Reorders the region's current layers by the layer.order file. First come the current layers
     * that match an order entry, in the order file's sequence, then any further order entries
     * matched from the current layers. Current layers with no match in the order file are left out
     * of the result. Returns null when there is no order file or it cannot be read.
     */
    public List<MapLayerConfig> ApplyLayerOrderForRegion(String regionName)
    {
        File mapDirectory = GetMapDirectory(regionName);
        File layerOrderFile = new File(mapDirectory, LAYER_ORDER_FILENAME);
        if(layerOrderFile.exists())
        {
            LayerOrderFile orderReader = new LayerOrderFile(layerOrderFile.getAbsolutePath());
            try
            {
                List<MapLayerConfig> orderedLayerConfigs = orderReader.getLayerOrder();
                // This calls back into GetLayerConfigs, which loads or builds the saved list.
                List<MapLayerConfig> originalLayerConfigs = GetLayerConfigs(regionName);

                List<MapLayerConfig> newLayerConfigs = new ArrayList<MapLayerConfig>();

                 // First get the layers in the given ordered list
                int i =0;
                // i counts the entries added so far, so add(i, ...) always appends. For example,
                // after two matches i is 2 and the third match goes to index 2.
                for (MapLayerConfig orderedLayerConfig : orderedLayerConfigs)
                {
                    MapLayerConfig configInList = getMatchingLayerConfigFromList(orderedLayerConfig, originalLayerConfigs);
                    if (configInList != null) {
                        // contains uses MapLayerConfig.equals, so an order file that lists the
                        // same layer twice (same base file name, layer name and table name,
                        // ignoring case) yields it only once.
                        if (!newLayerConfigs.contains(configInList)) {
                            newLayerConfigs.add(i, configInList);
                            i++;
                        }
                    }
                }

                // Next, add the ordered entries matched by the original layers that are not in the list yet
                for (MapLayerConfig originalConfig: originalLayerConfigs)
                {
                    // Matching runs the other way here: the original is the target, so an order
                    // entry whose file name ends with the original's file name is returned and
                    // takes on the original's visibility and opacity. It is skipped if an equal
                    // layer was already added in the first pass.
                    MapLayerConfig configInList = getMatchingLayerConfigFromList(originalConfig, orderedLayerConfigs);
                    if(configInList != null)
                    {
                        if (!newLayerConfigs.contains(configInList)) {
                            newLayerConfigs.add(i,configInList);
                            i ++;
                        }
                    }
                }

                return  newLayerConfigs;
            }
            catch (IOException e)
            {
                // A failure to read the order file is reported as null, and GetLayerConfigs then
                // keeps the defaults.
                return null;
            }

        }
        return null;
    }

    /**
     * Returns the first entry in configList whose file name ends with targetConfig's file name and
     * whose layer name equals targetConfig's, both ignoring case. For example, a list entry
     * /maps/North/Roads.tpk matches a target roads.tpk. The found entry is changed in place: its
     * visibility and opacity are overwritten with the target's, so the list passed in is mutated.
     * Returns null when nothing matches.
     */
    private MapLayerConfig getMatchingLayerConfigFromList(MapLayerConfig targetConfig, List<MapLayerConfig> configList)
    {
        for (MapLayerConfig configFromlist: configList)
        {
            if (configFromlist.FileName.toLowerCase().endsWith(targetConfig.FileName.toLowerCase())
                    && configFromlist.LayerName.equalsIgnoreCase(targetConfig.LayerName))
            {
                // Copy the all the flags
                configFromlist.setVisbile(targetConfig.Visible);
                configFromlist.setLayerOpacity(targetConfig.LayerOpacity);
                return configFromlist;
            }
        }

        return null;
    }


    /**
     * Looks for Basemap.tpk in the parent of the region directory, which is the basemap root, and
     * wraps it as a visible, fully opaque tile layer named Basemap. Returns null when storage is
     * not mounted or the file is absent. This layer is not part of the region's saved list.
     */
    public MapLayerConfig GetBasemapConfig(String regionName)
    {
        MapLayerConfig baseMapConfig = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File mapDirectory = GetMapDirectory(regionName);
            String parentDir = mapDirectory.getParent();
            if(parentDir != null)
            {
                File parent = new File(parentDir);
                File baseMapFile = new File(parent, "Basemap.tpk");
                if(baseMapFile.exists())
                {
                    baseMapConfig = new MapLayerConfig(baseMapFile.getAbsolutePath(), "Basemap", true, 1.0f);
                }
            }
        }

        return baseMapConfig;
    }

    /**
     * Builds the layer list implied by the files in the region directory. It makes one
     * FeatureTable entry for each table with geometry in each .geodatabase file, taking the files
     * in sorted order, followed by one TilePackage entry for each .tpk file, also sorted. All
     * entries start visible with opacity 1.0. A missing region directory makes listFiles return
     * null and gives an empty list.
     */
    private List<MapLayerConfig> GetDefaultLayerConfig(String regionName)
    {
        ArrayList<MapLayerConfig> mapLayerConfigs = new ArrayList<MapLayerConfig>();
         // Get geodatabase Layer configs
        File mapDirectory =  GetMapDirectory(regionName);
        File[] geoDatabaseNames = mapDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return (f.isFile() && f.getName().endsWith(".geodatabase"));
            }
        });
        if(geoDatabaseNames != null)
        {
            Arrays.sort(geoDatabaseNames);
            for (File geoDatabaseFile : geoDatabaseNames)
            {
                // listFiles has just returned this file, so this check only matters if the file is
                // removed in between.
                if(geoDatabaseFile.exists())
                {
                    getLayersInGeoDatabase(geoDatabaseFile.getAbsolutePath(), mapLayerConfigs);
                }
            }
        }

        // Get tile package configs...
        File[] tilePackages = mapDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return (f.isFile() && f.getName().endsWith(".tpk"));
            }
        });
        if(tilePackages != null)
        {
            Arrays.sort(tilePackages);
            for (File file : tilePackages)
            {
                String tileLayerName = file.getName();
                // Drops the four characters of .tpk, so Roads.tpk becomes the layer name Roads;
                // the filter above guarantees the suffix.
                tileLayerName = tileLayerName.substring(0, tileLayerName.length() - 4); // Remove extension
                mapLayerConfigs.add(new MapLayerConfig(file.getAbsolutePath(), tileLayerName, true, 1.0f));
            }
        }

        return mapLayerConfigs;
    }


    /**
     * Appends one FeatureTable config to mapLayerConfigs for each table of the geodatabase that
     * has geometry; non-spatial tables are skipped. Each config uses the feature service layer
     * name as LayerName and the table name as TableName. A file that cannot be opened adds
     * nothing, and an opened geodatabase is disposed even if listing its tables throws.
     */
    private void getLayersInGeoDatabase(String geoDatabaseFileName, ArrayList<MapLayerConfig> mapLayerConfigs)
    {
        Geodatabase geoDatabase = null;
        try
        {
            geoDatabase = new Geodatabase(geoDatabaseFileName);
        }
        catch (Exception ex)
        {
            // An unreadable geodatabase contributes no layers
        }

        if(geoDatabase != null)
        {
            try
            {
                List<GeodatabaseFeatureTable> tables = geoDatabase.getGeodatabaseTables();
                for (GeodatabaseFeatureTable geoTable : tables)
                {
                    if (geoTable.hasGeometry())
                    {
                        mapLayerConfigs.add(new MapLayerConfig(geoDatabaseFileName, geoTable.getFeatureServiceLayerName(), geoTable.getTableName(), true, 1.0f));
                    }
                }
            }
            finally
            {
                geoDatabase.dispose();
            }
        }
    }

    /**
     * Writes the list as a Layers root holding Layer elements, each with FileName, Name,
     * TableName, Visible, Opacity and LayerType children; this is the shape readFeed and readLayer
     * parse back. The whole document is built in memory before the file is opened, so a serializer
     * error leaves the old file untouched. Errors are printed and swallowed, so callers cannot
     * tell whether the file was written.
     */
    public void SaveLayerConfigs(List<MapLayerConfig> mapLayerConfigs, String regionName)
    {
        try
        {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();

            xmlSerializer.setOutput(stringWriter);
            // Open Eventing
            xmlSerializer.startDocument("UTF-8", true);

            xmlSerializer.startTag(null, "Layers");

            for(MapLayerConfig config : mapLayerConfigs)
            {
                xmlSerializer.startTag(null, "Layer");

                xmlSerializer.startTag(null, "FileName");
                xmlSerializer.text(config.FileName);
                xmlSerializer.endTag(null, "FileName");

                xmlSerializer.startTag(null, "Name");
                xmlSerializer.text(config.LayerName);
                xmlSerializer.endTag(null, "Name");

                // Tile package configs carry an empty TableName from their constructor, so an
                // empty TableName element is written for them.
                xmlSerializer.startTag(null, "TableName");
                xmlSerializer.text(config.TableName);
                xmlSerializer.endTag(null, "TableName");

                xmlSerializer.startTag(null, "Visible");
                // Written as True or False; readVisible treats only the exact text True as
                // visible.
                if(config.Visible)
                {
                    xmlSerializer.text("True");
                }
                else
                {
                    xmlSerializer.text("False");
                }
                xmlSerializer.endTag(null, "Visible");

                xmlSerializer.startTag(null, "Opacity");
                // Float.toString output such as 0.5 or 1.0 is what readOpacity parses back with
                // Float.parseFloat.
                xmlSerializer.text(Float.toString(config.LayerOpacity));
                xmlSerializer.endTag(null, "Opacity");

                xmlSerializer.startTag(null, "LayerType");
                if(config.MapLayerType == MapLayerConfig.LayerType.TilePackage)
                {
                    xmlSerializer.text("TilePackage");
                }
                else if (config.MapLayerType == MapLayerConfig.LayerType.FeatureTable)
                {
                    xmlSerializer.text("FeatureTable");
                }
                else
                {
                    // An Unknown or null type gets an empty element, which readLayerType maps to
                    // Unknown and readLayer turns into a null entry.
                    xmlSerializer.text("");
                }
                xmlSerializer.endTag(null, "LayerType");

                xmlSerializer.endTag(null, "Layer");
            }

            xmlSerializer.endTag(null, "Layers");
            // Close eventing
            xmlSerializer.endDocument();
            // Write xml
            xmlSerializer.flush();
            String dataWrite = stringWriter.toString();

            File mapConfigurationDirectory = getMapConfigurationDirectory();
            String configFileName = regionName + "_LayerConfig.xml";
            File mapLayerConfigFile = new File(mapConfigurationDirectory, configFileName);

            // FileOutputStream truncates an existing file, so each save replaces the whole
            // configuration.
            FileOutputStream fileOutputStream = new FileOutputStream(mapLayerConfigFile);
            fileOutputStream.write(dataWrite.getBytes());
            fileOutputStream.close();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes two kinds of entry from mapLayerConfigs in place: each entry whose file no longer
     * exists, and each FeatureTable entry whose exact file and table name pair is absent from the
     * freshly scanned defaults, such as a table dropped from a geodatabase that is still on disk.
     * Removal waits for a second loop, because removing from the list while iterating it would
     * throw ConcurrentModificationException. Returns true if anything was removed.
     */
    private boolean RemoveMissingLayers(List<MapLayerConfig> mapLayerConfigs, List<MapLayerConfig> defaultLayerConfigs)
    {
        boolean changesMade = false;
        List<MapLayerConfig> layersToRemove = new ArrayList<MapLayerConfig>();

        // Go through the list of layers loaded from the configuration file
        for (MapLayerConfig config : mapLayerConfigs)
        {
            // Make sure the filename exists
            File layerFile = new File(config.FileName);
            if(layerFile.exists() == false)
            {
                // Remove layer immediately from the configuration
                layersToRemove.add(config);
            }
            else
            {
                if (config.MapLayerType == MapLayerConfig.LayerType.FeatureTable)
                {
                    // Make sure the table name exists in as a layer
                    if (layerExists(defaultLayerConfigs, config.FileName, config.TableName) == false)
                    {
                        layersToRemove.add(config);
                    }
                }
            }

        }

        // Remove all the missing layersTo remove in the list
        for (MapLayerConfig layerToRemove: layersToRemove)
        {
            mapLayerConfigs.remove(layerToRemove);
            changesMade = true;
        }

        return changesMade;
    }

    /**
     * Matches the full file path and table name case-sensitively, unlike MapLayerConfig.equals,
     * which ignores case and directories.
     */
    private boolean layerExists(List<MapLayerConfig> configList, String configFileName, String tableName)
    {
        for(MapLayerConfig layerInList : configList)
        {
            if (layerInList.FileName.equals(configFileName) &&  layerInList.TableName.equals(tableName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends to the end of mapLayerConfigs each default whose exact FileName and TableName pair
     * is not yet present, so new files or tables appear after the saved layers. All tile packages
     * have an empty TableName, so they are matched by path alone. Returns true if anything was
     * appended.
     */
    private boolean AddNewLayers(List<MapLayerConfig> mapLayerConfigs, List<MapLayerConfig> defaultLayerConfigs)
    {
        boolean changesMade = false;
        boolean alreadyAdded;

        List<MapLayerConfig> layersToAdd = new ArrayList<MapLayerConfig>();

        // Go through the list of default layers found in the map directory
        for (MapLayerConfig defaultLayerConfig : defaultLayerConfigs)
        {
            alreadyAdded = false;
            for (MapLayerConfig mapLayerConfig : mapLayerConfigs)
            {
                if(mapLayerConfig.FileName.equals(defaultLayerConfig.FileName)
                        && mapLayerConfig.TableName.equals(defaultLayerConfig.TableName))
                {
                    alreadyAdded = true;
                    break;
                }
            }

            if(alreadyAdded == false)
            {
                layersToAdd.add(defaultLayerConfig);
            }
        }

        // Add all the missing layers in the list
        for (MapLayerConfig layerToAdd: layersToAdd)
        {
            mapLayerConfigs.add(layerToAdd);
            changesMade = true;
        }

        return changesMade;
    }


    /// From here on we will have code dealing with loading the xml from file
    private List<MapLayerConfig> LoadLayerConfigs(File mapLayerConfigFile)
    {

        final XmlPullParserFactory xmlPullParserFactory;
        XmlPullParser xmlPullParser;

        // Reads the whole file into a string, then parses it. A read failure is only printed and
        // leaves xmlFile empty, so the parse step decides the outcome. Any XmlPullParserException
        // or IOException while parsing returns null, while other runtime exceptions, such as
        // NumberFormatException, propagate to the caller.
        String xmlFile = "";
        try
        {
            FileInputStream inputStream = new FileInputStream(mapLayerConfigFile);

            InputStreamReader iReader = new InputStreamReader(inputStream);
            // The file's length in bytes bounds its length in characters; read() may return
            // fewer than asked, so it is called until the end of the file.
            char[] xmlData = new char[(int) mapLayerConfigFile.length()];
            int size = 0, read;
            while (size < xmlData.length && (read = iReader.read(xmlData, size, xmlData.length - size)) > 0) size += read;
            xmlFile = new String(xmlData, 0, size);

            iReader.close();
            inputStream.close();

        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParser = xmlPullParserFactory.newPullParser();


            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xmlFile));
            // Moves to the root start tag, past the declaration and whitespace, so that readFeed
            // can require Layers.
            xmlPullParser.nextTag();

            return readFeed(xmlPullParser);
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects one entry for each Layer child of the root Layers element and skips any other child
     * along with its subtree. Because readLayer and skip each consume a child up to its own end
     * tag, the first END_TAG this loop sees is the root's. A Layer with a missing or unknown
     * LayerType adds a null entry.
     */
    private List<MapLayerConfig> readFeed(XmlPullParser xmlPullParser) throws XmlPullParserException,
            IOException
    {
        List<MapLayerConfig> layerConfigs = new ArrayList<MapLayerConfig>();

        xmlPullParser.require(XmlPullParser.START_TAG, ns, "Layers");

        while (xmlPullParser.next() != XmlPullParser.END_TAG)
        {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = xmlPullParser.getName();
            if (name.equals("Layer"))
            {
                layerConfigs.add(readLayer(xmlPullParser));
            }
            else
            {
                skip(xmlPullParser);
            }
        }

        return layerConfigs;
    }

    /**
     * Reads the children of one Layer element in any order and skips unknown ones. Absent fields
     * keep their defaults: null names, hidden, opacity 0. LayerType picks the constructor, so a
     * TilePackage entry gets an empty TableName whatever the file says, and an entry without a
     * recognised type yields null.
     */
    private MapLayerConfig readLayer(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
    {
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "Layer");
        String fileName = null;
        String layerName = null;
        String tableName = null;
        boolean visible = false;
        float opacity = 0.0f;
        MapLayerConfig.LayerType layerType = null;

        while (xmlPullParser.next() != XmlPullParser.END_TAG)
        {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            switch (xmlPullParser.getName()) {
                case "FileName":
                    fileName = readFileName(xmlPullParser);
                    break;
                case "Name":
                    layerName = readLayerName(xmlPullParser);
                    break;
                case "TableName":
                    tableName = readTableName(xmlPullParser);
                    break;
                case "Visible":
                    visible = readVisible(xmlPullParser);
                    break;
                case "Opacity":
                    opacity = readOpacity(xmlPullParser);
                    break;
                case "LayerType":
                    layerType = readLayerType(xmlPullParser);
                    break;
                default:
                    skip(xmlPullParser);
                    break;
            }
        }

        if(layerType == MapLayerConfig.LayerType.TilePackage)
        {
            return new MapLayerConfig(fileName, layerName, visible, opacity);
        }
        else if(layerType == MapLayerConfig.LayerType.FeatureTable)
        {
            return new MapLayerConfig(fileName, layerName, tableName, visible, opacity);
        }
        else
        {
            return null;
        }
    }

    private String readFileName(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        // readFileName, readLayerName and readTableName share one shape: require the start tag,
        // read its text, then require the end tag that readText leaves as the current event.
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "FileName");
        String text = readText(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, ns, "FileName");
        return text;
    }

    private String readLayerName(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "Name");
        String text = readText(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, ns, "Name");
        return text;
    }

    private String readTableName(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "TableName");
        String text = readText(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, ns, "TableName");
        return text;
    }

    private boolean readVisible(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "Visible");
        String text = readText(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, ns, "Visible");
        // The comparison is exact and case-sensitive, so true or TRUE reads as hidden.
        return text.equals("True");
    }

    private float readOpacity(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "Opacity");
        String text = readText(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, ns, "Opacity");
        // An empty or non-numeric Opacity throws NumberFormatException, which nothing catches on
        // the way up to GetLayerConfigs.
        return Float.parseFloat(text);
    }

    private MapLayerConfig.LayerType readLayerType(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        xmlPullParser.require(XmlPullParser.START_TAG, ns, "LayerType");

        String text = readText(xmlPullParser);

        xmlPullParser.require(XmlPullParser.END_TAG, ns, "LayerType");

        // Any text other than the two exact names, including an empty element, maps to Unknown.
        switch(text)
        {
            case "FeatureTable":
                return MapLayerConfig.LayerType.FeatureTable;
            case "TilePackage":
                return MapLayerConfig.LayerType.TilePackage;
            default:
                return MapLayerConfig.LayerType.Unknown;
        }
    }

    /**
     * Returns the element's text and moves to its end tag. For an empty element the first next()
     * is already the END_TAG, so an empty string is returned with the parser on that end tag, as
     * the caller's require expects.
     */
    private String readText(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        String result = "";
        if (xmlPullParser.next() == XmlPullParser.TEXT)
        {
            result = xmlPullParser.getText();
            xmlPullParser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element and all its descendants by counting depth: each start tag adds
     * one, each end tag subtracts one, and the loop stops at the end tag closing the starting
     * element. For example, for <a><b/></a> starting on a, depth goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
    {
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0)
        {
            switch (xmlPullParser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }

    }



    /**
     * Region data lives in basemapRootDirectory/regionName; the directory is neither created nor
     * checked here.
     */
    private File GetMapDirectory(String regionName)
    {
        File rootDirectory = new File(basemapRootDirectory);
        File mapDirectory =  new File(rootDirectory + "/" + regionName);

        return mapDirectory;
    }

    private File getMapConfigurationDirectory()
    {
        // Returns storageDirectory/Configuration and creates it if missing. mkdir creates only
        // this last level and its result is ignored, so the folder is created only when
        // storageDirectory already exists.
        File storageDir = new File(storageDirectory + "/" + "Configuration");
        if (!storageDir.exists())
        {
            storageDir.mkdir();
        }

        return storageDir;
    }

    /**
     * The namespace passed to every require call; with null, require does not check the namespace.
     */
    private static final String ns = null;

}
