package unnamed;

import java.io.IOException;

public final class Rect
{


	
	public int left;
	public int top;
	public int width;
	public int height;
	public int value;

	public Rect()
	{
		
	}

	public final void readFrom(GameInputStream gis)
		throws IOException
	{
		left = gis.readInt();
		// The second int is read and discarded so the later fields stay aligned.
		gis.readInt();
		top = gis.readInt();
		width = gis.readInt();
		height = gis.readInt();
		value = gis.readInt();
	}
}
