/*
 * Reads elevations from a raw raster DEM file laid out as row-major two-byte cells, starting at
 * the top-left. The constructor loads extent, cell size and column count from the matching ".xml"
 * metadata and opens the raster read-only. getValueAtPoint maps a point to its cell's byte offset,
 * reads that cell and scales it.
 */
package nz.co.oblatec.geomastermobile.rasterDEMDataAccess;

import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RasterDEMFile {
	
	private long fileLength;
	public String fileName;
	private RasterFileProperties rasterFileProperties;
	private RandomAccessFile randomAccessRasterFile;
	
	public RasterDEMFile(String filename)throws IOException{
		File file = new File(filename);
		if (!file.exists()) throw new FileNotFoundException("File '" + filename +"' not found.");

		this.fileName = filename;
		this.loadMetaData();
		this.loadFile();
	}
	
	private void loadMetaData() throws FileNotFoundException{
		rasterFileProperties = new RasterFileProperties(fileName);
	};
	
	private void loadFile() throws IOException{
		File file = new File(this.fileName);
		this.randomAccessRasterFile = new RandomAccessFile(file, "r");
		this.fileLength = randomAccessRasterFile.length();		
	}
	
	public RasterFileProperties fileProperties(){
		return this.rasterFileProperties;
	}
	
	public double getValueAtPoint(Point point) throws IOException {
				
		long offset = this.calculateFileOffset(point);
		// Offsets at or past the end of the file return 0.0 rather than failing.
		if (offset == Long.MIN_VALUE || offset >= this.fileLength)
			return 0.0;
		else
			return this.lookupValueAtOffset(offset);
	}
	
	public long calculateFileOffset(Point point){
		double easting = point.getX();
		double northing = point.getY();
		
		long nbrXCells = (long) Math.floor((easting - this.rasterFileProperties.TopLeftX) / this.rasterFileProperties.CellSize);
		// Rows count downward from the top edge. With top-left (1000, 5000), cell size 10 and 100
		// columns, point (1025, 4985) gives column 2, row 1, cell 102, offset 204.
		long nbrYCells = (long) Math.floor((this.rasterFileProperties.TopLeftY - northing) / this.rasterFileProperties.CellSize);
		
		long nbrOfCellsFromZeroToTargetCell = nbrYCells * this.rasterFileProperties.ColumnCount + nbrXCells;
		long offset =  nbrOfCellsFromZeroToTargetCell * 2l;
		
		return offset;
	}
	
	private double lookupValueAtOffset(long offset) throws IOException{
		double value;
		int byte1;
		int byte2;
		
		this.randomAccessRasterFile.seek(offset);
		// The first byte read is the high-order byte.
		byte1 = this.randomAccessRasterFile.readUnsignedByte();
		
		this.randomAccessRasterFile.seek(offset + 1);
		byte2 = this.randomAccessRasterFile.readUnsignedByte();
		
		value = this.calculateValueFromParts(byte1, byte2);
		
		return value;
	}
	
	/**
	 * Bytes 1 and 2 give (1*256 + 2) / 8 = 32.25.
	 */
	private double calculateValueFromParts(int byte1, int byte2){
		double value;
		
		// The two bytes form an unsigned value from 0 to 65535 before the division by 8.
		value = (double)((byte1 * 256) + byte2);
		value = value/8;
		
		return value;
	}

}
