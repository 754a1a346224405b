package nz.co.oblatec.geomastermobile.DataAccess;

public class SettingID {
    /**
     * A holder class used to store the hierarchy of names on the settings
     */

    public String Forest;
    public String Block;
    public String HarvestArea;
    public String Setting;

    /**
     * Fields are public and mutable; the constructor does no checking or trimming.
     */
    public SettingID(String forest, String block, String harvestArea, String setting) {
        this.Forest = forest;
        this.Block = block;
        this.HarvestArea = harvestArea;
        this.Setting = setting;
    }
}
