/*
 * Finds raster DEM files in a directory by their ".DEM.xml" metadata files.
 * LocateDEMContainingPoints loads each metadata file through RasterFileProperties and builds the
 * raster's extent. It returns the raster path of the first one whose extent holds both points, or
 * an empty string when none does.
 */
package nz.co.oblatec.geomastermobile.rasterDEMDataAccess;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

public class DemLocator {
	
	public static Boolean DirectoryContainsDEM(String path){
		File directory = new File(path);
		FileFilter fileFilter = getDemXmlFileFilter();
		File[] list = directory.listFiles(fileFilter);
		
		// listFiles returns null when the path is not a readable directory, so that case reports
		// false.
		return (list != null && list.length > 0);
	}
	
	public static String LocateDEMContainingPoints(String dir, Point pointFrom, Point pointTo){
		
		File directory = new File(dir);

		FileFilter fileFilter = getDemXmlFileFilter();
		File[] list = directory.listFiles(fileFilter);

		if (list != null)
		for (File brtFile : list)
		{
			String xmlFilePath = brtFile.getPath();

			RasterFileProperties properties;
			try {
				// Dropping the four characters of ".xml" gives the raster path, so "a.DEM.xml"
				// becomes "a.DEM"; RasterFileProperties appends ".xml" again.
				String filepath = xmlFilePath.substring(0, (xmlFilePath.length() - 4));
				properties = new RasterFileProperties(filepath);
				Envelope envelop = getEnvelopeFromDemPropertiesFile(properties);

				if (envelop.contains(pointFrom) && envelop.contains(pointTo))
				{
					return filepath;
				}

			} catch (FileNotFoundException e) {
				// A metadata file that cannot be opened is skipped and the search goes on.
				e.printStackTrace();
			}
		}
		return "";
	}
	
	private static Envelope getEnvelopeFromDemPropertiesFile(RasterFileProperties properties)
	{
		Envelope envelope = new Envelope();
		// Arguments are xmin, ymin, xmax, ymax, so the top-left corner supplies the minimum X and
		// the maximum Y.
		envelope.setCoords(properties.TopLeftX, properties.BottomRightY, properties.BottomRightX, properties.TopLeftY);

		return envelope;
	}
	
	private static FileFilter getDemXmlFileFilter(){
		FileFilter fileFilter = new FileFilter(){
			  public boolean accept(File file){
			    return file.isFile() &&                //file is not directory
			      file.getName().endsWith(".DEM.xml"); //the file name ends with ".DEM.xml"
			  }
			};
			
		return fileFilter;
	}
}
