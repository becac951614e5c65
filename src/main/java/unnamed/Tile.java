/*
 * Reads a fixed-layout record: a skipped byte, an int kind, shorts, and a flags byte. It also
 * packs kind, row and column into one key.
 */
package unnamed;

import java.io.IOException;

public final class Tile
{



	public int kind;
	public int row;
	public int column;
	public int width;
	public int height;
	public int flags;
	public int offsetX;
	public int offsetY;

	public Tile()
	{
		
	}

	public final void readFrom(GameInputStream gis)
		throws IOException
	{
		gis.readByte();
		kind = gis.readInt();
		row = gis.readShort();
		column = gis.readShort();
		width = gis.readShort();
		height = gis.readShort();
		flags = gis.readByte();
		offsetX = gis.readShort();
		offsetY = gis.readShort();
	}

	public final Integer toKey()
	{
		// The key is ((32+kind)*32+row)*32+column; for kind 1, row 2, column 3 that gives 33859.
		// Rows or columns of 32 or more overlap the next field.
		int temp = (32 + kind) * 32;
		temp = (temp + row) * 32;
		temp += column;
		return new Integer(temp);
	}
}
