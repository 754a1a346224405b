/*
 * Builds an elevation profile along the straight line between two points on one DEM raster.
 * calculateProfile runs bearing and distance, sample placement at half the cell size, elevation
 * and gradient lookup, then a shift by the cumulative distance, in that order. Setting the segment
 * and cumulative distance first lets successive calls chain segments into one continuous profile.
 */
package nz.co.oblatec.geomastermobile.rasterDEMDataAccess;

import com.esri.core.geometry.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DemProfileCalculator {
	
	private Point firstPoint;
	private Point secondPoint;
	private RasterDEMFile demFile;
	private BearingAndDistanceCalculator bearingDistCalc;
	private double bearing;
	private double distance;
	private List<ProfilePoint> profilePoints;
	private int segment;
	private double cumulativeDistance;
	/**
	 * Starts at 0 and is never reset, so it covers every segment calculated by this instance.
	 */
	private double maxGradient = 0;

	public DemProfileCalculator(RasterDEMFile demFile){
		this.demFile = demFile;
	}
		
	public void setPoints(Point firstPoint, Point secondPoint){
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
	}
	
	public void setCumulativeDistance(double cumulativeDistance){
		this.cumulativeDistance = cumulativeDistance;
	}
	
	public void setSegement(int segment){
		this.segment = segment;
	}
	
	public double getCumulativeDistance(){
		return this.cumulativeDistance;
	}
	
	public void calculateProfile() throws Exception {
		calculateBearingAndDistance();
		calculateSampleLocations();
		getProfileAtSampleLocations();
		recalculateDistanceIncludingCumulative();
	}
	
	public double getMaxGradient(){
		return this.maxGradient;
	}
	
	public List<ProfilePoint> getProfile(){
		return this.profilePoints;
	}
	
	public void calculateBearingAndDistance(){
		if (this.bearingDistCalc == null)
			this.bearingDistCalc = new BearingAndDistanceCalculator();
		
		this.bearingDistCalc.setPoints(this.firstPoint, this.secondPoint);
		this.bearingDistCalc.calculateDistanceAndBearing();
		
		// The calculator gives degrees; the sine and cosine in getSamplePoint need radians.
		this.bearing = (bearingDistCalc.getBearing() * Math.PI) / 180;
		this.distance = bearingDistCalc.getDistance();
	}
	
	public void calculateSampleLocations(){
		this.profilePoints = new ArrayList<ProfilePoint>();
		int numberOfSamples = 0;
		double sampleSpacing = 0.0;
		
		sampleSpacing = demFile.fileProperties().CellSize/2.0;
		// With CellSize 10 and distance 23, spacing is 5 and this gives 4, so points fall at 0, 5,
		// 10, 15, 20 and 23.
		numberOfSamples = (int) Math.floor(this.distance/sampleSpacing);
		
		// Both endpoints are always added, so even a zero-length segment gives two points. When
		// the distance is an exact multiple of the spacing, such as 20 with spacing 5, the last
		// sample and the end point coincide.
		this.profilePoints.add(new ProfilePoint(this.firstPoint, 0, segment));
		
		for (int i = 1; i <= numberOfSamples; i++) {			
			this.profilePoints.add(new ProfilePoint(getSamplePoint(i*sampleSpacing), i*sampleSpacing, segment));
		}
		this.profilePoints.add(new ProfilePoint(this.secondPoint, distance, segment));
	}
	
	private Point getSamplePoint(double distanceFromStart) {
		Point point;
		
		// Bearing is clockwise from north, so sine gives the east offset and cosine the north
		// offset; at 90 degrees the point moves only east.
		double deltaX = distanceFromStart * Math.sin(this.bearing);
		double deltaY = distanceFromStart * Math.cos(this.bearing);
		double easting = this.firstPoint.getX() + deltaX;
		double northing = this.firstPoint.getY() + deltaY;
		
		point = new Point();
		point.setXY(easting, northing);
		
		return point;
	}
	
	public void getProfileAtSampleLocations() throws Exception{
		ProfilePoint previousPoint = null;
		
		if (this.bearingDistCalc == null)
			this.bearingDistCalc = new BearingAndDistanceCalculator();
		
		for (ProfilePoint profilePoint:this.profilePoints){
			try {
				double elevation = demFile.getValueAtPoint(profilePoint.location);
				profilePoint.elevation = elevation;
				if (previousPoint != null)
				{
					this.bearingDistCalc.setPoints(previousPoint.location, profilePoint.location);
					this.bearingDistCalc.calculateDistanceAndBearing();
					// Gradient is the absolute elevation change over the horizontal step, in
					// percent: a change of 2 over 5 gives 40. Coincident points get 0 instead of a
					// division by zero.
					elevation = Math.abs(previousPoint.elevation - profilePoint.elevation);
					double dist = this.bearingDistCalc.getDistance();
					
					if (dist > 0)
						profilePoint.gradient = (elevation/dist)*100;
					else
						profilePoint.gradient = 0.0;
					
					if (profilePoint.gradient > maxGradient)
						maxGradient = profilePoint.gradient; 
				}
				
			} catch (IOException e) {
				throw new Exception("Error looking up sample point", e);
			}
			previousPoint = profilePoint;
		}
	}
	
	private void recalculateDistanceIncludingCumulative(){
		
		for (ProfilePoint point: this.profilePoints)
		{
			// With cumulative 100 and a segment of 23, points run from 100 to 123, and the running
			// total becomes 123 for the next segment.
			point.horozontalDistance += this.cumulativeDistance;
		}
		cumulativeDistance += this.distance;
	}
}
