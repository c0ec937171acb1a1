package zalravik.tangram.geometry;

/**
 * Fields are public and mutable. Shapes share Point objects, so changing one moves every holder.
 */
public class Point {
	public float x, y;
	
	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/*
	 *  Distance formula
	 */
	public static float distance(Point p1, Point p2) {
		return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) 
				+ (p1.y - p2.y) * (p1.y - p2.y));
	}
	
	// Cross product of the vectors p0->p1 and p0->p2
	public static float cross(Point p0, Point p1, Point p2) {
		// Zero when the three points are collinear. p0 (0,0), p1 (1,0), p2 (0,1) gives 1.
		return (p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y);
	}
	
	// Dot product of the vectors p0->p1 and p0->p2
	public static float dot(Point p0, Point p1, Point p2) {
		return (p1.x - p0.x) * (p2.x - p0.x) + (p1.y - p0.y) * (p2.y - p0.y);
	}
	
	// Distance formula without the square root
	public static float distanceSquared(Point p1, Point p2) {
		// Compared against snapThresholdSq, which is also squared.
		return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}
	
	// Returns true if the two points have the same coordinates
	@Override
	public boolean equals(Object obj) {
		// Exact float equality, without any tolerance.
		if (obj instanceof Point) {
			Point p = (Point) obj;
			if (x == p.x && y == p.y)
				return true;
			return false;
		}
		return false;
	}
	
	// Returns the x and y coordinates as a string
	@Override
	public String toString() {
		return "Point: p.x = " + x + ", p.y = " + y;
	}
	
	// Returns the determinant of two vectors
	public static float determinant(Point p1, Point p2) {
		// (1,2) and (3,4) give 1*4 - 3*2 = -2.
		return p1.x * p2.y - p2.x * p1.y;
	}
}
