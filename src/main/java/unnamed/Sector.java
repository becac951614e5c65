/*
 * Reads one area record from the stream: an id, a stage count, then that many stages, each parsed
 * in order by Level.readConfig.
 */
package unnamed;

import java.io.IOException;

public final class Sector {
    public int id;
    public Level[] stages;

    public final void readSector(GameInputStream in) throws IOException {
        this.id = in.readInt();
        int count = in.readInt();
        this.stages = new Level[count];

        for(int i = 0; i < this.stages.length; ++i) {
            this.stages[i] = new Level();
            this.stages[i].readConfig(in);
        }

    }
}
