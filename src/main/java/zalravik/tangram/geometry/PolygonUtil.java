package zalravik.tangram.geometry;

import java.util.ArrayList;

/*
 * The PolygonUtil class contains a number of geometry functions involving polygons.
 */
public class PolygonUtil {
	
	/**
	 * Casts a horizontal segment leftward from p and counts edge crossings; a point on any edge
	 * counts as inside. Fewer than 3 vertices gives false.
	 */
	public static boolean containsPoint(Point[] vertices, Point p) {
		
		if (vertices == null || vertices.length < 3)
			return false;
		
		final int length = vertices.length;
		// Endpoint of horizontal line segment
		final float leftX = -2.1474838E06f;
		Point endpoint = new Point(leftX, p.y);
		int crossover = 0;
		
		for (int i = 0; i < length; i++) {
			Point p1 = vertices[i];
			Point p2 = i == length - 1 ? vertices[0] : vertices[i + 1];
			
			// If the point lies on the polygon edge, it is inside
			if (Geometry.isPointOnSegment(p1, p2, p))
				return true;
			// Ignore horizontal line segments.
			if (p1.y == p2.y)
				continue;
			
			// A ray through a vertex counts only for the edge whose larger-y endpoint is that
			// vertex. A pass-through vertex then adds 1, while a peak or valley adds 0 or 2.
			if (Geometry.isPointOnSegment(endpoint, p, p1)) {
				// If odd number, we cross the polygon an odd number of times, 
				// which means we're inside.
				if (p1.y > p2.y)
					++crossover;
			} else if (Geometry.isPointOnSegment(endpoint, p, p2)) {
				if (p2.y > p1.y)
					++crossover;
			} else if (Geometry.segmentsIntersect(p1, p2, endpoint, p))
				++crossover;
		}
		
		return crossover % 2 == 1;
	}
	
	/**
	 * Both endpoints must be inside and no edge may properly cross the segment. Boundary points on
	 * the segment split it into pieces, and each piece's midpoint must also be inside, which
	 * catches segments that leave through a concave notch.
	 */
	public static boolean isSegmentInside(Point[] polygon, 
			Point p1, Point p2) {
		// Both endpoints must lie inside the polygon
		if (!containsPoint(polygon, p1) || !containsPoint(polygon, p2))
			return false;
		
		ArrayList<Point> list = new ArrayList<Point>();
		final int length = polygon.length;
		for (int i = 0; i < length; i++) {
			Point p3 = polygon[i];
			Point p4 = i == length - 1 ? polygon[0] : polygon[i + 1];
			
			// Adds at most one touching point per edge.
			if (Geometry.isPointOnSegment(p3, p4, p1)) {
				list.add(p1);
			} else if (Geometry.isPointOnSegment(p3, p4, p2)) {
				list.add(p2);
			} else if (Geometry.isPointOnSegment(p1, p2, p3)) {
				list.add(p3);
			} else if (Geometry.isPointOnSegment(p1, p2, p4)) {
				list.add(p4);
			} else if (Geometry.segmentsIntersect(p1, p2, p3, p4)) {
				return false;
			}
		}
		
		// Sort the touching points and check that the midpoint of each sub-segment is inside
		int validLength = list.size();
		// With fewer than two touching points there is no interior piece left to test.
		if (validLength > 1) {
			Point[] newArray = new Point[validLength];
			for (int i = 0; i < validLength; i++)
				newArray[i] = list.get(i);
			
			// Bubble sort
			for (int i = 0; i < validLength - 1; i++) {
				for (int j = 0; j < validLength - 1 - i; j++) {
					if (newArray[j].x > newArray[j + 1].x 
							|| (newArray[j].x == newArray[j + 1].x 
							&& newArray[j].y > newArray[j + 1].y)) {
						Point temp = newArray[j + 1];
						newArray[j + 1] = newArray[j];
						newArray[j] = temp;
					}
				}
			}
			
			for (int i = 0; i < validLength - 1; i++) {
				Point midpoint = new Point((newArray[i].x + newArray[i + 1].x) / 2, 
						(newArray[i].y + newArray[i + 1].y) / 2);
				if (!containsPoint(polygon, midpoint))
					return false;
			}
			return true;
		}
		// We know that both endpoints of this segment are already inside.
		return true;
	}
	
	/**
	 * Every edge of inner must lie inside outer; shared boundaries are allowed. A null array or
	 * fewer than 3 vertices gives false.
	 */
	public static boolean containsPolygon(Point[] outer, Point[] inner) {
		if (outer == null || inner == null || outer.length < 3 || inner.length < 3)
			return false;
		
		int length = inner.length; 
		for (int i = 0; i < length; i++) {
			Point endpoint1 = inner[i];
			Point endpoint2 = i == length - 1 ? inner[0] : inner[i + 1];
			if (!isSegmentInside(outer, endpoint1, endpoint2))
				return false;
		}
		return true;
	}
}
