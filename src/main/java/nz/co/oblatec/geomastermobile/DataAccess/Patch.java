/*
 * Holds one patch record: forest, compartment and stand identifiers, patch number, GIS key, type
 * and class codes, and area and site index figures. It also holds latitude and longitude as
 * strings, northing and easting, altitude, and seedlot and stock details. Values sit in private
 * fields behind getters and setters that store whatever they are given without checks. The String
 * and Double fields start as null and the int fields as 0. Five string getters turn null into an
 * empty string, and getPatchClassDescription turns the one-letter class code into display text.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

public class Patch {
    /**
     * Read and written through getPatchID and setPatchID.
     */
    private int id;
    private String forest;
    private String forestName;
    private String compartment;
    private String standID;
    private int patchNumber;
    private String gisKey;
    private String patchTypeCode;
    private String patchTypeName;
    private String patchClassCode;
    /**
     * Boxed Doubles start as null and their getters return null as is, so unboxing a result into a
     * double without a check throws NullPointerException.
     */
    private Double area;
    private Double nsa;
    private Double siteIndex;
    private Double pradSiteIndex;
    private Double index300;
    /**
     * Latitude and longitude are kept as text, while northing and easting are numbers.
     */
    private String lattitude;
    private String longitude;
    private Double northing;
    private Double easting;
    /**
     * Defaults to 0, so an altitude never set cannot be told apart from one set to 0.
     */
    private int altitude;
    private String seedlot;
    private String plantingStock;
    private String stockType;
    private String estabType;
    private String estabMethod;

    public int getPatchID() {
        return id;
    }

    public void setPatchID(int patchID) {
        this.id = patchID;
    }

    public String getForest() {
        return forest;
    }

    public void setForest(String forest) {
        this.forest = forest;
    }

    public String getForestName() {
        return forestName;
    }

    public void setForestName(String forestName) {
        this.forestName = forestName;
    }

    public String getCompartment() {
        return compartment;
    }

    /**
     * Sets the value returned by getCompartment.
     */
    public void setComaprtment(String compartment) {
        this.compartment = compartment;
    }

    public String getStandID() {
        return standID;
    }

    public void setStandID(String standID) {
        this.standID = standID;
    }

    public int getPatchNumber() {
        return patchNumber;
    }

    public void setPatchNumber(int patchNumber) {
        this.patchNumber = patchNumber;
    }

    public String getGisKey() {
        return gisKey;
    }

    public void setGisKey(String gisKey) {
        this.gisKey = gisKey;
    }

    public String getPatchTypeCode() {
        return patchTypeCode;
    }

    public void setPatchTypeCode(String patchTypeCode) {
        this.patchTypeCode = patchTypeCode;
    }

    /**
     * Returns the value stored by setPatchTypeName.
     */
    public String getPatchTypename() {
        return patchTypeName;
    }

    public void setPatchTypeName(String name) {
        this.patchTypeName = name;
    }

    public String getPatchClassCode() {
        return patchClassCode;
    }

    public void setPatchClassCode(String patchClassCode) {
        this.patchClassCode = patchClassCode;
    }

    public Double getArea() {
        return area;
    }

    public void setArea(Double area) {
        this.area = area;
    }

    public Double getNsa() {
        return nsa;
    }

    public void setNsa(Double nsa) {
        this.nsa = nsa;
    }

    public Double getSiteIndex() {
        return siteIndex;
    }

    public void setSiteIndex(Double siteIndex) {
        this.siteIndex = siteIndex;
    }

    public Double getPradSiteIndex() {
        return pradSiteIndex;
    }

    public void setPradSiteIndex(Double pradSiteIndex) {
        this.pradSiteIndex = pradSiteIndex;
    }

    public Double getIndex300() {
        return index300;
    }

    public void setIndex300(Double index300) {
        this.index300 = index300;
    }

    /**
     * Returns the value stored by setLattitude.
     */
    public String getLatittude() {
        return lattitude;
    }

    public void setLattitude(String lattitude) {
        this.lattitude = lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Double getNorthing() {
        return northing;
    }

    public void setNorthing(Double northing) {
        this.northing = northing;
    }

    public Double getEasting() {
        return easting;
    }

    public void setEasting(Double easting) {
        this.easting = easting;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    /**
     * Returns "" instead of null so callers can use the text directly; getPlantingStock,
     * getStockType, getEstabType and getEstabMethod do the same.
     */
    public String getSeedlot() {
        if (seedlot != null)
            return seedlot;
        else
            return "";
    }

    public void setSeedlot(String seedlot) {
        this.seedlot = seedlot;
    }

    public String getPlantingStock() {
        if (plantingStock != null)
            return plantingStock;
        else
            return "";
    }

    /**
     * Package-private, unlike the public setters, so only classes in this package can set this
     * value and the stock type, estab type and estab method values.
     */
    void setPlantingStock(String plantingStock) {
        this.plantingStock = plantingStock;
    }

    public String getStockType() {
        if (stockType != null)
            return stockType;
        else
            return "";
    }

    void setStockType(String stockType) {
        this.stockType = stockType;
    }

    public String getEstabType() {
        if (estabType != null)
            return estabType;
        else
            return "";
    }

    void setEstabType(String estabType) {
        this.estabType = estabType;
    }

    public String getEstabMethod() {
        if (estabMethod != null)
            return estabMethod;
        else
            return "";
    }

    void setEstabMethod(String estabMethod) {
        this.estabMethod = estabMethod;
    }

    /**
     * Maps A to Active, N to Non-Productive and U to Landbank with an exact, case-sensitive match,
     * so "a" or any other code gives "". A switch on a null String throws NullPointerException,
     * and patchClassCode stays null until setPatchClassCode is called.
     */
    public String getPatchClassDescription()
    {
        switch (patchClassCode) {

            case "A":
                return "Active";

            case "N":
                return "Non-Productive";

            case "U":
                return "Landbank";

            default:
                return "";
        }
    }
}
