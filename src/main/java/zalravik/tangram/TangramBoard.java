/*
 * Creates and owns the seven tangram pieces in one list whose order is both draw order and
 * hit-test priority. Pieces are built at fixed design sizes times scale; layoutPieces places them
 * in a left column and a right column, and resetPieces returns them to the origin unrotated and
 * unflipped. Other callers move pieces, draw them in full, scaled or as outlines, and check
 * pairwise overlap against a tolerance that grows with scale.
 */
package zalravik.tangram;

import android.content.Context;
import android.graphics.Canvas;

import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.geometry.FlipShape;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.geometry.Shape;
import zalravik.tangram.geometry.TrianglePiece;

import java.util.ArrayList;

/**
 * The order of pieces is significant. Index 6 is drawn last and is the one pieceAt tests first,
 * alignToPoints snaps, and snapRotation, flip and canFlip act on.
 */
public class TangramBoard {
	private Context context;
	private float scale;
	private float overlapTolerance;

	private TrianglePiece largeTriangleA;
	private TrianglePiece largeTriangleB;
	private TrianglePiece mediumTriangle;
	private TrianglePiece smallTriangleA;
	private TrianglePiece smallTriangleB;
	private ParallelogramPiece square;
	private FlipShape parallelogram;

	private ArrayList<Shape> pieces;

	public TangramBoard(Context context, float scale) {
		this.context = context;
		this.scale = scale;
		// The allowed overlap scales with the board; 6 units at scale 1.
		this.overlapTolerance = 6 * scale;
		createPieces();
	}

	private void createPieces() {
		pieces = new ArrayList<Shape>(7);
		GameSettings gs = GameSettings.getInstance(context);

		// The field named square holds a ParallelogramPiece and the one named parallelogram holds
		// a FlipShape; only FlipShape is flipped by resetPieces.
		square = new ParallelogramPiece(context, new Point[] { new Point(0.0f, 0.0f),
				new Point(57.0f, 0.0f), new Point(57.0f, 57.0f), new Point(0.0f, 57.0f) },
				gs.getSquareBitmap(), scale);

		largeTriangleA = new TrianglePiece(context, new Point[] { new Point(0.0f, 0),
				new Point(113.0f, 113.0f), new Point(0, 113.0f) }, gs.getBigTriangle1Bitmap(),
				scale, 0, true);

		largeTriangleB = new TrianglePiece(context, new Point[] { new Point(0.0f, 0),
				new Point(113.0f, 113.0f), new Point(0, 113.0f) }, gs.getBigTriangle2Bitmap(),
				scale, 0, false);

		mediumTriangle = new TrianglePiece(context, new Point[] { new Point(0.0f, 0.0f),
				new Point(80.0f, 80.0f), new Point(0.0f, 80.0f) }, gs.getMediumTriangleBitmap(),
				scale, 1, true);

		smallTriangleA = new TrianglePiece(context, new Point[] { new Point(0.0f, 0.0f),
				new Point(57.0f, 57.0f), new Point(0.0f, 57.0f) }, gs.getSmallTriangle1Bitmap(),
				scale, 2, true);

		smallTriangleB = new TrianglePiece(context, new Point[] { new Point(0.0f, 0.0f),
				new Point(57.0f, 57.0f), new Point(0.0f, 57.0f) }, gs.getSmallTriangle2Bitmap(),
				scale, 2, false);

		parallelogram = new FlipShape(context, new Point[] { new Point(0.0f, 0.0f),
				new Point(57.0f, 57.0f), new Point(57.0f, 114.0f), new Point(0.0f, 57.0f) },
				gs.getParallelogramBitmap(), scale);

		// Starting order is medium, large A, large B, parallelogram, small A, small B, square;
		// layoutPieces uses the fields, but hit tests and snapping use list positions.
		pieces.add(mediumTriangle);
		pieces.add(largeTriangleA);
		pieces.add(largeTriangleB);
		pieces.add(parallelogram);
		pieces.add(smallTriangleA);
		pieces.add(smallTriangleB);
		pieces.add(square);
	}

	public Shape pieceAt(float x, float y) {
		Shape s;
		// Scans from the last-drawn piece down, so the topmost piece under the touch wins.
		for (int i = 6; i >= 0; i--) {
			s = pieces.get(i);

			if (s.contains(x, y)) {
				return s;
			}
		}

		return null;
	}

	public void resetPieces() {
		for (Shape s : pieces) {
			if(s instanceof FlipShape && s.isFlipped()) {
				s.flip();
			}
			// Offsets are taken before the rotation is undone, then applied after it.
			float dx = -s.getLeft();
			float dy = -s.getTop();
			s.rotate(-s.getRotation());
			s.translate(dx, dy);
			s.unhighlight();
		}
	}

	public void layoutPieces(float boardWidth, float boardHeight, float topMargin, float bottomMargin) {
		// 306 is 80 + 113 + 113, the medium triangle and two large triangles stacked.
		float middleTriangleHeight = 306 * scale;

		float availableHeight = boardHeight - topMargin - bottomMargin;
		float blankSpace;

		if (availableHeight >= middleTriangleHeight) {
			// With room to spare, the extra height is split into four equal gaps; e.g.
			// availableHeight 406 at scale 1 gives gaps of 25, with tops at topMargin+25, +130 and
			// +268.
			float ySpacing = (availableHeight - middleTriangleHeight) / 4.0f;
			mediumTriangle.translate(0.0f, topMargin + ySpacing);
			largeTriangleA.translate(0.0f, topMargin + ySpacing + 80 * scale + ySpacing);
			largeTriangleB.translate(
					0.0f,
					topMargin + ySpacing + 80 * scale + ySpacing + 113 * scale
							+ ySpacing);
		} else {
			// If space is short, each lower triangle moves up by half the shortfall, so the pieces
			// overlap.
			blankSpace = middleTriangleHeight - availableHeight;
			float yShift = blankSpace / 2.0f;
			mediumTriangle.translate(0.0f, topMargin);
			largeTriangleA.translate(0.0f, topMargin + 80 * scale - yShift);
			largeTriangleB.translate(0.0f, topMargin + 80 * scale - yShift
					+ 113 * scale - yShift);
		}

		// 285 is 114 + 57 + 57 + 57, the right column's stacked heights.
		float smallTotalHeight = 57 * 5 * scale;

		float parallelogramXShift = 57 * scale;
		// translate adds to the current position, so this layout assumes the pieces start at their
		// reset spot at the origin.
		float xPos = boardWidth - parallelogramXShift;

		if (availableHeight >= smallTotalHeight) {
			float ySpacing = (availableHeight - smallTotalHeight) / 5.0f;
			parallelogram.translate(xPos, topMargin + ySpacing);
			smallTriangleA.translate(xPos, topMargin + ySpacing + 114 * scale
					+ ySpacing);
			smallTriangleB.translate(xPos, topMargin + ySpacing + 114 * scale
					+ ySpacing + 57 * scale + ySpacing);
			square.translate(
					xPos,
					topMargin + ySpacing + 114 * scale + ySpacing + 57 * scale
							+ ySpacing + 57 * scale + ySpacing);
		} else {
			blankSpace = smallTotalHeight - availableHeight;
			// The shortfall is split across the three lower pieces of the right column.
			float yShift = blankSpace / 3.0f;
			parallelogram.translate(xPos, topMargin);
			smallTriangleA.translate(xPos, topMargin + 114 * scale - yShift);
			smallTriangleB.translate(xPos, topMargin + 114 * scale - yShift
					+ 57 * scale - yShift);
			square.translate(xPos, topMargin + 114 * scale - yShift + 57 * scale
					- yShift + 57 * scale - yShift);
		}
	}

	public void drawAll(Canvas canvas) {
		try {
			for (Shape s : pieces) {
				s.draw(canvas);
			}
		} catch (Exception ignore) {
			// Drawing failures are ignored.
		}
	}

	public void drawScaled(Canvas canvas, float sc, int index) {
		// Only the piece at index is drawn scaled; the rest draw normally.
		for (int i = 0; i < 7; i++) {
			if (i == index) {
				pieces.get(i).drawScaled(canvas, sc);
			} else {
				pieces.get(i).draw(canvas);
			}
		}
	}

	/**
	 * Moving a piece to the end makes it drawn last and the target of the single-piece operations.
	 */
	public void bringToFront(Shape s) {
		pieces.remove(s);
		pieces.add(s);
	}

	public void alignToPoints(Point[] points) {
		// Slots are counted as the given points plus twice each other piece's vertex count,
		// assuming each midpoint-vertex array is that long.
		int targetCount = (points != null) ? points.length : 0;

		for (int i = 0; i < 6; i++) {
			targetCount += 2 * pieces.get(i).getVertices().length;
		}

		Point[] targets = new Point[targetCount];

		int next = 0;
		int pointCount = (points != null) ? points.length : 0;

		for (int i = 0; i < pointCount; i++) {
			targets[next++] = points[i];
		}

		for (int i = 0; i < 6; i++) {
			Point[] vertices = pieces.get(i).getMidpointVertices();

			for (int k = 0; k < vertices.length; k++) {
				targets[next++] = vertices[k];
			}
		}

		// Only the last piece moves; the other six supply snap targets.
		pieces.get(6).snapTo(targets);
	}

	public ArrayList<Shape> getPieces() {
		return pieces;
	}

	public void drawOverlays(Canvas canvas) {
		for (Shape shape : pieces) {
			shape.drawOutline(canvas);
		}
	}

	public void snapRotation() {
		pieces.get(6).snapRotation();
	}

	public void flip() {
		pieces.get(6).flip();
	}

	public boolean canFlip() {
		return pieces.get(6).canFlip();
	}

	/**
	 * Checks each unordered pair once, 21 pairs in all, and returns on the first whose separation
	 * is above the tolerance or below zero.
	 */
	public boolean hasInvalidOverlap() {
		for (int i = 0; i < 7; i++) {
			for (int k = i + 1; k < 7; k++) {
				Shape s = pieces.get(i);
				Shape s2 = pieces.get(k);
				float separationDistance = Shape.separationDistance(s, s2);
				if (separationDistance > overlapTolerance || separationDistance < 0.0f) {
					return true;
				}
			}
		}

		return false;
	}
}
