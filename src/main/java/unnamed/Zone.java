/*
 * Holds a level, rewards and a set of objectives built by readStructure. writeTo and readFrom save
 * and restore the timestamp, the done flag and each task's state, so tasks must already exist. A
 * timestamp of -1 means not opened.
 */
package unnamed;

import java.io.IOException;

public final class Zone
{


	public int level;
	public int[] extras;
	public int coinReward;
	public int diamondReward;
	public Objective[] tasks;
	public long lastTimeMillis;
	public boolean done;




	public Zone()
	{
		lastTimeMillis = -1L;
		done = false;
	}

	public final void writeTo(GameOutputStream out)
		throws IOException
	{
		out.writeLong(lastTimeMillis);
		out.writeBoolean(done);
		for(int i = 0; i < tasks.length; i++)
			tasks[i].save(out);

	}

	public final void readFrom(GameInputStream in)
		throws IOException
	{
		lastTimeMillis = in.readLong();
		done = in.readBoolean();
		for(int i = 0; i < tasks.length; i++)
			tasks[i].load(in);

	}

	public final boolean isOpen()
	{
		return !done && lastTimeMillis >= 0L;
	}

	public final boolean finish()
	{
		// Marks done only when every task is complete; with zero tasks it finishes at once.
		for(int i = 0; i < tasks.length; i++)
			if(!tasks[i].isComplete())
				return false;

		done = true;
		return true;
	}

	public final boolean refresh()
	{
		boolean update = false;
		// Whole minutes since lastTimeMillis; for example, 150000 ms gives 2.
		int min = (int)((System.currentTimeMillis() - lastTimeMillis) / 60000L);
		for(int i = 0; i < tasks.length; i++)
			update |= tasks[i].checkPeriod(min);

		if(update)
			lastTimeMillis = System.currentTimeMillis();
		return update;
	}

	public final boolean hasTaskAt(int index, int level)
	{
		for(int i = 0; i < tasks.length; i++)
			if(!tasks[i].isComplete() && tasks[i].triggerEvent(index, level))
				return true;

		return false;
	}

	
	public final void readStructure(GameInputStream gis)
		throws IOException
	{
		// The first two ints are discarded.
		gis.readInt();
		gis.readInt();
		level = gis.readInt();
		extras = gis.readIntArray();
		coinReward = gis.readInt();
		diamondReward = gis.readInt();
		int count = gis.readInt();
		tasks = new Objective[count];
		for(int i = 0; i < tasks.length; i++)
		{
			tasks[i] = new Objective();
			tasks[i].loadConfig(gis);
		}

	}
}
