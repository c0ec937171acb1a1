package zalravik.tangram.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The Shape class represents a tangram shape with a bitmap representation.
 * Allows rotation, translation, snapping, and intersection detection.
 */
public class Shape {

	/**
	 * Rotation pivot; the Shape constructor leaves it at 0, so a subclass must set it before
	 * rotate() is used.
	 */
	protected float centerX, centerY;
	protected float left, top;
	protected float rotation;
	protected Point[] vertices;
	protected Bitmap frontBitmap;
	protected Bitmap bitmap;
	// Squared distance within which a vertex snaps to a grid point
	protected final float snapThresholdSq;
	public static final float SQRT2 = (float) Math.sqrt(2);
	
	// Creates a shape with the given vertices; unitScale sets the snap threshold.
	public Shape(Point[] vertices, float unitScale) {
		// The caller's array is stored as is, so rotate() and translate() move the caller's Point
		// objects in place.
		this.vertices = vertices; 
		// This is (15 * unitScale)^2, so snapping compares squared distances without a square
		// root. For example, unitScale 2 gives 900, a 30 pixel snap radius.
		snapThresholdSq = 225f * unitScale * unitScale;
	}
	
	/*
	 *  Finds the smallest overlap of two tangram shapes along their edge axes
	 *  using the Separating Axis Theorem. Returns 0 if the shapes are separated.
	 */
	public static float separationDistance(Shape shape1, Shape shape2) {
		// -1 marks a missing shape, 0 marks separated shapes, and a positive value is the smallest
		// overlap found.
		if (shape1 == null || shape2 == null)
			return -1;
		Point[] vertices1 = shape1.getVertices();
		Point[] vertices2 = shape2.getVertices();
		// Starts at the largest float so the first overlapping axis always replaces it.
		float separation = Float.MAX_VALUE;
		
		// Each axis from getEdgeAxes() is the line through the origin perpendicular to an edge, so
		// projecting onto it measures extent along the edge normal.
		for (Line axis : shape1.getEdgeAxes()) {
			
			// Project the vertices of the first shape onto the axis
			Point[] shape1Projection = null;
			Point[] projectedShape1 = new Point[vertices1.length];
			for (int i = 0; i < projectedShape1.length; i++) {
				projectedShape1[i] = LineUtil.projectOntoLine(vertices1[i], axis);
			}
			// Find the min and max of these projections
			shape1Projection = LineUtil.extremePoints(projectedShape1);
			
			Point[] shape2Projection = null;
			Point[] projectedShape2 = new Point[vertices2.length];
			for (int i = 0; i < projectedShape2.length; i++) {
				projectedShape2[i] = LineUtil.projectOntoLine(vertices2[i], axis);
			}
			shape2Projection = LineUtil.extremePoints(projectedShape2);
			
			// Check if the two line segments overlap
			Point[] concat = concatVertices(shape1Projection, shape2Projection);
			// The outer ends of both projections together. For spans [0,4] and [3,7], the lengths
			// are 4 + 4 against a total of 7, so the overlap is 1.
			Point[] both = LineUtil.extremePoints(concat);
			float shape1Dist = Point.distance(shape1Projection[0], 
								shape1Projection[1]);
			float shape2Dist = Point.distance(shape2Projection[0], 
								shape2Projection[1]);
			float bothDist =  Point.distance(both[0], both[1]);
			
			// The line segments do not overlap if their combined length 
			// does not exceed the total length.
			if (shape1Dist + shape2Dist <= bothDist)
				return 0;
			// Find the smallest overlap of the two line segments.
			float newSep = shape1Dist + shape2Dist - bothDist;
			// Keep the smallest overlap over all axes, which is the least push that separates the
			// shapes.
			if (newSep < separation)
				separation = newSep;
		}
		// The axes of the second shape are needed too. A gap along any single axis of either shape
		// proves the shapes do not touch.
		for (Line axis : shape2.getEdgeAxes()) {
			// Project the vertices of Shape 1 onto the axis
			Point[] shape1Projection = null;
			Point[] projectedShape1 = new Point[vertices1.length];
			for (int i = 0; i < projectedShape1.length; i++) {
				projectedShape1[i] = LineUtil.projectOntoLine(vertices1[i], axis);
			}
			shape1Projection = LineUtil.extremePoints(projectedShape1);
			
			Point[] shape2Projection = null;
			Point[] projectedShape2 = new Point[vertices2.length];
			for (int i = 0; i < projectedShape2.length; i++) {
				projectedShape2[i] = LineUtil.projectOntoLine(vertices2[i], axis);
			}
			shape2Projection = LineUtil.extremePoints(projectedShape2);
			
			Point[] concat = concatVertices(shape1Projection, shape2Projection);
			Point[] both = LineUtil.extremePoints(concat);
			float shape1Dist = Point.distance(shape1Projection[0], 
								shape1Projection[1]);
			float shape2Dist = Point.distance(shape2Projection[0], 
								shape2Projection[1]);
			float bothDist =  Point.distance(both[0], both[1]);
			
			// The line segments do not overlap if their combined length 
			// does not exceed the total length.
			if (shape1Dist + shape2Dist <= bothDist)
				return 0;
			float newSep = shape1Dist + shape2Dist - bothDist;
			if (newSep < separation)
				separation = newSep;
		}
		return separation;
	}
	
	/*
	 *  Concatenates two sets of vertices.
	 */
	private static Point[] concatVertices(Point[] vertices1, Point[] vertices2) {
		int length1 = vertices1.length;
		int length2 = vertices2.length;
		Point[] newArray = new Point[length1 + length2];
		for (int i = 0; i < length1; i++) {
			newArray[i] = vertices1[i];
		}
		for (int i = 0; i < length2; i++) {
			newArray[i + length1] = vertices2[i];
		}
		return newArray;
	}

	/*
	 *  Rotates the vertices around the center by the given angle in degrees.
	 */
	public void rotate(float angle) {
		
		// The accumulated angle in degrees is kept unbounded, and snapRotation() reads it.
		// Vertices turn about centerX, centerY.
		rotation += angle;
		float angleInRadians = (float) Math.toRadians(angle);
		
		float cosA = (float) Math.cos(angleInRadians);
		float sinA = (float) Math.sin(angleInRadians);
		for (int i = 0; i < vertices.length; i++) {
			// The old x is saved because x is overwritten before the new y is computed from it.
			float tempX = vertices[i].x;
			vertices[i].x = centerX + ((vertices[i].x - centerX) * cosA
						- (vertices[i].y - centerY) * sinA);
			vertices[i].y = centerY + ((tempX - centerX) * sinA + (vertices[i].y 
						- centerY) * cosA);
		}
	}
	
	/**
	 * Only the vertices move here; the center, left and top stay put unless a subclass moves them
	 * too.
	 */
	public void translate(float dx, float dy) {
		int numVertices = vertices.length;
		for (int i = 0; i < numVertices; i++) {
			vertices[i].x += dx;
			vertices[i].y += dy;
		}
	}
	
	public void draw(Canvas canvas) {
	}
	
	public void drawScaled(Canvas canvas, float scale) {
	}
	
	/*
	 *  "Snaps" the shape to the given grid obtained 
	 *  from the tangram field using a distance formula.
	 */
	public void snapTo(Point[] grid) {
	}
	
	public Point[] getVertices() {
		return vertices;
	}
	
	/*
	 *  Draws an outline of the shape filled with its pattern.
	 */
	public void drawOutline(Canvas canvas) {
	}
	
	/*
	 *  Returns true if the tangram shape contains the given point
	 */
	public boolean contains(float x, float y) {
		return PolygonUtil.containsPoint(vertices, new Point(x, y));
	}
	
	public Point[] getShrunkVertices() {
		return null;
	}
	
	public Line[] getEdgeAxes() {
		// Edge i joins vertex i to vertex i+1, and the last edge wraps back to vertex 0, so n
		// vertices give n axes.
		if (vertices == null || vertices.length < 3)
			return null;
		int length = vertices.length;
		Line[] axes = new Line[length];
		for (int i = 0; i < length; i++) {
			axes[i] = LineUtil.edgeAxis(vertices[i], 
					i == length - 1 ? vertices[0] : vertices[i + 1]);
		}
		return axes;
	}
	
	/*
	 *  Snap the rotation to a multiple of 45 degrees.
	 */
	public void snapRotation() {
		
		float angle = 0;
		// The fraction is dropped before rounding. At 112 degrees the remainder is 22, which snaps
		// down to 90; at 113 the remainder is 23, which snaps up to 135. At -67.9 the value
		// truncates to 67 and snaps to -45.
		int absRotation = (int) (rotation < 0 ? -rotation : rotation);
		int mult45 = absRotation / 45;
		int remainder = absRotation % 45;
		
		if (remainder > 22) {
			// Closer to the next angle
			angle = (mult45 + 1) * 45;
		} else {
			// Closer to the current angle
			angle = mult45 * 45;
		}
		
		if (rotation < 0)
			angle = -angle;
		// This turns the target into a delta, because rotate() adds to rotation; afterwards
		// rotation equals the target.
		angle -= rotation;
		rotate(angle);
	}
	
	public void flip() {
	}
	
	public boolean canFlip() {
		return false;
	}
	
	public Point[] getMidpointVertices() {
		// The first n entries are the original vertex objects, not copies. Entry n+i is the
		// midpoint of vertex i and vertex i+1, with the last one wrapping to vertex 0, so a
		// 4-vertex shape gives 8 points.
		int bigLength = vertices.length * 2;
		int length = vertices.length;
		Point[] newArray = new Point[bigLength];
		for (int i = 0; i < length; i++)
			newArray[i] = vertices[i];
		for (int i = length; i < bigLength; i++) {
			Point p1 = vertices[i - length];
			Point p2 = i == bigLength - 1 ? vertices[0] : vertices[i - length + 1];
			float xPt = (p1.x + p2.x) / 2;
			float yPt = (p1.y + p2.y) / 2;
			newArray[i] = new Point(xPt, yPt);
		}
		return newArray;
	}
	
	public float getCenterX() {
		return centerX;
	}
	
	public float getCenterY() {
		return centerY;
	}
	
	public void highlight() {
	}
	
	public void unhighlight() {
	}
	
	protected void buildBitmaps() {
	}
	
	public float getTop() {
		return top;
	}
	
	public float getLeft() {
		return left;
	}
	
	public float getRotation() {
		return rotation;
	}
	
	public boolean isFlipped() {
		return false;
	}
}
