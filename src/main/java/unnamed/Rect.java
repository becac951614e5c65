/*
 * Reads six ints from a stream into five fields.
 */
package unnamed;

import java.io.IOException;

public final class Rect
{


	
	public int nameKey;
	public int mapId;
	public int price;
	public int diamondPrice;
	public int bonus;

	public Rect()
	{
		
	}

	public final void readFrom(GameInputStream gis)
		throws IOException
	{
		nameKey = gis.readInt();
		// The second int is read and discarded.
		gis.readInt();
		mapId = gis.readInt();
		price = gis.readInt();
		diamondPrice = gis.readInt();
		bonus = gis.readInt();
	}
}
