/*
 * Schedules sprite movements with an attached payload on a shared static list. The constructors
 * register each effect under a lock on active. Each collectExpired call moves every started effect
 * along its velocity from its start point, then removes and returns the effects whose endTime has
 * passed. getNextStringDelay scans the same list for String payloads.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TimedEffect {
    public long startX;
    public long x;
    public long startY;
    public long y;
    public long velocityX;
    public long velocityY;
    public Sprite target;
    public long startTime;
    public long endTime;
    public Object payload;
    public boolean moving = false;
    public static Vector active = new Vector();
    /**
     * Reused by every collectExpired call, so the returned Vector is cleared by the next call.
     */
    private static Vector expired = new Vector();

    public TimedEffect(Sprite sprite, long x, long y, long vx, long vy, long duration, Object payload) {
        this(sprite, x, y, vx, vy, duration, payload, 0L);
    }

    public TimedEffect(Sprite target, long startX, long startY, long velocityX, long velocityY, long duration, Object payload, long delay) {
        this.target = target;
        this.startX = startX;
        this.startY = startY;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        // delay pushes the start into the future, and duration counts from that start.
        this.startTime = System.currentTimeMillis() + delay;
        this.endTime = this.startTime + duration;
        this.payload = payload;
        synchronized(active) {
            active.addElement(this);
        }
    }

    public static Vector collectExpired() throws Exception {
        synchronized(active) {
            long now = System.currentTimeMillis();
            expired.removeAllElements();
            Enumeration effects = active.elements();

            while(effects.hasMoreElements()) {
                TimedEffect effect = (TimedEffect)effects.nextElement();
                // Effects whose delayed start has not come yet are skipped, which leaves x, y and
                // moving untouched.
                if(now >= effect.startTime) {
                    if(now >= effect.endTime) {
                        expired.addElement(effect);
                        // A startTime of -1 marks the effect as finished.
                        effect.startTime = -1L;
                    } else {
                        // positions advance in 16.16 fixed point
                        effect.x = effect.startX + ((now - effect.startTime) * effect.velocityX >> 16);
                        // Example: a velocityY of 65536 moves one unit per millisecond, so 500 ms
                        // after the start y = startY + 500.
                        effect.y = effect.startY + ((now - effect.startTime) * effect.velocityY >> 16);
                        effect.moving = true;
                    }
                }
            }

            Enumeration done = expired.elements();

            while(done.hasMoreElements()) {
                active.removeElement(done.nextElement());
            }

            return expired;
        }
    }

    public static long getNextStringDelay() {
        synchronized(active) {
            long now = System.currentTimeMillis();
            long latest = Long.MIN_VALUE;
            Enumeration effects = active.elements();

            while(effects.hasMoreElements()) {
                TimedEffect e = (TimedEffect)effects.nextElement();
                // Keeps the largest startTime - now among String payloads. The value is negative
                // once all of them have started, and it stays Long.MIN_VALUE when there are none.
                if(e.payload instanceof String && e.startTime - now > latest) {
                    latest = e.startTime - now;
                }
            }

            return latest;
        }
    }
}
