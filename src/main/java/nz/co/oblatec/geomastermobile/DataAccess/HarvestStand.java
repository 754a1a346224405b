/*
 * Holds one harvest stand record in public fields: keys, the forest, compartment and stand names,
 * crop, area figures, and the harvest area, block, setting and crew.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

public class HarvestStand {
    public int id;
    public int standKey;
    public int sph;
    public String forest;
    public int compartment;
    public String stand;
    public String crop;
    public double area;
    public double area_Cut;
    public double areaInSetting;
    public double areaStanding;
    public String harvestArea;
    public String block;
    public String setting;
    public String crew;

}
