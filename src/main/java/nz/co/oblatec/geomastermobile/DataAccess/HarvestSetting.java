/*
 * Holds one harvest setting read from the stand table, together with the stands it contains. It
 * carries identifying text, plan and crew fields, yield figures and emergency-location
 * coordinates. HarvestSettingLoader fills the fields and appends one stand per matching row, and
 * the has* checks let callers decide which details exist.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

import java.util.ArrayList;
import java.util.List;

public class HarvestSetting {

    public int id;
    public int settingKey;
    public String forest;
    public String block;
    public String harvestArea;
    public String setting;
    public String status;
    public String planned_Start;
    public String planned_Finish;
    public String skid;
    public String skidStatus;
    public String assignedCrew;
    public String cut_Date;
    public List<HarvestStand> stands = new ArrayList<HarvestStand>();

    public String SettingType;
    public String Operation;
    public String Method;

    public String YieldDate;
    public double YieldAge;
    public double YieldSPH;
    public double YieldPieceSize;
    public double YieldMTH;
    public double YieldTRV;
    public String YieldProducts;

    public String latitude;
    public String longitude;
    public Double easting;
    public Double northing;
    public String emergencyLocationID;
    public String elSource;

    /**
     * True if any yield figure is present: a non-empty date, any nonzero number, or a non-null
     * products string. For example, an empty date, all numbers 0 and null products give false.
     */
    public boolean hasYield() {
        return !YieldDate.equals("")
                || YieldAge != 0
                || YieldSPH != 0
                || YieldPieceSize != 0
                || YieldMTH != 0
                || YieldTRV != 0
                || YieldProducts != null;
    }

    /**
     * The comparison is case-sensitive, so only these two exact source values count.
     */
    public boolean hasEmergencyLocationID() {
        return elSource != null && (elSource.equals("EL_Id") || elSource.equals("AdHoc"));
    }

    /**
     * The loader stores empty text here when the table has no EL columns, so such settings report
     * no location.
     */
    public boolean hasLocation() {
        return latitude != null && !latitude.isEmpty();
    }
}
