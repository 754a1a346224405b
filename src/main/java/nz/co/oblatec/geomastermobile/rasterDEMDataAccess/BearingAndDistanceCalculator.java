/*
 * Computes the straight-line distance and a compass bearing from the first point to the second in
 * planar coordinates, with X as east and Y as north. Callers set both points, call
 * calculateDistanceAndBearing, then read the getters; results stay until the next calculation.
 */
package nz.co.oblatec.geomastermobile.rasterDEMDataAccess;

import com.esri.core.geometry.Point;

public class BearingAndDistanceCalculator {
	
	/**
	 * Degrees per radian, turning the atan result into degrees.
	 */
	private static final double RadiansToDegrees = 57.29577951308232;
	
	private Point firstPoint;
	private Point secondPoint;
	private double bearing;
	private double distance;

	public void setPoints(Point firstPoint, Point secondPoint){
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
	}
	
	public void calculateDistanceAndBearing(){
	    double DeltaEast = secondPoint.getX() - firstPoint.getX();
	    double DeltaNorth = secondPoint.getY() - firstPoint.getY();
	    
	    // CALCULATE BEARING
	    if (DeltaEast == 0)
	    {
	      if (DeltaNorth > 0)
	      {
	        bearing = 0;
	        distance = Math.abs(DeltaNorth);
	      }
	      else if (DeltaNorth < 0)
	      {
	    	bearing = 180;
	    	distance = Math.abs(DeltaNorth);
	      }
	      else if (DeltaNorth == 0)
	      {
	    	// Identical points have no direction, so the bearing is NaN and the distance 0.
	    	bearing = Double.NaN;
	    	distance = 0;
	      }
	    }
	    else if (DeltaEast > 0)
	    {
	    	// Bearing is clockwise from north: dE 3, dN 3 gives atan 45, so 90 - 45 = 45 degrees.
	    	bearing = (90.0 - Math.atan(DeltaNorth/DeltaEast) * RadiansToDegrees);
	    	distance = Math.sqrt((DeltaEast * DeltaEast) + (DeltaNorth * DeltaNorth));
	    }
	    if (DeltaEast < 0)
	    {
	    	// West side: dE -3, dN 3 gives atan(-1) = -45, so 270 + 45 = 315 degrees.
	    	bearing = (270.0 - Math.atan(DeltaNorth/DeltaEast) * RadiansToDegrees);
	    	distance = Math.sqrt((DeltaEast * DeltaEast) + (DeltaNorth * DeltaNorth));
	    }
	}

	public double getDistance(){
		return distance;
	}
	
	public double getBearing(){
		return bearing;
	}
}
