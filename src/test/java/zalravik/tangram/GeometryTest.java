/*
 * Unit tests of the piece geometry: polygon containment, drawing, separation distance, snapping,
 * rotation snapping and flipping. Pieces are built directly from vertex lists with sides of 57 at
 * scale 1 and share the square bitmap from GameSettings as their texture. Two tests also lay out a
 * TangramBoard on a 320 by 500 area with a top offset of 50 and move its pieces 5 and 6 against
 * each other. Expected coordinates are worked out from these vertex lists.
 */
package zalravik.tangram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;

import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.geometry.FlipShape;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.geometry.PolygonUtil;
import zalravik.tangram.geometry.Shape;
import zalravik.tangram.geometry.TrianglePiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GeometryTest extends TangramTestSupport {
	static final Point[] SQUARE = points(0, 0, 100, 0, 100, 100, 0, 100);
	/**
	 * A 100-wide square with its lower-right 50 by 50 quarter cut away.
	 */
	static final Point[] NOTCHED = points(0, 0, 100, 0, 100, 50, 50, 50, 50, 100, 0, 100);

	/**
	 * Reads the numbers as x, y pairs; an odd trailing number is dropped.
	 */
	static Point[] points(float... xy) {
		Point[] points = new Point[xy.length / 2];
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
		}
		return points;
	}

	static Bitmap texture() {
		return GameSettings.getInstance(app()).getSquareBitmap();
	}

	static ParallelogramPiece square(float scale) {
		return new ParallelogramPiece(app(), points(0, 0, 57, 0, 57, 57, 0, 57), texture(), scale);
	}

	static TrianglePiece smallTriangle() {
		// A right triangle with legs of 57 and its right angle at (0, 57).
		return new TrianglePiece(app(), points(0, 0, 57, 57, 0, 57), texture(), 1, 2, true);
	}

	static FlipShape parallelogram() {
		return new FlipShape(app(), points(0, 0, 57, 57, 57, 114, 0, 57), texture(), 1);
	}

	static void assertPoint(float x, float y, Point p) {
		assertEquals(x, p.x, 0.01f);
		assertEquals(y, p.y, 0.01f);
	}

	@Test
	public void containmentTakesSharedEdgesAsInsideAndRejectsWhatLeavesThroughANotch() {
		// A point on an edge counts as inside, and a polygon that shares edges with the outer one
		// is contained.
		assertTrue(PolygonUtil.containsPoint(SQUARE, new Point(100, 50)));
		assertFalse(PolygonUtil.containsPoint(SQUARE, new Point(101, 50)));
		assertTrue(PolygonUtil.containsPolygon(SQUARE, points(0, 0, 100, 100, 0, 100)));
		assertFalse(PolygonUtil.containsPolygon(SQUARE, points(50, 50, 150, 50, 50, 90)));
		assertTrue(PolygonUtil.containsPolygon(NOTCHED, points(10, 10, 90, 10, 10, 90)));
		// every corner inside, but an edge crosses the notch
		assertFalse(PolygonUtil.containsPolygon(NOTCHED, points(90, 40, 40, 90, 40, 40)));
		// an edge from boundary to boundary across the notch
		assertFalse(PolygonUtil.containsPolygon(NOTCHED, points(100, 50, 50, 100, 0, 0)));
	}

	@Test
	public void piecesBuiltAwayFromTheOriginDrawWholeWhereTheyStand() {
		Bitmap drawn = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawn);
		new ParallelogramPiece(app(), points(100, 100, 157, 100, 157, 157, 100, 157), texture(), 1).draw(canvas);
		new TrianglePiece(app(), points(200, 0, 257, 57, 200, 57), texture(), 1, 2, true).draw(canvas);
		new FlipShape(app(), points(300, 0, 357, 57, 357, 114, 300, 57), texture(), 1).draw(canvas);
		// skewed: the lower edge reaches 20 further right than the upper one
		new ParallelogramPiece(app(), points(0, 200, 100, 200, 120, 250, 20, 250), texture(), 1).draw(canvas);
		// One point inside each piece as it stands. (112, 245) lies right of the skewed piece's
		// upper edge at x 100, so it is covered only if the skew is drawn.
		int[][] inside = { { 128, 128 }, { 210, 45 }, { 328, 57 }, { 60, 225 }, { 112, 245 } };
		for (int[] p : inside) {
			assertEquals(255, Color.alpha(drawn.getPixel(p[0], p[1])));
		}
	}

	@Test
	public void overlapIsTheLeastPushAlongTheSeparatingAxes() {
		ParallelogramPiece a = square(1), b = square(1);
		// Squares 57 wide placed 57 apart only touch, giving 0; moved back by 7, they overlap by
		// 7.
		b.translate(57, 0);
		assertEquals(0, Shape.separationDistance(a, b), 0.001f);
		b.translate(-7, 0);
		assertEquals(7, Shape.separationDistance(a, b), 0.01f);
		// Moved 54 down, they overlap only 3 vertically against 7 horizontally, and the smaller
		// push of 3 is taken.
		b.translate(0, 54);
		assertEquals(3, Shape.separationDistance(a, b), 0.01f);
		TrianglePiece lower = smallTriangle(), upper = smallTriangle();
		// Turned half a turn, the second triangle completes the square with the first across their
		// shared long edge, so they do not overlap.
		upper.rotate(180);
		assertEquals(0, Shape.separationDistance(lower, upper), 0.01f);
		assertEquals(-1, Shape.separationDistance(lower, null), 0f);

		TangramBoard board = new TangramBoard(app(), 1);
		board.layoutPieces(320, 500, 50, 0);
		assertFalse(board.hasInvalidOverlap());
		Shape front = board.getPieces().get(6), below = board.getPieces().get(5);
		// Puts the front piece's top 52 below the top of the piece beneath it, a small overlap the
		// board still accepts; 15 more raises the overlap and is rejected.
		front.translate(0, below.getTop() + 57 - front.getTop() - 5);
		assertFalse(board.hasInvalidOverlap());
		front.translate(0, -15);
		assertTrue(board.hasInvalidOverlap());
	}

	@Test
	public void snappingPullsTheNearestVertexOrMidpointWithinReach() {
		ParallelogramPiece piece = square(1);
		// A target 200 away is out of reach and leaves the piece where it is; (10, 10) pulls
		// vertex 0 exactly onto it.
		piece.snapTo(points(200, 200));
		assertPoint(0, 0, piece.getVertices()[0]);
		piece.snapTo(points(10, 10));
		assertPoint(10, 10, piece.getVertices()[0]);
		// the top edge's midpoint (38.5, 10) is nearer than the corner (67, 10)
		piece.snapTo(points(50, 5));
		// The midpoint is pulled onto (50, 5), which is 28.5 right of vertex 0, so vertex 0 ends
		// at 21.5.
		assertPoint(21.5f, 5, piece.getVertices()[0]);
		ParallelogramPiece large = square(2);
		// A point 25 away is within reach of a scale-2 piece.
		large.snapTo(points(25, 0));
		assertPoint(25, 0, large.getVertices()[0]);

		TangramBoard board = new TangramBoard(app(), 1);
		board.layoutPieces(320, 500, 50, 0);
		Shape front = board.getPieces().get(6);
		Point corner = board.getPieces().get(5).getVertices()[2];
		// Left 8 right and 6 below the other piece's corner, the front piece is pulled onto that
		// corner when no outside points are given; given points, it snaps to (169, 243), 9 and 7
		// away.
		front.translate(corner.x + 8 - front.getLeft(), corner.y + 6 - front.getTop());
		board.alignToPoints(null);
		assertPoint(corner.x, corner.y, front.getVertices()[0]);
		front.translate(160 - front.getLeft(), 250 - front.getTop());
		board.alignToPoints(points(169, 243));
		assertPoint(169, 243, front.getVertices()[0]);
	}

	@Test
	public void rotationSnapsToTheNearest45Degrees() {
		ParallelogramPiece piece = square(1);
		// 112 and 113 lie on either side of 112.5, the midpoint between 90 and 135: 112 snaps down
		// to 90, and the further 23 degrees, making 113, snaps up to 135.
		piece.rotate(112);
		piece.snapRotation();
		assertEquals(90, piece.getRotation(), 0f);
		// The turn is made about the centre (28.5, 28.5), which takes corner (0, 0) to (57, 0).
		assertPoint(57, 0, piece.getVertices()[0]);
		piece.rotate(23);
		piece.snapRotation();
		assertEquals(135, piece.getRotation(), 0f);
		piece.rotate(-202.9f);
		piece.snapRotation();
		assertEquals(-45, piece.getRotation(), 0.0001f);

		FlipShape flipped = parallelogram();
		flipped.flip();
		flipped.rotate(50);
		flipped.snapRotation();
		assertEquals(-45, flipped.getRotation(), 0.0001f);
		flipped.flip();
		float c = (float) Math.cos(Math.PI / 4);
		assertPoint(28.5f - 28.5f * c - 57 * c, 57 + 28.5f * c - 57 * c, flipped.getVertices()[0]);
	}

	@Test
	public void flipMirrorsTheParallelogramTurnsATriangleAndLeavesTheSquare() {
		FlipShape piece = parallelogram();
		// (10, 100) lies outside the parallelogram as built and inside its mirror image.
		assertFalse(piece.contains(10, 100));
		piece.flip();
		assertTrue(piece.isFlipped());
		Point[] mirrored = piece.getVertices();
		assertPoint(0, 57, mirrored[0]);
		assertPoint(57, 0, mirrored[1]);
		assertPoint(0, 114, mirrored[3]);
		assertTrue(piece.contains(10, 100));
		// turning while flipped turns what is shown, which stays the mirror of the unflipped set
		piece.rotate(90);
		assertPoint(-28.5f, 28.5f, piece.getVertices()[3]);
		piece.flip();
		assertEquals(-90, piece.getRotation(), 0f);
		assertPoint(-28.5f, 85.5f, piece.getVertices()[0]);

		// Flipping the small triangle sets its rotation to 270 minus the previous one: 0 gives
		// 270, and 135 gives 135.
		float[][] turns = { { 0, 270 }, { 90, 180 }, { 45, 225 }, { 135, 135 } };
		for (float[] turn : turns) {
			TrianglePiece triangle = smallTriangle();
			triangle.rotate(turn[0]);
			triangle.flip();
			assertEquals(turn[1], triangle.getRotation(), 0f);
		}

		ParallelogramPiece square = square(1);
		// Flipping the square leaves its corners and its rotation unchanged.
		square.flip();
		assertPoint(57, 57, square.getVertices()[2]);
		assertEquals(0, square.getRotation(), 0f);
	}
}
