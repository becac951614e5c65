/*
 * Tracks progress toward one goal. loadConfig reads the fixed rules, and save and load persist
 * only count and active. triggerEvent raises count when an event matches the type, isComplete
 * compares count with target, and checkPeriod clears count once a period has elapsed.
 */
package unnamed;

import java.io.IOException;

public final class Objective
{
    public int type;
    public int target;
    public int period;
    public int param;
    public int count;
    public boolean active;

    public Objective() {
        count = 0;
        active = false;
    }

    /**
     * Method save
     * 
     * @param out GameOutputStream
     */
    public final void save(GameOutputStream out) throws IOException {
        // Only progress is written here, so load must read the same two values in this order.
        out.writeInt(count);
        out.writeBoolean(active);
    }

    /**
     * Method load
     * 
     * @param in GameInputStream
     */
    public final void load(GameInputStream in) throws IOException {
        count = in.readInt();
        active = in.readBoolean();
    }

    /**
     * Method loadConfig
     * 
     * @param in GameInputStream
     */
    public final void loadConfig(GameInputStream in) throws IOException {
        type = in.readInt();
        target = in.readInt();
        period = in.readInt();
        // The fourth config int is read and dropped, so param is taken from the fifth.
        in.readInt();
        param = in.readInt();
    }

    /**
     * Method isComplete
     *
     * @return boolean
     */
    public final boolean isComplete() {
        return count >= target;
    }

    /**
     * Method checkPeriod
     *
     * @param elapsed int
     *
     * @return boolean
     */
    public final boolean checkPeriod(int elapsed) {
        // A period of zero or less never resets. For example, period 60 and elapsed 75 clear count
        // and return true.
        if (period > 0 && elapsed >= period) {
            count = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method triggerEvent
     *
     * @param eventType int
     * @param value int
     *
     * @return boolean
     */
    public final boolean triggerEvent(int eventType, int value) {
        // Types 2 to 4 also need value to equal param. Type 5 replaces count with value instead of
        // adding one. Any unmatched event returns false.
        switch (type) {
        case 1:
            if (eventType == 1) {
                ++count;
                return true;
            }
            break;
        case 2:
            if (eventType == 2 && value == param) {
                ++count;
                return true;
            }
            break;
        case 3:
            if (eventType == 3 && value == param) {
                ++count;
                return true;
            }
            break;
        case 4:
            if (eventType == 4 && value == param) {
                ++count;
                return true;
            }
            break;
        case 5:
            if (eventType == 5) {
                count = value;
                return true;
            }
            break;
        default:
            return false;
        }

        return false;
    }
}
