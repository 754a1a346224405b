/*
 * Holds one operation or event recorded against a stand: its keys, stand identity, dates,
 * operation details, measured values, crew and location. It is filled mostly by package-private
 * setters and read by public getters. Start and finish are kept as Date but go through Stand's
 * string helpers, so they are set and read as day/month/year text, and empty or unparsable input
 * later reads back as "". Several Double measures are returned through doubleToString, which turns
 * NaN into an empty string. hasEmergencyLocationID and hasLocation let a caller decide whether to
 * show location details.
 */
package nz.co.oblatec.geomastermobile.DataAccess;

import java.util.Date;

public class StandOperation {
	
	private Integer id;
    private Integer standKey;
	private Integer eventKey; 
	private String forest;
	private Integer cpt;
	private String stand; 
	private String species;
	private Integer estYear;
	private Integer init_SPH; 
	private Date start;
	private Date finish; 
	private String operation;
	private String completion;
	private String eventClass;
	private String subClass;
	private Double age;
	private String actual;
	private String jobNumber;
	private Integer pruned_SPH;
	private Double  pruned_Ht;
	private Double max_Branch;
	private Double dos;
	private Double dbh;
	private Double ba;
	private Double mch;
	private Double mth;
	private Integer sph;
	private Double nsaAtDate;
	private Double opArea;
	private String crew;
	private String emergencyLocationID;
	private String latitude;
	private String longitude;
	private Double northing;
	private Double easting;
	/**
	 * Only the exact values "EL_Id" and "AdHoc" make hasEmergencyLocationID true.
	 */
	private String elSource;
								
	/**
	 * Same test as in Stand: it depends only on elSource, not on whether emergencyLocationID holds
	 * a value.
	 */
	public boolean hasEmergencyLocationID() {
		return (elSource != null &&
				(elSource.equals("EL_Id") || elSource.equals("AdHoc")));
	}

	/**
	 * Only latitude is checked. A record with a latitude but no longitude still counts as located.
	 */
	public boolean hasLocation() {
		return (latitude != null && !latitude.isEmpty());
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getStandKey() {
		return standKey;
	}

	public void setStandKey(final Integer standKey) {
		this.standKey = standKey;
	}

	public Integer getEventKey() {
		return eventKey;
	}

	void setEventKey(final Integer eventKey) {
		this.eventKey = eventKey;
	}

	public String getForest() {
		return forest;
	}

	public void setForest(String forest) {
		this.forest = forest;
	}


	/**
	 * Converts the Integer compartment to text, so cpt must be set before this is read.
	 */
	public String getCpt() {
		return cpt.toString();
	}

	void setCpt(Integer cpt) {
		this.cpt = cpt;
	}
	
	public String getStand() {
		return stand;
	}


	public void setStand(String stand) {
		this.stand = stand;
	}
		
	public String getSpecies() {
		return species;
	}

	void setSpecies(final String species) {
		this.species = species;
	}

	public Integer getEstYear() {
		return estYear;
	}

	void setEstYear(final Integer estYear) {
		this.estYear = estYear;
	}

	public Integer getInit_SPH() {
		return init_SPH;
	}

	void setInit_SPH(final Integer init_SPH) {
		this.init_SPH = init_SPH;
	}

	/**
	 * Returns "" when start is null, which includes a start string that failed to parse in
	 * setStart.
	 */
	public String getStart() {
		return Stand.DateToString(start);
	}

	/**
	 * Bad or empty text becomes a null Date instead of raising an error.
	 */
	public void setStart(String start) {
		this.start = Stand.getDateFromString(start);
	}

	public String getFinish() {
		return Stand.DateToString(finish);

	}

	/**
	 * Parsed the same way as setStart: bad or empty text becomes null.
	 */
	public void setFinish(String finish) {
		this.finish = Stand.getDateFromString(finish);

	}

	public String getOperation() {
		return operation;
	}

	void setOperation(final String operation) {
		this.operation = operation;
	}

	public String getCompletion() {
		return completion;
	}

	void setCompletion(final String completion) {
		this.completion = completion;
	}

	public String  getEventClass() {
		return eventClass;
	}

	void setEventClass(final String eventClass) {
		this.eventClass = eventClass;
	}

	public String getSubClass() {
		return subClass;
	}

	void setSubClass(final String subClass) {
		this.subClass = subClass;
	}
	public Double getAge() {
		return age;
	}

	void setAge(final Double age) {
		this.age = age;
	}

	public String getActual() {
		return actual;
	}

	void setActual(final String actual) {
		this.actual = actual;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	/**
	 * Plain string concatenation, so a null job number yields "JN: null".
	 */
	public String getJNJobNumber() {
		return "JN: " + jobNumber;
	}

	void setJobNumber(final String jobNumber) {
		this.jobNumber = jobNumber;
	}

	public Integer getPruned_SPH() {
		return pruned_SPH;
	}

	void setPruned_SPH(final Integer pruned_SPH) {
		this.pruned_SPH = pruned_SPH;
	}

	/**
	 * A NaN height reads as "", and any other value reads as its Double text.
	 */
	public String  getPruned_Ht() {
		return doubleToString(pruned_Ht); 
	}

	void setPruned_Ht(final Double pruned_Ht) {
		this.pruned_Ht = pruned_Ht;
	}

	public String  getMax_Branch() {
		return doubleToString(max_Branch);
	}

	void setMax_Branch(final Double max_Branch) {
		this.max_Branch = max_Branch;
	}
	
	public String getDos() {
		return  doubleToString(dos);				
	}
	
	public void setDos(final Double dos) {
		this.dos = dos;
	}
	
	public String getDbh() {
		return  doubleToString(dbh);
	}

	public void setDbh(final Double dbh) {
		this.dbh = dbh;
	}

	public String getBa() {
		return  doubleToString(ba);
	}

	public void setBa(final Double ba) {
		this.ba = ba;
	}

	public String getMch() {
		return  doubleToString(mch);
	}

	public void setMch(final Double mch) {
		this.mch = mch;
	}

	public String getMth() {
		return  doubleToString(mth);
	}

	public void setMth(final Double mth) {
		this.mth = mth;
	}

	/**
	 * Unlike most measures here, returned as an Integer rather than as text.
	 */
	public Integer getSph() {
		return sph;
	}

	public void setSph(final Integer sph) {
		this.sph = sph;
	}

	public String getNsaAtDate() {
		return  doubleToString(nsaAtDate);
	}

	void setNsaAtDate(final Double nsaAtDate) {
		this.nsaAtDate = nsaAtDate;
	}

    public String getOpArea() {
		return  doubleToString(opArea);
	}

	void setOpArea(final Double opArea) {
		this.opArea = opArea;
	}

	public String getCrew() {
		return crew;
	}

	void setCrew(String crew) {
		this.crew = crew;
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
	 * Plain toString with no NaN handling, unlike the doubleToString measures. Northing must be
	 * set first.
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

	
	/**
	 * For example, 4.5 gives "4.5" and NaN gives "". The argument is unboxed by Double.isNaN, so
	 * it must not be null.
	 */
	private String doubleToString(Double dValue) {
		if (! Double.isNaN(dValue))
			return dValue.toString();
		else
			return "";
	}

}
