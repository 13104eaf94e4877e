/*
 * Static holder for transit route data read from bundled resources. loadIndex reads "/1" for the
 * city count, tile size, names and map rectangles. load then parses three chunks of "/d<city>"
 * into line, station and link vectors that other classes share. Each parser reads records until
 * the buffer is empty; on any exception it keeps the records completed so far. load also clears
 * the route planner's endpoints and the cursor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class RouteData
{
	public static int recordCount;
	public static int tileSize;
	public static String[] names;
	public static int[][] mapSizes;
	/**
	 * Set by load; all three are null after loading a city of 4 or more.
	 */
	private static Vector lineList;
	public static Vector itemList;
	public static Vector linkList;
	private static int cityIndex = 0;
	/**
	 * Shared UI state: load resets the cursor to 0,0 but leaves selectedLine unchanged.
	 */
	public static int selectedLine = 0;
	public static int cursorX = 0;
	public static int cursorY = 0;

	/**
	 * "/1" holds a byte count, a short tile size, count UTF names, count groups of four shorts,
	 * then count bytes that are read and discarded. Errors are swallowed, leaving set whichever
	 * fields were already read.
	 */
	public static void loadIndex()
	{
		byte [] data = Formatter.readResource("/1");
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(new ByteArrayInputStream(data));
			recordCount = stream.readByte();
			tileSize = stream.readShort();
			names = new String[recordCount];
			for(int nameIndex=0; nameIndex < recordCount; nameIndex++) {
				names[nameIndex] = stream.readUTF();
			}
			mapSizes = new int[recordCount][4];
			int rectIndex = 0;
			while(rectIndex < recordCount)
			{
				for(int rectValue = 0; rectValue < 4; rectValue++) {
					mapSizes[rectIndex][rectValue] = stream.readShort();
				}
				rectIndex++;
			}
			rectIndex = 0;
			while(rectIndex < recordCount)
			{
				stream.readByte();
				rectIndex++;
			}
		}
		catch(Exception ex) {
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception ex3) {
				}
			}
		}
	}

	/**
	 * Line record: a byte id, a skipped UTF, the UTF name, two more skipped UTFs and a skipped
	 * int. Only id and name are kept.
	 */
	private static Vector parseLines(byte[] data){
		DataInputStream stream = null;
		Vector items = null;
		try {
			items = new Vector();
			stream = new DataInputStream(new ByteArrayInputStream(data));
			// available() on a byte-array stream counts the bytes left, so the loop ends at the
			// end of the buffer. A truncated record throws, which ends parsing but keeps the
			// earlier records.
			while (stream.available() != 0){
				LineInfo item = new LineInfo();
				byte lineId = stream.readByte();
				stream.readUTF();
				String name = stream.readUTF();
				stream.readUTF();
				stream.readUTF();
				stream.readInt();
				item.lineId = lineId;
				item.name = name;
				items.addElement(item);
			}
		}
		catch (Exception ex) {
		}
		finally {
			if (stream != null){
				try {
					stream.close();
				}
				catch (Exception ex3) {
				}
			}
		}
		return items;

	}

	/**
	 * Station record: a short id, a byte line, two UTF names, six shorts for the map point and
	 * label box, and a byte order.
	 */
	private static Vector parseStations(byte[] data){
		DataInputStream stream = null;
		Vector items = null;
		try {
			items = new Vector();
			stream = new DataInputStream(new ByteArrayInputStream(data));
			while (stream.available() != 0) {
				Station item = new Station();
				short id = stream.readShort();
				byte line = stream.readByte();
				String name = stream.readUTF();
				String name2 = stream.readUTF();
				short mapX = stream.readShort();
				short mapY = stream.readShort();
				short labelX = stream.readShort();
				short labelY = stream.readShort();
				short labelWidth = stream.readShort();
				short labelHeight = stream.readShort();
				// The mask reads the byte as unsigned, so -1 becomes 255.
				int order = stream.readByte() & 0xFF;
				item.id = id;
				item.line = line;
				item.name = name;
				item.altName = name2;
				item.mapX = mapX;
				item.mapY = mapY;
				item.labelX = labelX;
				item.labelY = labelY;
				item.labelWidth = labelWidth;
				item.labelHeight = labelHeight;
				item.order = (short)order;
				items.addElement(item);
			}
		}
		catch (Exception ex) {
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception ex3) {
				}
			}
		}
		return items;

	}

	/**
	 * Record layout: short time, a boolean that is skipped, then short from and short to station.
	 */
	private static Vector parseLinks(byte[] data){
		DataInputStream stream = null;
		Vector links = null;
		try {
			links = new Vector();
			stream = new DataInputStream(new ByteArrayInputStream(data));
			while (stream.available() != 0){
				Link link = new Link();
				short time = stream.readShort();
				stream.readBoolean();
				short from = stream.readShort();
				short to = stream.readShort();
				link.time = time;
				link.from = from;
				link.to = to;
				links.addElement(link);
			}
		}
		catch (Exception ex) {
		}
		finally {
			if (stream != null){
				try {
					stream.close();
				}
				catch (Exception ex3) {
				}
			}
		}
		return links;

	}

	public static int getCityIndex() {
		return cityIndex;
	}

	/**
	 * Cities below 4 load chunks 0, 1 and 2 of "/d<city>"; other cities clear all three lists.
	 * The route endpoints and cursor are reset so a selection never carries over to another city.
	 */
	public static void load(int city) {
		int i = city;
		if (i < 4) {
			RouteData.lineList = RouteData.parseLines(Formatter.readResourceChunk(new StringBuffer().append("/d").append(i).toString(), 0));
			RouteData.itemList = RouteData.parseStations(Formatter.readResourceChunk(new StringBuffer().append("/d").append(i).toString(), 1));
			RouteData.linkList =  RouteData.parseLinks(Formatter.readResourceChunk(new StringBuffer().append("/d").append(i).toString(), 2));
		}
		else {
			RouteData.lineList = null;
			RouteData.itemList = null;
			RouteData.linkList = null;
		}
		// Stored even when the lists were cleared, so getName still indexes by it.
		RouteData.cityIndex = city;
		RoutePlanner routePlanner = RoutePlanner.getInstance();
		routePlanner.setFromStation(-1);
		routePlanner.setToStation(-1);
		RouteData.cursorX = 0;
		RouteData.cursorY = 0;
	}

	/**
	 * Precondition: cityIndex is below recordCount, since it indexes names directly.
	 */
	public static String getName() {
		return names[cityIndex];
	}

	/**
	 * Returns the first line with this id, or null; the line list must be loaded first.
	 */
	public static LineInfo findLine(int lineId) {
		for (int i=0; i < RouteData.lineList.size(); i++) {
			LineInfo line;
			if (	(line = (LineInfo)RouteData.lineList.elementAt(i)).lineId != lineId)
				continue;
			return line;
		}
		return null;
	}

	/**
	 * Returns the shared vector itself, or null when no city data is loaded.
	 */
	public static Vector getLines() {
		return lineList;
	}
}
