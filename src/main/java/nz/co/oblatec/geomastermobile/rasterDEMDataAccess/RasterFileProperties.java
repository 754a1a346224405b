/*
 * Loads a raster's metadata from the XML file named by appending ".xml" to the raster path,
 * parsing it at once in the constructor. The root must be RasterProperties; each known child's
 * integer text goes into the matching public field, and other children are passed over. A missing
 * file throws FileNotFoundException; parser and read errors are printed and leave unread fields at
 * 0.
 */
package nz.co.oblatec.geomastermobile.rasterDEMDataAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RasterFileProperties {
		
	public String FileName;
	public String MetaDataFileName;
	public int ColumnCount;
	public int RowCount;
	public int CellSize;
	public int TopLeftX;
	public int TopLeftY;
	public int BottomRightX;
	public int BottomRightY;
	/**
	 * A null namespace lets require match these element names in any namespace.
	 */
	private static final String ns = null;
	private final String COLUMN_COUNT = "ColumnCount";
	private final String ROW_COUNT = "RowCount";
	private final String CELL_SIZE = "CellSize";
	private final String TOP_LEFT_X = "TopLeftX";
	private final String TOP_LEFT_Y = "TopLeftY";
	private final String BOTTOM_RIGHT_X = "BottomRightX";
	private final String BOTTOM_RIGHT_Y = "BottomRightY";
	
	public RasterFileProperties(String filename) throws FileNotFoundException {
		this.FileName = filename;
		this.MetaDataFileName = filename + ".xml";
		loadMetadataFileContents(MetaDataFileName);

	}

	private void loadMetadataFileContents(String fileName) throws FileNotFoundException{
		File file = new File(this.MetaDataFileName);
		if (!file.exists())
			throw new FileNotFoundException();
		
		try (InputStream in = new FileInputStream(file)) {
			this.loadFileContents(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void loadFileContents(InputStream in) {
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = pullParserFactory.newPullParser();
			// With namespace processing off, getName returns names as written, including any
			// prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(in, null);
			// nextTag skips leading whitespace to the root start tag, which readFile requires.
			parser.nextTag();

			readFile(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void readFile(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		int value;
		
		parser.require(XmlPullParser.START_TAG, ns, "RasterProperties");
		// Each branch consumes its element's end tag, so the next END_TAG seen here is the root's
		// closing tag, which ends the loop.
		while (parser.next() != XmlPullParser.END_TAG) {  //loop through XML file from top level downwards
			// Whitespace between elements arrives as TEXT events and is skipped.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			
			if (name.equals(this.COLUMN_COUNT)) {
				value = readIntValue(parser, this.COLUMN_COUNT);
				this.ColumnCount = value;
			}else if (name.equals(this.ROW_COUNT)){
				value = readIntValue(parser, this.ROW_COUNT);
				this.RowCount = value;
			}else if (name.equals(this.CELL_SIZE)){
				value = readIntValue(parser, this.CELL_SIZE);
				this.CellSize = value;
			}else if (name.equals(this.TOP_LEFT_X)){
				value = readIntValue(parser, this.TOP_LEFT_X);
				this.TopLeftX = value;
			}else if (name.equals(this.TOP_LEFT_Y)){
				value = readIntValue(parser, this.TOP_LEFT_Y);
				this.TopLeftY = value;
			}else if (name.equals(this.BOTTOM_RIGHT_X)){
				value = readIntValue(parser, this.BOTTOM_RIGHT_X);
				this.BottomRightX = value;
			}else if (name.equals(this.BOTTOM_RIGHT_Y)){
				value = readIntValue(parser, this.BOTTOM_RIGHT_Y);
				this.BottomRightY = value;
			}else {
				readText(parser);	// an unrecognised element: its text and end tag are passed over
			}
		}  
	}
	
	private int readIntValue(XmlPullParser parser, String elementName) 
			throws IOException, XmlPullParserException 
	{		
		int i;
		parser.require(XmlPullParser.START_TAG, ns, elementName);		
		String str = readText(parser);		
		parser.require(XmlPullParser.END_TAG, ns, elementName);
		
		// An empty or non-numeric element makes parseInt throw NumberFormatException, which the
		// catches in loadFileContents do not handle.
		i = Integer.parseInt(str);
		return i;
	}
	
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = ""; 
		// After the text, nextTag moves to the end tag; for an empty element next already returns
		// that end tag and "" comes back.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
			}
		return result;
	}
}
