package unnamed;

public final class Point {
    public int x;
    public int y;

    /**
     * tag plays no part in equals.
     */
    public int tag;

    public Point() {}

    /**
     * Creates a new Point
     *
     * @param x int value representing x coordinate
     * @param y int value representing y coordinate
     */
    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Method equals
     *
     * @param obj Object object to compare with
     *
     * @return boolean
     */
    public final boolean equals(Object obj) {
        if (obj instanceof Point) {
            return x == ((Point) obj).x && y == ((Point) obj).y;
        } else {
            return false;
        }
    }

    /**
     * Method rectsOverlap
     *
     * @param x1 int
     * @param y1 int
     * @param w1 int
     * @param h1 int
     * @param x2 int
     * @param y2 int
     * @param w2 int
     * @param h2 int
     *
     * @return boolean
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive: a rect at x 0 with width 10 covers 0 to 9, so one starting at x 10
        // does not overlap.
        return x1 <= x2 + w2 - 1 && x1 + w1 - 1 >= x2 && y1 <= y2 + h2 - 1 && y1 + h1 - 1 >= y2;
    }

    /**
     * Method toString
     *
     * @return String
     */
    public final String toString() {
        return "(" + x + ", " + y + ")";
    }

    /**
     * Method isAt
     *
     * @param cmpX int value representing the x coordinate in question
     * @param cmpY int value representing the y coordinate in question
     *
     * @return boolean
     */
    public final boolean isAt(int cmpX, int cmpY) {
        // Same test as equals, without building a Point.
        return x == cmpX && y == cmpY;
    }
}
