/*
 * Holds one map: its ids, a palette list, a start position, a width-by-height grid of cell records
 * and an array of object records. The grid and objects are built either by load, which parses
 * numbered text entries, or by readStructure, which reads ints from a stream. writeTo and readFrom
 * only save and restore the state of cells and objects that already exist, in a fixed order, so
 * one of the build methods must run first. removeObject marks an object removed and clears grid
 * cells that point at its index.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GameMap
{

 
	public int mapId;
	public int[] palettes;
	public DataPacket cells[][];
	public ScoreState[] objects;
	public int backgroundId;
	public int paletteId;
	public int startX;
	public int startY;

	public GameMap()
	{
		
	}

	public final void writeTo(GameOutputStream out)
		throws IOException
	{
		// Height is taken from the first column, so the grid must be rectangular and non-empty;
		// the x-then-y order must match readFrom.
		for(int x = 0; x < cells.length; x++)
		{
			for(int y = 0; y < cells[0].length; y++)
				cells[x][y].writeTo(out);

		}

		for(int i = 0; i < objects.length; i++)
			objects[i].writeTo(out);

	}

	public final void readFrom(GameInputStream in)
		throws IOException
	{
		// No sizes are read here, so cells and objects must already have the dimensions they had
		// when saved.
		for(int x = 0; x < cells.length; x++)
		{
			for(int y = 0; y < cells[0].length; y++)
				cells[x][y].readFrom(in);

		}

		for(int i = 0; i < objects.length; i++)
			objects[i].readFrom(in);

	}

	/**
	 * Removed objects are skipped. Returns the first match at (x, y), or -1 if there is none.
	 */
	public final int findObjectIndex(int x, int y)
	{
		for(int i = 0; i < objects.length; i++)
		{
			// Null slots are skipped as well as removed ones.
			if(objects[i] == null || x != objects[i].second || y != objects[i].third || objects[i].removed)
				continue;
			return i;
		}

		return -1;
	}

	private void loadResource()
	{
		try
		{
			InputStream inputStream = getClass().getResourceAsStream("/map13.txt");
			// The text is loaded into Game.fontLarge, and load then reads it entry by entry; an
			// IOException is ignored.
			Game.fontLarge.load(null, inputStream, 200, 850);
			inputStream.close();
		} catch(IOException e)
		{
		
		}
	}
	public final void load()
	{
		loadResource();
		
		// pos walks entries in order; with 2 palettes and a 3x2 grid, the palettes are entries
		// 6-7, width 8, height 9, cells 10-15, object count 16, objects from 17.
		int pos = 0;
		mapId = Integer.parseInt(Game.fontLarge.getText(pos++));
		paletteId = Integer.parseInt(Game.fontLarge.getText(pos++));
		startX = Integer.parseInt(Game.fontLarge.getText(pos++));
		startY = Integer.parseInt(Game.fontLarge.getText(pos++));
		backgroundId = Integer.parseInt(Game.fontLarge.getText(pos++));
		int length = Integer.parseInt(Game.fontLarge.getText(pos++));
		palettes = new int[length];
		for(int i = 0; i < length; i++)
			palettes[i] = Integer.parseInt(Game.fontLarge.getText(pos++));

		int width = Integer.parseInt(Game.fontLarge.getText(pos++));
		int height = Integer.parseInt(Game.fontLarge.getText(pos++));
		cells = new DataPacket[width][height];
		for(int x = 0; x < width; x++)
		{
			for(int y = 0; y < height; y++)
			{
				cells[x][y] = new DataPacket();
				// Each cell consumes exactly one entry, identified by its index.
				cells[x][y].loadFromTable(pos);
				pos++;
			}

		}

		length = Integer.parseInt(Game.fontLarge.getText(pos++));
		objects = new ScoreState[length];
		for(int i = 0; i < objects.length; i++)
		{
			objects[i] = new ScoreState();
			objects[i].parseFields(pos);
			pos++;
		}

	}

	/**
	 * The binary counterpart of load, with the same field order, printing each value as it is
	 * read.
	 */
	public final void readStructure(GameInputStream in)
		throws IOException
	{
		mapId = in.readInt();
		System.out.println("loading mapa is  " + mapId);

		paletteId = in.readInt();
		System.out.println("loading objectPaletteId  " + paletteId);
		
		startX = in.readInt();
		System.out.println("loading startX  " + startX);
		
		startY = in.readInt();
		System.out.println("loading startY  " + startY);
		
		backgroundId = in.readInt();
		System.out.println("loading backgroundId  " + backgroundId);
		
		int palettesLength = in.readInt();
		System.out.println("loading palettesLength  " + palettesLength);
		palettes = new int[palettesLength];
		for(int a = 0; a < palettesLength; a++)
		{
			palettes[a] = in.readInt();
			System.out.println("loading palettes[a] is  " + palettes[a]);
		}

		int w = in.readInt();
		System.out.println("loading width is  " + w);
		int h = in.readInt();
		System.out.println("loading height is  " + h);
		cells = new DataPacket[w][h];
		for(int x = 0; x < w; x++)
		{
			for(int y = 0; y < h; y++)
			{
				cells[x][y] = new DataPacket();
				cells[x][y].readAndPrint(in);
			}
		}

		int objectsLength = in.readInt();
		System.out.println("loading objectsLength is  " + objectsLength);
		objects = new ScoreState[objectsLength];
		for(int i = 0; i < objects.length; i++)
		{
			objects[i] = new ScoreState();
			objects[i].readAndPrint(in);
		}

	}

	public final void removeObject(int index)
	{
		objects[index].removed = true;
		for(int x = 0; x < cells.length; x++)
		{
			for(int y = 0; y < cells[x].length; y++)
				if(cells[x][y].major == index)
					cells[x][y].major = -1;
		}

	}

}
