/*
 * Holds one forest stand's attributes as a plain record: identity, establishment, site indices,
 * the latest thinning, pruning and inventory, location and yield figures. Values are filled by
 * setters, many of them package-private so only classes in the DataAccess package can set them,
 * and read through public getters. Most numeric getters return text through toString, so those
 * fields must be set before they are read. The three last-event dates are stored as Date but pass
 * in and out as text through the static getDateFromString and DateToString helpers, which
 * StandOperation also uses. The has... methods let a caller decide whether a whole group of fields
 * has anything worth showing.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Stand {

	/**
	 * Primitive int, so it reads as 0 until setStandKey is called.
	 */
	private int standKey;
	private String forest;
	private String compartment;
	private String stand;
	private int patchCount; 
	private Double area;
	private Double stockedArea;
	private String species;
	private String seedlot;
	private String plantingStock;
	private String stockType;
    private String estabType;
    private String estabMethod; 
    private Integer establishmentYear;
    private Integer initialStocking; 
    private Integer currentStocking;
    private Integer rotation;
    private Double pradSiteIndex;
	private Double siteIndex;
	private Double index300;
	/**
	 * Null when no date was given or the text could not be parsed as day/month/year, since
	 * setLastThinDate stores whatever getDateFromString returns.
	 */
	private Date   lastThinDate;
	private String lastThinClass;
	private String lastThinType; 
	private Integer  lastThinSph;
	private Double lastThinBa; 
	private Double lastThinMth;
	private Date lastPruneDate;
	private String lastPruneClass;
	private Integer lastPruneSph;
	private Double lastPruneHeight;
	private Double lastPruneMaxDOS;
	private Date lastInventoryDate;
	private Integer lastInventorySph;
	private Double lastInventoryBa;
	private Double lastInventoryMth;
	private Double estMTH;
	/**
	 * Only the exact values "EL_Id" and "AdHoc" make hasEmergencyLocationID true. The comparison
	 * is case-sensitive.
	 */
	private String elSource;
    private String emergencyLocationID;
	private String latitude;
	private String longitude;
	private Double northing;
	private Double easting;
	/**
	 * Kept as raw text, unlike the other dates, so no parsing or reformatting is applied to it.
	 */
	private String yieldDate;
	private Double yieldAge;
	private Double yieldSPH;
	private Double yieldPieceSize;
	private Double yieldMTH;
	private Double yieldTRV;
	private String yieldProducts;
    
    /**
     * True when any last-thinning value is present: a non-null date, class or type, or a non-zero
     * lastThinSph, lastThinBa or lastThinMth. For example, only a class set with all numbers at 0
     * gives true, and everything null or 0 gives false. The three numeric fields must hold values,
     * because comparing them with 0 unboxes them.
     */
    public boolean hasThinningDetails() {
		return (lastThinDate != null
				|| lastThinClass != null
				|| lastThinType != null
				|| lastThinSph != 0
				|| lastThinBa != 0
				|| lastThinMth != 0);
	}

	/**
	 * Same test as hasThinningDetails for the pruning group. Any non-null date or class, or any
	 * non-zero count, height or max DOS, makes it true. The numeric fields must be set, since they
	 * are unboxed.
	 */
	public boolean hasPruningDetails() {
		return (lastPruneDate != null
				|| lastPruneClass != null
				|| lastPruneSph != 0
				|| lastPruneHeight !=0
				|| lastPruneMaxDOS != 0);
	}
	
	/**
	 * True if an inventory date was parsed or any inventory number is non-zero. All three numeric
	 * fields must be set before calling.
	 */
	public boolean hasLastInventoryDetails() {
		return (lastInventoryDate != null
				|| lastInventorySph != 0
				|| lastInventoryBa != 0
				|| lastInventoryMth != 0);
	}	

	/**
	 * A yield date counts only when it is non-empty, but yieldProducts counts as soon as it is
	 * non-null, even if empty. Any non-zero numeric yield value also makes the result true. The
	 * numeric fields are unboxed, so they must be set.
	 */
	public boolean hasYield() {
		return ((yieldDate != null && !yieldDate.equals(""))
				|| yieldAge != 0
				|| yieldSPH != 0
				|| yieldPieceSize != 0
				|| yieldMTH != 0
				|| yieldTRV != 0
				|| yieldProducts != null);
			
	}

	/**
	 * Depends only on elSource. emergencyLocationID itself is not checked, so it can be null while
	 * this returns true.
	 */
	public boolean hasEmergencyLocationID() {
		return (elSource != null &&
				(elSource.equals("EL_Id") || elSource.equals("AdHoc")));
	}

	public int getStandKey() {
		return standKey;
	}

	public void setStandKey(int standKey) {
		this.standKey = standKey;
	}

	public String getForest() {
		return forest;
	}
	
	void SetForest(String forest) {
		this.forest = forest;
	}
		
	public String getCompartment() {
		return compartment;
	}

	public void setCompartment(String cpt) {
		this.compartment = cpt;
	}

	public String getStand() {
		return stand;
	}

	public void setStand(String stand) {
		this.stand = stand;
	}
	
	public int getPatchCount() {
		return patchCount;
	}

	void setPatchCount(int patchCount) {
		this.patchCount = patchCount;
	}

	/**
	 * Returns Double.toString text. For example, 12.5 gives "12.5" and 3.0 gives "3.0". The area
	 * must be set first.
	 */
	public String getArea() {
		return area.toString();
	}

	public void setArea(Double area) {
		this.area = area;
	}

	public String getStockedArea() {
		return stockedArea.toString();
	}

	void setStockedArea(Double stockedArea) {
		this.stockedArea = stockedArea;
	}

	public String getSpecies() {
		return species;
	}

	void setSpecies(String species) {
		this.species = species;
	}

	
	public String getSeedlot() {
		return seedlot;
	}

	void setSeedlot(String seedlot) {
		this.seedlot = seedlot;
	}
	
	public String getPlantingStock() {
		return plantingStock;
	}

	void setPlantingStock(String plantingStock) {
		this.plantingStock = plantingStock;
	}

	public String getStockType() {
		return stockType;
	}

	void setStockType(String stockType) {
		this.stockType = stockType;
	}


	public String getEstabType() {
		return estabType;
	}

	void setEstabType(String estabType) {
		this.estabType = estabType;
	}
	
	public String getEstabMethod() {
		return estabMethod;
	}
	
	void setEstabMethod(String estabMethod) {
		this.estabMethod = estabMethod;
	}

    /**
     * The setter takes an int, so once it has been called the value is never null and toString
     * always yields digits.
     */
    public String getEstalishmentYear() {
		return establishmentYear.toString();
	}

	void setEstablishmentYear(int establishmentYear) {
		this.establishmentYear = establishmentYear;
	}
	
	public String getInitialStocking() {
		return initialStocking.toString();
	}

	void setInitialStocking(int initialStocking) {
		this.initialStocking = initialStocking;
	}

	public String getCurrentStocking() {
		return currentStocking.toString();
	}

	void setCurrentStocking(int currentStocking) {
		this.currentStocking = currentStocking;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}

	public String getSiteIndex() {
		return siteIndex.toString();
	}

	void setSiteIndex(double siteIndex) {
		this.siteIndex = siteIndex;
	}
	
	/**
	 * Returns "" when no valid thinning date was stored, otherwise the date with a two-digit day.
	 */
	public String getLastThinDate() {
		return DateToString(lastThinDate);
	}

	public String getPradSiteIndex() {
		return pradSiteIndex.toString();
	}

	void setPradSiteIndex(Double pradSiteIndex) {
		this.pradSiteIndex = pradSiteIndex;
	}

	public String getIndex300() {
		return index300.toString();
	}

	public void setIndex300(Double index300) {
		this.index300 = index300;
	}

	/**
	 * Empty, null or unparsable text leaves the date null, so the date then does not count in
	 * hasThinningDetails.
	 */
	void setLastThinDate(String lastThinDate) {
		this.lastThinDate = Stand.getDateFromString(lastThinDate);
	}

	public String getLastThinClass() {
		return lastThinClass;
	}

	void setLastThinClass(String lastThinClass) {
		this.lastThinClass = lastThinClass;
	}

	public String getLastThinType() {
		return lastThinType;
	}

	void setLastThinType(String lastThinType) {
		this.lastThinType = lastThinType;
	}

	public String getLastThinSph() {
		return lastThinSph.toString();
	}

	void setLastThinSph(Integer lastThinSph) {
		this.lastThinSph = lastThinSph;
	}

	public String getLastThinBa() {
		return lastThinBa.toString();
	}

	void setLastThinBa(Double lastThinBa) {
		this.lastThinBa = lastThinBa;
	}



	public String getLastThinMth() {
		return lastThinMth.toString();
	}

	void setLastThinMth(double lastThinMth) {
		this.lastThinMth = lastThinMth;
	}

	public String getLastPruneDate() {
		return DateToString(lastPruneDate);
	}

	/**
	 * Parsed the same way as the thinning date; bad input becomes null rather than an error.
	 */
	void setLastPruneDate(String lastPruneDate) {
		this.lastPruneDate = Stand.getDateFromString(lastPruneDate);
	}

	public String getLastPruneClass() {
		return lastPruneClass;
	}

	void setLastPruneClass(String lastPruneClass) {
		this.lastPruneClass = lastPruneClass;
	}

	public String getLastPruneSph() {
		return lastPruneSph.toString();
	}

	void setLastPruneSph(int lastPruneSph) {
		this.lastPruneSph = lastPruneSph;
	}

	public String getLastPruneHeight() {
		return lastPruneHeight.toString();
	}

	void setLastPruneHeight(Double lastPruneHeight) {
		this.lastPruneHeight = lastPruneHeight;
	}

	public String getLastPruneMaxDOS() {
		return lastPruneMaxDOS.toString();
	}

	void setLastPruneMaxDOS(Double lastPruneMaxDOS) {
		this.lastPruneMaxDOS = lastPruneMaxDOS;
	}
	
	public String getLastInventoryDate() {
		return DateToString(lastInventoryDate);
	}

	/**
	 * Parsed the same way as the thinning date; bad input becomes null rather than an error.
	 */
	void setLastInventoryDate(String lastInventoryDate) {
		this.lastInventoryDate = Stand.getDateFromString(lastInventoryDate);
	}

	public String getLastInventorySph() {
		return lastInventorySph.toString();
	}

	void setLastInventorySph(int lastInventorySph) {
		this.lastInventorySph = lastInventorySph;
	}

	public String getLastInventoryBa() {
		return lastInventoryBa.toString();
	}

	void setLastInventoryBa(double lastInventoryBa) {
		this.lastInventoryBa = lastInventoryBa;
	}

	public String getLastInventoryMth() {
		return lastInventoryMth.toString();
	}

	void setLastInventoryMth(double lastInventoryMth) {
		this.lastInventoryMth = lastInventoryMth;
	}
	
	public Double getEstMTH() {
		return estMTH;
	}

	public void setEstMTH(Double estMTH) {
		this.estMTH = estMTH;
	}

	public String getEmergencyLocationID() {
		return emergencyLocationID;
	}

	void setEmergencyLocationID(String emergencyLocationID) {
		this.emergencyLocationID = emergencyLocationID;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Plain Double text with no rounding. For example, 5912345.5 gives "5912345.5".
	 */
	public String getNorthing() {
		return northing.toString();
	}

	public void setNorthing(double northing) {
		this.northing = northing;
	}

	public String getEasting() {
		return easting.toString();
	}

	public void setEasting(double easting) {
		this.easting = easting;
	}
	
	public String getElSource() {
		return elSource;
	}

	void setElSource(String elSource) {
		this.elSource = elSource;
	}

	public String getYieldDate() {
		return yieldDate;
	}

	/**
	 * The return type is primitive double, so the stored Double is unboxed here and must have been
	 * set.
	 */
	public double getYieldAge() {
		return yieldAge;
	}

	public double getYieldSPH() {
		return yieldSPH;
	}

	public double getYieldPieceSize() {
		return yieldPieceSize;
	}

	public double getYieldMTH() {
		return yieldMTH;
	}

	public double getYieldTRV() {
		return yieldTRV;
	}

	public String getYieldProducts() {
		return yieldProducts;
	}

	void setYieldDate(String yieldDate) {
		this.yieldDate = yieldDate;
	}

	void setYieldAge(double yieldAge) {
		this.yieldAge = yieldAge;
	}

	void setYieldSPH(double yieldSPH) {
		this.yieldSPH = yieldSPH;
	}

	void setYieldPieceSize(double yieldPieceSize) {
		this.yieldPieceSize = yieldPieceSize;
	}

	void setYieldMTH(double yieldMTH) {
		this.yieldMTH = yieldMTH;
	}

	void setYieldTRV(double yieldTRV) {
		this.yieldTRV = yieldTRV;
	}

	void setYieldProducts(String yieldProducts) {
		this.yieldProducts = yieldProducts;
	}

	
	/**
	 * Returns null for null or empty text and also for text that fails to parse, so callers cannot
	 * tell missing input from bad input.
	 */
	public static Date getDateFromString(String date) {
		   
		try {
		if ((date !=null) && (date.length() > 0)) {
			// The "d" pattern takes one or two day digits, so both padded and unpadded days parse.
			// This means DateToString output parses back unchanged. A new formatter on each call
			// means no formatter instance is shared between calls.
			SimpleDateFormat format = new SimpleDateFormat("d/MM/yyyy");	
			return format.parse(date);
		} else {
			return null;

		}}
		catch(ParseException e){
			// A parse failure is swallowed and treated like no date.
			return null;
		}

	}
	
	/**
	 * Formats with a zero-padded day and month, and returns "" for null so a missing date shows as
	 * blank text.
	 */
	public static String DateToString(Date date) {
		   
		if (date !=null) {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");	
			return format.format(date);
		} else {
			return "";
		}

	}
		
}
