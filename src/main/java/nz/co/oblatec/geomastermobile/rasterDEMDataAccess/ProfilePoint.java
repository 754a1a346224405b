/*
 * One profile sample: location, distance along the profile and segment, with elevation and
 * gradient filled in afterwards by DemProfileCalculator.
 */
package nz.co.oblatec.geomastermobile.rasterDEMDataAccess;

import com.esri.core.geometry.Point;

public class ProfilePoint {
	
	public Point location;
	public double horozontalDistance;
	public double elevation;
	public double gradient;
	public int segment;
	
	public ProfilePoint(Point location, double horozontalDistance, int segment){
		this.location = location;
		this.horozontalDistance = horozontalDistance;
		this.segment = segment;
	}

}
