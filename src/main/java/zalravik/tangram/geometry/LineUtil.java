package zalravik.tangram.geometry;

/*
 * The LineUtil class contains a number of geometry functions involving lines.
 */
public class LineUtil {
	
	/**
	 * This returns a*x + b*y = 0 with (a, b) along p1->p2. That is a line through the origin
	 * perpendicular to the segment, not through the points. The sign is chosen so that a > 0, and
	 * identical points give (1, 0).
	 */
	public static Line edgeAxis(Point p1, Point p2) {
		float newA, newB;
		// Horizontal line
		if (p2.y == p1.y) {
			newA = 1;
			newB = 0;
		} else if (p2.x == p1.x) {
			// Vertical line
			newA = 0;
			newB = 1;
		} else if (p2.x - p1.x > 0) {
			newA = p2.x - p1.x;
			newB = p2.y - p1.y;
		} else {
			newA = p1.x - p2.x;
			newB = p1.y - p2.y;
		}
		return new Line(newA, newB, 0);
	}
	
	/**
	 * Returns the foot of the perpendicular from p. It returns null for a null input or when a and
	 * b are both 0.
	 */
	public static Point projectOntoLine(Point p, Line line) {
		
		Point projection = null;
		if (line == null || p == null)
			return null;
		
		float a = line.coefA;
		float b = line.coefB;
		float c = line.coefC;
		if (a == 0 && b == 0)
			return projection;
		// If horizontal line
		if (a == 0)
			projection = new Point(p.x, -c / b);
		else if (b == 0) {
			// If vertical line
			projection = new Point(-c / a, p.y);
		} else {
			// Closest point on a*x + b*y + c = 0: x = (b*b*x0 - a*b*y0 - a*c) / (a*a + b*b). Then
			// y comes from the line equation, which is valid because b is not 0 here.
			float xProj = (-a * c - a * b * p.y + b * b * p.x) / (a * a + b * b);
			projection = new Point(xProj, -(a * xProj + c) / b);
		}
		return projection;
	}
	
	/*
	 *  Returns the points with the maximum and minimum coordinates.
	 */
	public static Point[] extremePoints(Point[] points) {
		// Returns null for fewer than two points, or when all points coincide.
		Point[] array = null;
		int columnToCheck = -1;
		if (points == null || points.length < 2)
			return array;
		
		// The first pair of distinct points decides which coordinate is compared. The points are
		// expected to lie on one line, so one coordinate orders them all.
		int length = points.length;
		// Check if the points lie on the same vertical or horizontal line
		for (int i = 0; i < points.length - 1; i++) {
			if (points[i].x == points[i + 1].x && points[i].y == points[i + 1].y) {
				continue;
			} else {
				// Check if vertical
				if (points[i].x == points[i + 1].x)
					columnToCheck = 1;
				else  if (points[i].y == points[++i].y)
					columnToCheck = 0;
				else
					columnToCheck = 2;
			}
			break;
		}
		// Invalid array. All the points have the same coordinates.
		if (columnToCheck == -1)
			return array;
		
		array = new Point[2];
		int minPoint = 0;
		int maxPoint = 0;
		switch (columnToCheck) {
		// x ordering serves every non-vertical line.
		case 0:
			// Horizontal
			for (int i = 1; i < length; i++) {
				if (points[minPoint].x > points[i].x) {
					minPoint = i;
				} else if (points[maxPoint].x < points[i].x) {
					maxPoint = i;
				}
			}
			break;
		case 1:
			// Vertical
			for (int i = 1; i < length; i++) {
				if (points[minPoint].y > points[i].y) {
					minPoint = i;
				} else if (points[maxPoint].y < points[i].y) {
					maxPoint = i;
				}
			}
			break;
		case 2:
			// Line is neither horizontal or vertical.
			for (int i = 1; i < length; i++) {
				if (points[minPoint].x > points[i].x) {
					minPoint = i;
				} else if (points[maxPoint].x < points[i].x) {
					maxPoint = i;
				}
			}
		}
		// The results are the input Point objects themselves. On ties, the earliest index wins.
		array[0] = points[minPoint];
		array[1] = points[maxPoint];
		return array;
	}
}
