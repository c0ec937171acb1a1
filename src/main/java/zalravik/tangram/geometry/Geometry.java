package zalravik.tangram.geometry;

/**
 * This class provides static methods for requiring mathematical operations with {@link Point}
 * objects
 */
public class Geometry {

    /**
     * Tests whether point M lies on the line segment from S1 to S2
     */
    public static boolean isPointOnSegment(Point S1, Point S2, Point M) {
        // The cross value must be exactly zero, so a point off the line by any float rounding
        // fails; the box checks then limit M to between the endpoints, endpoints included.
        return (Point.cross(M, S1, S2) == 0
                && Math.min(S1.x, S2.x) <= M.x && M.x <= Math.max(S1.x, S2.x)
                && Math.min(S1.y, S2.y) <= M.y && M.y <= Math.max(S1.y, S2.y));
    }

    /**
     * Used to find intersections between pairs of line segments
     *
     * @param S1 the start point of line segment S
     * @param E1 the end point of line segment S
     * @param S2 the start point of line segment T
     * @param E2 the end point of line segment T
     * @return true if the line segments intersect
     */
    public static boolean segmentsIntersect(Point S1, Point E1, Point S2, Point E2) {
        boolean intersects = false;

        // minimum/maximum coordinates of segment S
        float S1minx = Math.min(S1.x, E1.x);
        float S1maxx = Math.max(S1.x, E1.x);
        float S1miny = Math.min(S1.y, E1.y);
        float S1maxy = Math.max(S1.y, E1.y);

        // minimum/maximum coordinates of segment T
        float S2minx = Math.min(S2.x, E2.x);
        float S2maxx = Math.max(S2.x, E2.x);
        float S2miny = Math.min(S2.y, E2.y);
        float S2maxy = Math.max(S2.y, E2.y);

        // test against the bounding boxes
        if (!(S2minx > S1maxx || S2maxx < S1minx || S2miny > S1maxy || S2maxy < S1miny)) {

            Point s = new Point(S1.x - S2.x, S1.y - S2.y);
            Point e = new Point(E2.x - S2.x, E2.y - S2.y);
            // Tests E1 and S1 against T's line. A negative product rules the pair out; zero is
            // kept, so touching counts as intersecting.
            float ev = Point.determinant(s, e) * Point.determinant(e, new Point(E1.x - S2.x, E1.y - S2.y));

            if (!(ev < 0)) {

                // The same test with the roles swapped, T's endpoints against S's line; both tests
                // must pass.
                s = new Point(S2.x - S1.x, S2.y - S1.y);
                e = new Point(E1.x - S1.x, E1.y - S1.y);
                ev = Point.determinant(s, e) * Point.determinant(e, new Point(E2.x - S1.x, E2.y - S1.y));

                if (!(ev < 0))
                    intersects = true;

            }

        }

        return intersects;

    }

}
