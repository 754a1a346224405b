/*
 * Holds the settings of one map layer (source file, layer and table names, visibility, opacity and
 * kind) as public fields that the layer service reads and writes directly. Each argument
 * constructor fixes the kind: tile packages get an empty TableName, while feature tables take the
 * table name given. Equality ignores case and the directory part of the file path.
 */
package nz.co.oblatec.geomastermobile.rasterMapDataAccess;

public class MapLayerConfig
{
    public String LayerName;

    public String TableName;

    public String FileName;

    public boolean Visible;

    public float LayerOpacity;

    public LayerType MapLayerType;

    public enum LayerType
    {
        Unknown, FeatureTable, TilePackage
    }

    /**
     * Leaves every field null, false or zero. FileName, LayerName and TableName must be set before
     * equals or hashCode is called, because both dereference them.
     */
    public MapLayerConfig()
    {
    }

    public MapLayerConfig(String fileName, String layerName, boolean visible,float opacity)
    {
        FileName = fileName;
        LayerName = layerName;
        TableName = "";
        Visible = visible;
        LayerOpacity = opacity;
        MapLayerType = LayerType.TilePackage;
    }

    public MapLayerConfig(String fileName, String layerName, String tableName, boolean visible, float opacity)
    {
        FileName = fileName;
        LayerName = layerName;
        TableName = tableName;
        Visible = visible;
        LayerOpacity = opacity;
        MapLayerType = LayerType.FeatureTable;
    }

    /**
     * For example, /maps/North/Roads.tpk and roads.tpk with the same layer and table names compare
     * equal, since only the text after the last slash is compared, ignoring case. A path with no
     * slash is compared whole, because lastIndexOf returns -1.
     */
    @Override
    public boolean equals(Object o) {

        // step 1
        if (o == null) {
           return false;
        }
        // Step 2
        if (!(o instanceof MapLayerConfig)) {
            return false;
        }

        // Step 3
        if (o == this) {
            return true;
        }

        // step 4, instance variable comparisons (file names are compared without their directory)

        String InputFileName = FileName.substring(FileName.lastIndexOf("/") + 1);
        String OtherFileName =  ((MapLayerConfig) o).FileName.substring(((MapLayerConfig) o).FileName.lastIndexOf("/") + 1);

        return (InputFileName.equalsIgnoreCase(OtherFileName)
                && LayerName.equalsIgnoreCase(((MapLayerConfig) o).LayerName)
                && TableName.equalsIgnoreCase(((MapLayerConfig) o).TableName));

    }

    // Override hashCode as well to stay consistent with equals
    @Override
    public int hashCode() {
        // Hashes the lowercased concatenation of the same three values that equals compares, so
        // equal configs get equal hashes.
        String InputName = FileName.substring(FileName.lastIndexOf("/") + 1);

        return (InputName.toLowerCase() + LayerName.toLowerCase() + TableName.toLowerCase()).hashCode();
    }

    public void setFileName(String fileName)
    {
        FileName = fileName;
    }

    public void setLayerName(String layerName)
    {
        LayerName = layerName;
    }

    public void setTableName(String tableName)
    {
        TableName = tableName;
    }

    public void setVisbile(boolean visble)
    {
        Visible = visble;
    }

    public void setLayerOpacity(float opacity)
    {
        LayerOpacity = opacity;
    }
}
