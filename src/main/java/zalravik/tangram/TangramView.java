/*
 * Runs a tangram board as an Android view: it draws the target outline and the pieces, turns
 * touches into select, move, rotate and release steps, and after each release or flip checks
 * whether every piece lies inside the outline without a bad overlap. loadLevel and onSizeChanged
 * scale the outline and either restore a stored solution or lay the pieces out fresh. On success a
 * worker thread pulses each piece in turn through animationScale and piecesPlaced while onDraw
 * reads them, and then posts the end event back through uiHandler. startPreview and takeSnapshot
 * put the view in a busy state that the next full tap ends. Listener interfaces carry sound, flip,
 * progress and helper events out to the host.
 */
package zalravik.tangram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.geometry.FlipShape;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.geometry.PolygonUtil;
import zalravik.tangram.geometry.Shape;
import zalravik.tangram.geometry.TrianglePiece;
import zalravik.tangram.layout.ShapeComponent;
import zalravik.tangram.layout.ShapeHint;

import java.util.ArrayList;

/**
 * The view owns the TangramBoard and RotateHandle, created once the view first has a size. Most
 * public calls read board, handleRenderer or backgroundShape without a null check, so they need a
 * prior onSizeChanged with a nonzero size and a shape set through setFirstBackgroundShape or
 * loadLevel.
 */
public class TangramView extends View {
    /**
     * Pixel height of the top bar, read from a dimension resource; pieces are laid out, centred
     * and clamped below it.
     */
    private final float topBarHeight;
    /**
     * Holds the pieces and does their layout, hit testing, flipping, snapping, overlap checks and
     * drawing; created lazily in initRenderers.
     */
    private TangramBoard board;
    /**
     * The move and rotate handle drawn around the selected piece; whether it is visible decides
     * how a touch-down is read.
     */
    private RotateHandle handleRenderer;
    /**
     * Piece picked by the last touch-down; move, rotate, flip and release all work on it.
     */
    private Shape selectedPiece;
    /**
     * The target outline; in modes other than free it is moved to line up with the pieces before
     * each check or preview.
     */
    private zalravik.tangram.layout.Shape backgroundShape;
    // 0 idle, 1 moving a piece, 2 rotating a piece
    private int touchMode;
    /**
     * Piece positions saved by takeSnapshot in screen pixels and put back by undoSnapshot.
     */
    private PieceShape savedState;
    /**
     * True while the hint layout from takeSnapshot is on screen.
     */
    private boolean snapshotActive;
    /**
     * Number of pieces the completion animation has finished, written by the worker thread and
     * passed to drawScaled.
     */
    private volatile int piecesPlaced;
    /**
     * Shared by the UI thread, the completion worker thread and onDraw; volatile like
     * piecesPlaced and stopped, so each thread sees the other's writes.
     */
    private volatile float animationScale;
    /**
     * How far in pixels a dragged piece's bounding box may pass the screen edges; set in
     * onSizeChanged.
     */
    private float edgeMargin;
    /**
     * While true, every touch event is refused and onDraw draws the pieces through drawScaled.
     */
    private boolean animating;
    /**
     * Lets the completion thread end its scaling loops early.
     */
    private volatile boolean stopped;
    private FlippableListener flippableListener;
    private GameProgressListener gameProgressListener;
    private SoundEffectListener soundEffectListener;
    private ViewSetupListener viewSetupListener;
    private PuzzleHelperListener puzzleHelperListener;
    private Paint lightPaint;
    private Paint darkPaint;
    /**
     * Previous touch point; each move applies only the change since this point, then updates it.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * True while startPreview's highlighted outline is on screen.
     */
    private boolean previewing;
    /**
     * Set by a touch-down during a preview or snapshot so that the following up or cancel event
     * ends it.
     */
    private boolean cancelled;
    /**
     * Created in initPaints on the thread that builds the view, so runnables posted from the
     * worker thread run on that thread.
     */
    private Handler uiHandler;
    private Context context;
    /**
     * Only 1 (free) and 2 (strict) change behaviour; any other value takes neither mode's
     * branches.
     */
    private int playMode;

    public TangramView(Context context) {
        super(context);
        // getDimension returns pixels, so topBarHeight can be compared with touch and vertex
        // coordinates directly.
        topBarHeight = getResources().getDimension(R.dimen.top_bar_height);
        // context has to be set before initPaints, which passes it to GameSettings to read piece
        // colours.
        this.context = context;
        initPaints();
    }

    public TangramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        topBarHeight = getResources().getDimension(R.dimen.top_bar_height);
        this.context = context;
        initPaints();
    }

    public TangramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        topBarHeight = getResources().getDimension(R.dimen.top_bar_height);
        this.context = context;
        initPaints();
    }

    /**
     * Returns the signed angle in degrees that the touch swept around the point (x3, y3), going
     * from (x1, y1) to (x2, y2). The dot value divided by the product of the two distances from
     * that point gives a cosine, and acos turns it into 0 to 180 degrees. The sign of the cross
     * value then picks the direction, and a positive cross gives a negative angle. Each
     * ACTION_MOVE adds this small step to the piece, so a drag builds up a rotation.
     */
    private float computeRotationAngle(float x1, float y1, float x2, float y2, float x3, float y3) {
        Point p = new Point(x3, y3);
        Point p1 = new Point(x1, y1);
        Point p2 = new Point(x2, y2);
        float crossProduct = Point.cross(p, p2, p1);
        float dotProduct = Point.dot(p, p1, p2);
        float normProduct = Point.distance(p, p1);
        normProduct *= Point.distance(p, p2);
        float result = dotProduct / normProduct;
        // Float rounding can push the ratio a little past 1 or -1, and acos would return NaN
        // there, so it is clamped first.
        if (result > 1) {
            result = 1;
        } else if (result < -1) {
            result = -1;
        }
        double angle = Math.toDegrees(Math.acos(result));
        return (float) (crossProduct > 0 ? -angle : angle);
    }

    /**
     * minX, minY, maxX and maxY give one side of a vertex array's bounding box. An empty array
     * returns the start value, Integer.MAX_VALUE for the minimums and Integer.MIN_VALUE for the
     * maximums.
     */
    private float minX(Point[] vertices) {
        float min = Integer.MAX_VALUE;

        for (int i = 0; i < vertices.length; i++) {
            if (min > vertices[i].x) {
                min = vertices[i].x;
            }
        }

        return min;
    }

    private float minY(Point[] vertices) {
        float min = Integer.MAX_VALUE;

        for (int i = 0; i < vertices.length; i++) {
            if (min > vertices[i].y) {
                min = vertices[i].y;
            }
        }

        return min;
    }

    private float maxX(Point[] vertices) {
        float max = Integer.MIN_VALUE;

        for (int i = 0; i < vertices.length; i++) {
            if (max < vertices[i].x) {
                max = vertices[i].x;
            }
        }

        return max;
    }

    private float maxY(Point[] vertices) {
        float max = Integer.MIN_VALUE;

        for (int i = 0; i < vertices.length; i++) {
            if (max < vertices[i].y) {
                max = vertices[i].y;
            }
        }

        return max;
    }

    /**
     * Finds the topmost vertex of all pieces and, among vertices within a band of 2 × screen scale
     * of it vertically, the leftmost one. isPuzzleComplete and startPreview use it to line up the
     * outline's anchor. For example, with a band of 2 and a current best of (10, 100), a vertex
     * (5, 101) replaces it because it is in the band and further left, while (50, 97) replaces it
     * because it is higher. Returns null for a null or empty list.
     */
    private Point findNearestVertex(ArrayList<Shape> shapes) {
        Point nearest = null;

        if (shapes != null && shapes.size() != 0) {
            // Starting at half of Integer.MAX_VALUE keeps nearest.y - scale from overflowing, and
            // any real vertex beats it.
            nearest = new Point(Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            float scale = 2 * ScreenScaler.getInstance().computeScale(getWidth(), getHeight());
            Point[] vertices;

            for (int i = 0, l = shapes.size(); i < l; i++) {
                vertices = shapes.get(i).getVertices();

                for (int j = 0; j < vertices.length; j++) {
                    if (vertices[j].y < nearest.y - scale) {
                        nearest = vertices[j];
                    } else if (vertices[j].y < nearest.y + scale) {
                        if (vertices[j].x < nearest.x) {
                            nearest = vertices[j];
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Creates the board and handle once, with the scale of the first usable size. Later size
     * changes keep them, so their scale stays the first one. The board lays out its default
     * positions right after it is created.
     */
    private void initRenderers(float scale) {
        if (board == null) {
            board = new TangramBoard(context, scale);
            board.layoutPieces(getWidth(), getHeight(), topBarHeight, 0);
        }

        if (handleRenderer == null) {
            handleRenderer = new RotateHandle(context, scale);
        }
    }

    /**
     * Moves all shapes as one group so that their combined bounding box is centred in the area
     * between the top and bottom bars. For example, with width 1000, height 2000, top bar 100 and
     * bottom 0, the target is (500, 1050). A box spanning x 100 to 300 has centre 200, so every
     * shape moves 300 right. An empty list moves nothing.
     */
    private void centerPieces(ArrayList<Shape> shapes, int width, int height, float topBarHeight, float bottomBarHeight) {
        float cx = width / 2f;
        float cy = (height - topBarHeight - bottomBarHeight) / 2f + topBarHeight;
        float deltaX = 0;
        float deltaY = 0;
        float minX = Integer.MAX_VALUE;
        float minY = Integer.MAX_VALUE;
        float maxX = Integer.MIN_VALUE;
        float maxY = Integer.MIN_VALUE;

        for (Shape shape : shapes) {
            Point[] vertices = shape.getVertices();

            for (Point vertex : vertices) {
                if (vertex.x < minX) {
                    minX = vertex.x;
                }

                if (vertex.x > maxX) {
                    maxX = vertex.x;
                }

                if (vertex.y < minY) {
                    minY = vertex.y;
                }

                if (vertex.y > maxY) {
                    maxY = vertex.y;
                }
            }
        }

        deltaX = cx - (minX + maxX) / 2f;
        deltaY = cy - (minY + maxY) / 2f;

        for (Shape shape : shapes) {
            shape.translate(deltaX, deltaY);
        }
    }

    /**
     * Puts each piece where the hint says, mapped to a pixel position by multiplying by scale.
     * Each piece's centre is moved to the hint point, then the piece is turned by the hint angle
     * minus its current rotation, so the final rotation equals the hint angle whatever it was
     * before. Large and small triangles pick the 1 or 2 hint entries by isMirrored;
     * ParallelogramPiece uses the getSquare values and FlipShape the getPara values and flip flag.
     */
    private void applyLayout(ArrayList<Shape> shapes, ShapeHint shapeHint, float scale) {
        for (Shape shape : shapes) {
            if (shape instanceof TrianglePiece) {
                TrianglePiece triangle = (TrianglePiece) shape;
                float angle, cx, cy;

                if (triangle.isLarge()) {
                    if (triangle.isMirrored()) {
                        cx = shapeHint.getTriB1X() * scale;
                        cy = shapeHint.getTriB1Y() * scale;
                        angle = shapeHint.getTriB1Degree() - triangle.getRotation();
                        triangle.translate(cx - triangle.getCenterX(), cy - triangle.getCenterY());
                        triangle.rotate(angle);
                    } else {
                        cx = shapeHint.getTriB2X() * scale;
                        cy = shapeHint.getTriB2Y() * scale;
                        angle = shapeHint.getTriB2Degree() - triangle.getRotation();
                        triangle.translate(cx - triangle.getCenterX(), cy - triangle.getCenterY());
                        triangle.rotate(angle);
                    }
                } else if (triangle.isMedium()) {
                    cx = shapeHint.getTriMX() * scale;
                    cy = shapeHint.getTriMY() * scale;
                    angle = shapeHint.getTriMDegree() - triangle.getRotation();
                    triangle.translate(cx - triangle.getCenterX(), cy - triangle.getCenterY());
                    triangle.rotate(angle);
                } else if (triangle.isSmall()) {
                    if (triangle.isMirrored()) {
                        cx = shapeHint.getTriS1X() * scale;
                        cy = shapeHint.getTriS1Y() * scale;
                        angle = shapeHint.getTriS1Degree() - triangle.getRotation();
                        triangle.translate(cx - triangle.getCenterX(), cy - triangle.getCenterY());
                        triangle.rotate(angle);
                    } else {
                        cx = shapeHint.getTriS2X() * scale;
                        cy = shapeHint.getTriS2Y() * scale;
                        angle = shapeHint.getTriS2Degree() - triangle.getRotation();
                        triangle.translate(cx - triangle.getCenterX(), cy - triangle.getCenterY());
                        triangle.rotate(angle);
                    }
                }
            } else if (shape instanceof ParallelogramPiece) {
                float cx = shapeHint.getSquareX() * scale;
                float cy = shapeHint.getSquareY() * scale;
                float angle = shapeHint.getSquareDegree() - shape.getRotation();
                shape.translate(cx - shape.getCenterX(), cy - shape.getCenterY());
                shape.rotate(angle);
            } else if (shape instanceof FlipShape) {
                float cx = shapeHint.getParaX() * scale;
                float cy = shapeHint.getParaY() * scale;
                float angle = shapeHint.getParaDegree();
                boolean flipped = shapeHint.isParaFlipped();

                // Always compute asymmetric transformations with unflipped figure
                if (shape.isFlipped()) {
                    shape.flip();
                }

                angle = angle - shape.getRotation();
                shape.translate(cx - shape.getCenterX(), cy - shape.getCenterY());
                shape.rotate(angle);

                // After the unflipped figure is placed, it is flipped only if the hint wants the
                // other side.
                if (shape.isFlipped() != flipped) {
                    shape.flip();
                }
            }
        }
    }

    /**
     * Stores left/top, not centre, plus the rotation, in fixed slots 1 to 7. Slot per piece: large
     * mirrored 1, large 2, medium 3, small mirrored 4, small 5, ParallelogramPiece 6, FlipShape 7.
     * Both restore methods read the same slots and also position by left/top.
     */
    private void saveStates(ArrayList<Shape> shapes, PieceShape saveData) {
        for (Shape shape : shapes) {
            if (shape instanceof TrianglePiece) {
                TrianglePiece triangle = (TrianglePiece) shape;

                if (triangle.isLarge()) {
                    if (triangle.isMirrored()) {
                        saveData.setX1(triangle.getLeft());
                        saveData.setY1(triangle.getTop());
                        saveData.setAngle1(triangle.getRotation());
                    } else {
                        saveData.setX2(triangle.getLeft());
                        saveData.setY2(triangle.getTop());
                        saveData.setAngle2(triangle.getRotation());
                    }
                } else if (triangle.isMedium()) {
                    saveData.setX3(triangle.getLeft());
                    saveData.setY3(triangle.getTop());
                    saveData.setAngle3(triangle.getRotation());
                } else if (triangle.isSmall()) {
                    if (triangle.isMirrored()) {
                        saveData.setX4(triangle.getLeft());
                        saveData.setY4(triangle.getTop());
                        saveData.setAngle4(triangle.getRotation());
                    } else {
                        saveData.setX5(triangle.getLeft());
                        saveData.setY5(triangle.getTop());
                        saveData.setAngle5(triangle.getRotation());
                    }
                }
            } else if (shape instanceof ParallelogramPiece) {
                saveData.setX6(shape.getLeft());
                saveData.setY6(shape.getTop());
                saveData.setAngle6(shape.getRotation());
            } else if (shape instanceof FlipShape) {
                saveData.setX7(shape.getLeft());
                saveData.setY7(shape.getTop());
                saveData.setAngle7(shape.getRotation());
                // Only the FlipShape slot records a flip flag; the restore methods use it to pick
                // the side after positioning.
                saveData.setMirrored(shape.isFlipped());
            }
        }
    }

    /**
     * Same as restoreStates, except stored left/top values are multiplied by scale first. Used by
     * loadLevel for stored solutions, which are kept apart from screen size; angles are not
     * scaled. For example, a stored X1 of 40 with scale 2.5 moves the large mirrored triangle's
     * left edge to 100. A null list or save object does nothing.
     */
    private void restoreScaledStates(ArrayList<Shape> shapes, PieceShape saveData, float scale) {
        float angle, cx, cy;

        if (shapes != null && saveData != null) {
            for (Shape shape : shapes) {
                if (shape instanceof TrianglePiece) {
                    TrianglePiece triangle = (TrianglePiece) shape;

                    if (triangle.isLarge()) {
                        if (triangle.isMirrored()) {
                            cx = saveData.getX1() * scale;
                            cy = saveData.getY1() * scale;
                            angle = saveData.getAngle1() - triangle.getRotation();
                            // Moving by target minus current left/top puts the piece's
                            // bounding-box corner exactly on the stored point, matching what
                            // saveStates recorded.
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        } else {
                            cx = saveData.getX2() * scale;
                            cy = saveData.getY2() * scale;
                            angle = saveData.getAngle2() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        }
                    } else if (triangle.isMedium()) {
                        cx = saveData.getX3() * scale;
                        cy = saveData.getY3() * scale;
                        angle = saveData.getAngle3() - triangle.getRotation();
                        triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                        triangle.rotate(angle);
                    } else if (triangle.isSmall()) {
                        if (triangle.isMirrored()) {
                            cx = saveData.getX4() * scale;
                            cy = saveData.getY4() * scale;
                            angle = saveData.getAngle4() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        } else {
                            cx = saveData.getX5() * scale;
                            cy = saveData.getY5() * scale;
                            angle = saveData.getAngle5() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        }
                    }
                } else if (shape instanceof ParallelogramPiece) {
                    cx = saveData.getX6() * scale;
                    cy = saveData.getY6() * scale;
                    angle = saveData.getAngle6() - shape.getRotation();
                    shape.translate(cx - shape.getLeft(), cy - shape.getTop());
                    shape.rotate(angle);
                } else if (shape instanceof FlipShape) {
                    cx = saveData.getX7() * scale;
                    cy = saveData.getY7() * scale;
                    angle = saveData.getAngle7();
                    boolean flip = saveData.isMirrored();

                    // Always compute asymmetric transformations with unflipped figure
                    if (shape.isFlipped()) {
                        shape.flip();
                    }

                    angle = angle - shape.getRotation();
                    shape.translate(cx - shape.getLeft(), cy - shape.getTop());
                    shape.rotate(angle);

                    if (shape.isFlipped() != flip) {
                        shape.flip();
                    }
                }
            }
        }
    }

    /**
     * Puts pieces back to left/top values and angles already in screen pixels, as saved by
     * takeSnapshot on the same screen; it uses the same slot mapping as saveStates. Rotation is
     * set as an absolute value by turning the difference. A null list or save object leaves the
     * pieces unchanged.
     */
    private void restoreStates(ArrayList<Shape> shapes, PieceShape saveData) {
        float angle, cx, cy;

        if (shapes != null && saveData != null) {
            for (Shape shape : shapes) {
                if (shape instanceof TrianglePiece) {
                    TrianglePiece triangle = (TrianglePiece) shape;

                    if (triangle.isLarge()) {
                        if (triangle.isMirrored()) {
                            cx = saveData.getX1();
                            cy = saveData.getY1();
                            angle = saveData.getAngle1() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        } else {
                            cx = saveData.getX2();
                            cy = saveData.getY2();
                            angle = saveData.getAngle2() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        }
                    } else if (triangle.isMedium()) {
                        cx = saveData.getX3();
                        cy = saveData.getY3();
                        angle = saveData.getAngle3() - triangle.getRotation();
                        triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                        triangle.rotate(angle);
                    } else if (triangle.isSmall()) {
                        if (triangle.isMirrored()) {
                            cx = saveData.getX4();
                            cy = saveData.getY4();
                            angle = saveData.getAngle4() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        } else {
                            cx = saveData.getX5();
                            cy = saveData.getY5();
                            angle = saveData.getAngle5() - triangle.getRotation();
                            triangle.translate(cx - triangle.getLeft(), cy - triangle.getTop());
                            triangle.rotate(angle);
                        }
                    }
                } else if (shape instanceof ParallelogramPiece) {
                    cx = saveData.getX6();
                    cy = saveData.getY6();
                    angle = saveData.getAngle6() - shape.getRotation();
                    shape.translate(cx - shape.getLeft(), cy - shape.getTop());
                    shape.rotate(angle);
                } else if (shape instanceof FlipShape) {
                    cx = saveData.getX7();
                    cy = saveData.getY7();
                    angle = saveData.getAngle7();
                    boolean flip = saveData.isMirrored();

                    // Always compute asymmetric transformations with unflipped figure
                    if (shape.isFlipped()) {
                        shape.flip();
                    }

                    angle = angle - shape.getRotation();
                    shape.translate(cx - shape.getLeft(), cy - shape.getTop());
                    shape.rotate(angle);

                    if (shape.isFlipped() != flip) {
                        shape.flip();
                    }
                }
            }
        }
    }

    /**
     * Runs from every constructor. Besides the two fill paints, it creates uiHandler and clears
     * touchMode. Free mode draws the outline with lightPaint, and other modes fill it with
     * darkPaint.
     */
    private void initPaints() {
        uiHandler = new Handler();
        touchMode = 0;

        lightPaint = new Paint();
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setColor(GameSettings.getInstance(context).getPieceColor(false));
        lightPaint.setAntiAlias(true);

        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(GameSettings.getInstance(context).getPieceColor(true));
        darkPaint.setAntiAlias(true);
    }

    /**
     * Starts the solved sequence. Setting animating first makes onTouchEvent refuse input and
     * makes onDraw switch to drawScaled. The sound and progress listeners are called without a
     * null check, so they must be set before a puzzle can be completed. Hiding the handle and
     * reporting the piece as not flippable clears the selection controls.
     */
    private void startCompletionAnimation() {
        animating = true;
        animationScale = 1f;
        piecesPlaced = 0;

        soundEffectListener.onSoundRequested(R.raw.level_finished);
        handleRenderer.setVisible(false);

        if (flippableListener != null) {
            flippableListener.onFlippableChanged(false);
        }

        gameProgressListener.onCompletionStarted(backgroundShape, board.getPieces());

        // Built on the UI thread and posted back through uiHandler, so onCompletionEnded is called
        // on that thread rather than on the worker.
        final Runnable onAnimationEnded = new Runnable() {
            public void run() {
                if (gameProgressListener != null) {
                    gameProgressListener.onCompletionEnded();
                }
            }
        };

        // Piece count taken before the thread starts; the worker runs one pulse per piece.
        final int limit = board.getPieces().size();

        new Thread() {
            @Override
            public void run() {
                // For each piece, the scale drops from 1 in steps of 0.01 every 10 ms until it
                // reaches 0.7, about 30 steps or 300 ms, then rises back to 1. After that
                // piecesPlaced goes up so the next draw treats the piece as done. postInvalidate
                // is used because invalidate may only be called on the UI thread.
                for (int i = 0; i < limit; i++) {
                    while (!stopped && animationScale > 0.7f) {
                        animationScale -= 0.01f;
                        postInvalidate();

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    while (!stopped && animationScale < 1f) {
                        animationScale += 0.01f;
                        postInvalidate();

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The float steps may end just above or below 1, so the exact value is set
                    // before moving on. If stopped is set, both loops are skipped but the counter
                    // still runs to limit and the end event is still posted.
                    animationScale = 1;
                    piecesPlaced++;
                    postInvalidate();
                }

                uiHandler.post(onAnimationEnded);
            }
        }.start();
    }

    /**
     * Ends the preview started by startPreview: clears the highlight on every piece and tells the
     * helper listener. The handle stays hidden until the next selection.
     */
    private void undoPreview() {
        previewing = false;

        for (Shape shape : board.getPieces()) {
            shape.unhighlight();
        }

        invalidate();

        if (puzzleHelperListener != null) {
            puzzleHelperListener.onPreviewEnded();
        }
    }

    /**
     * Puts the pieces back where takeSnapshot found them. restoreStates is used without scaling
     * because the saved values are pixels on this same screen.
     */
    private void undoSnapshot() {
        snapshotActive = false;
        restoreStates(board.getPieces(), savedState);
        invalidate();

        if (puzzleHelperListener != null) {
            puzzleHelperListener.onSnapshotRestored();
        }
    }

    /**
     * While a preview or snapshot is showing, touches do not move pieces; a touch-down only marks
     * cancelled.
     */
    private boolean isBusy() {
        return previewing || snapshotActive;
    }

    private boolean isFreeMode() {
        return playMode == 1;
    }

    private boolean isStrictMode() {
        return playMode == 2;
    }

    /**
     * A piece counts as placed if either its vertices or its shrunk vertices fit inside one
     * outline component. In modes other than free, the outline's anchor is first moved onto the
     * pieces' top-left vertex, so only the pieces' relative arrangement matters. In free mode the
     * outline stays where loadLevel centred it. The check also requires that the board reports no
     * invalid overlap. An empty component list never enters the inner loop, so no piece fails the
     * first test.
     */
    private boolean isPuzzleComplete() {
        ArrayList<Shape> shapes = board.getPieces();

        if (!isFreeMode()) {
            Point p1 = findNearestVertex(shapes);
            Point p2 = backgroundShape.findAnchor();
            backgroundShape.translate(p1.x - p2.x, p1.y - p2.y);
        }

        ArrayList<ShapeComponent> components = backgroundShape.getComponents();
        Shape shape;
        Point[] vertices;
        int i, j, k, ll;

        // Every piece has to lie inside one of the outline's components
        for (i = 0, k = shapes.size(); i < k; i++) {
            shape = shapes.get(i);

            for (j = 0, ll = components.size(); j < ll; j++) {
                vertices = components.get(j).getPointArray();

                if (PolygonUtil.containsPolygon(vertices, shape.getVertices()) ||
                    PolygonUtil.containsPolygon(vertices, shape.getShrunkVertices())) {
                    break;
                }

                // Reaching the last component without a break means no component holds this piece,
                // so the puzzle is not complete.
                if (j == ll - 1) {
                    return false;
                }
            }
        }

        return !board.hasInvalidOverlap();
    }

    // Public methods
    public void flipSelectedPiece() {
        // The board flips its selected piece and the handle mirrors to match. A flip can finish
        // the puzzle just as a release can, so completion is checked here as well.
        board.flip();
        handleRenderer.toggleMirror();
        invalidate();

        if (isPuzzleComplete()) {
            startCompletionAnimation();
        }
    }

    /**
     * Sets and scales the level's outline to the current screen. It then either restores the saved
     * solution for the current mode or lays the pieces out fresh, and tells the setup listener
     * which one happened. The piece list is read before resetPieces, and restore and centring act
     * on it.
     */
    public void loadLevel(zalravik.tangram.layout.Shape shape) {
        backgroundShape = shape;
        shape.scale(ScreenScaler.getInstance().computeScale(getWidth(), getHeight()));

        if (isFreeMode()) {
            shape.center(getWidth(), getHeight(), topBarHeight, 0);
        }

        ArrayList<Shape> pieces = board.getPieces();
        board.resetPieces();
        PieceShape saveData;

        // If a solution has been previously saved, restore last state
        SolutionStore store = SolutionStore.getInstance(getContext());

        // A saved state is used only when it exists for the current mode: free mode reads the
        // regular store and strict mode reads the expert store. Any other mode always starts
        // fresh.
        if ((isFreeMode() && store.hasRegularShape(shape.getId()) ||
            (isStrictMode() && store.hasExpertShape(shape.getId())))) {

            if (isFreeMode()) {
                saveData = store.getRegularShape(shape.getId());
            } else {
                saveData = store.getExpertShape(shape.getId());
            }

            float scale = ScreenScaler.getInstance().computeScale(getWidth(), getHeight());
            restoreScaledStates(pieces, saveData, scale);

            if (isFreeMode()) {
                centerPieces(pieces, getWidth(), getHeight(), topBarHeight, 0);
            }

            // A restored solution is shown in the animating state, so touches are refused and
            // drawScaled draws the pieces at full scale with the current piecesPlaced.
            animating = true;
            animationScale = 1;
            touchMode = 0;

            if (viewSetupListener != null) {
                // Passes the saved time to the listener; the interface names it seconds.
                viewSetupListener.onLevelLoaded(saveData.getTime());
            }
        } else {
            board.layoutPieces(getWidth(), getHeight(), topBarHeight, 0);
            touchMode = 0;
            animating = false;

            if (viewSetupListener != null) {
                viewSetupListener.onLevelReset();
            }
        }

        invalidate();
    }

    /**
     * Puts all pieces back in their default layout and clears animating, so a solved level becomes
     * playable again. The outline and mode are left unchanged.
     */
    public void resetLevel() {
        board.resetPieces();
        board.layoutPieces(getWidth(), getHeight(), topBarHeight, 0);
        touchMode = 0;
        animating = false;

        if (viewSetupListener != null) {
            viewSetupListener.onLevelReset();
        }

        invalidate();
    }

    /**
     * Shows where the pieces would have to go: the outline is anchored to the pieces just as
     * isPuzzleComplete does, all pieces are highlighted and the handle is hidden. onDraw draws the
     * outline over everything while previewing is set. The next tap, a down and then an up, ends
     * it through undoPreview.
     */
    public void startPreview() {
        ArrayList<Shape> shapes = board.getPieces();
        Point p1 = findNearestVertex(shapes);
        Point p2 = backgroundShape.findAnchor();
        backgroundShape.translate(p1.x - p2.x, p1.y - p2.y);

        previewing = true;

        for (Shape shape : shapes) {
            shape.highlight();
        }

        handleRenderer.setVisible(false);

        if (flippableListener != null) {
            flippableListener.onFlippableChanged(false);
        }

        if (puzzleHelperListener != null) {
            puzzleHelperListener.onPreviewStarted();
        }

        invalidate();
    }

    /**
     * Saves the current positions in savedState and then arranges the pieces as the outline's hint
     * says, centred between the bars. If the level has no hint, positions are saved but nothing
     * moves, snapshotActive stays false and no listener is called.
     */
    public void takeSnapshot() {
        savedState = new PieceShape();
        ArrayList<Shape> shapes = board.getPieces();
        saveStates(shapes, savedState);

        ShapeHint shapeHint = backgroundShape.getHint();

        if (shapeHint != null) {
            float scale = ScreenScaler.getInstance().computeScale(getWidth(), getHeight());
            applyLayout(shapes, shapeHint, scale);
            centerPieces(shapes, getWidth(), getHeight(), topBarHeight, 0);

            snapshotActive = true;
            handleRenderer.setVisible(false);

            if (flippableListener != null) {
                flippableListener.onFlippableChanged(false);
            }

            if (puzzleHelperListener != null) {
                puzzleHelperListener.onSnapshotTaken();
            }

            invalidate();
        }
    }

    /**
     * Only the completion thread reads this flag. Nothing in this class clears it, so any later
     * completion run also skips straight to counting pieces.
     */
    public void stopAnimations() {
        stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order sets layering: outline first, then pieces, then the handle on top.
        super.onDraw(canvas);

        if (backgroundShape != null) {
            if (isFreeMode()) {
                backgroundShape.drawOutline(canvas, lightPaint);
            } else {
                backgroundShape.drawFill(canvas, darkPaint);
            }
        }

        // During a preview the outline outline is drawn again after the background, so a
        // strict-mode fill also shows its edges. This line does not check for a null outline;
        // startPreview already needs one.
        if (previewing) {
            backgroundShape.drawOutline(canvas, lightPaint);
        }

        if (animating) {
            board.drawScaled(canvas, animationScale, piecesPlaced);
        } else {
            board.drawAll(canvas);
        }

        if (handleRenderer.isVisible()) {
            handleRenderer.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        try {
            // A zero width or height is skipped, so the scale is never computed for an empty view.
            if (width == 0 || height == 0) {
                return;
            }

            float scale = ScreenScaler.getInstance().computeScale(width, height);
            initRenderers(scale);

            if (isStrictMode()) {
                edgeMargin = 25f * scale;
            } else {
                edgeMargin = 0;
            }

            // Reload current level because screen size has changed
            loadLevel(backgroundShape);
        } catch (Exception e) { }
    }

    /**
     * getAction is compared without masking, so actions that carry a pointer index, such as a
     * second finger going up or down, and ACTION_CANCEL all fall to the last branch. Returning
     * false on ACTION_DOWN while animating means Android sends the view no further events for that
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (animating) {
                return false;
            }

            if (isBusy()) {
                cancelled = true;
                return true;
            }

            float x = event.getX();
            float y = event.getY();

            // With no handle showing, a touch only tries to pick the piece under the finger. On a
            // hit it raises that piece, centres the handle on it, reports whether it can flip and
            // starts move mode.
            if (!handleRenderer.isVisible()) {
                selectedPiece = board.pieceAt(x, y);

                if (selectedPiece != null) {
                    soundEffectListener.onSoundRequested(R.raw.pieces_selected);
                    board.bringToFront(selectedPiece);
                    handleRenderer.setCenter(selectedPiece.getCenterX(), selectedPiece.getCenterY());
                    handleRenderer.setVisible(true);

                    if (flippableListener != null) {
                        flippableListener.onFlippableChanged(board.canFlip());
                    }

                    selectedPiece.highlight();
                    touchMode = 1;
                    invalidate();
                } else {
                    touchMode = 0;
                }
            } else if (handleRenderer.isInHitArea(x, y)) {
                selectedPiece.highlight();
                touchMode = 1;
                invalidate();
            } else if (handleRenderer.isInOuterArea(x, y)) {
                selectedPiece.highlight();
                touchMode = 2;
                invalidate();
            } else {
                selectedPiece = board.pieceAt(x, y);

                if (selectedPiece != null) {
                    soundEffectListener.onSoundRequested(R.raw.pieces_selected);
                    board.bringToFront(selectedPiece);
                    handleRenderer.setCenter(selectedPiece.getCenterX(), selectedPiece.getCenterY());

                    if (flippableListener != null) {
                        flippableListener.onFlippableChanged(board.canFlip());
                    }

                    selectedPiece.highlight();
                    touchMode = 1;
                    invalidate();
                } else {
                    soundEffectListener.onSoundRequested(R.raw.pieces_unselected);
                    handleRenderer.setVisible(false);

                    if (flippableListener != null) {
                        flippableListener.onFlippableChanged(false);
                    }

                    touchMode = 0;
                    invalidate();
                }
            }

            lastTouchX = x;
            lastTouchY = y;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (animating) {
                return false;
            }

            if (isBusy()) {
                return true;
            }

            if (touchMode != 0) {
                float x = event.getX();
                float y = event.getY();
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;

                if (touchMode == 1) { // Movement mode
                    Point[] vertices = selectedPiece.getVertices();
                    float minX = minX(vertices);
                    float minY = minY(vertices);
                    float maxX = maxX(vertices);
                    float maxY = maxY(vertices);

                    // The drag is clamped so the piece's bounding box stays within the margin
                    // around the screen and below the top bar. For example, with edgeMargin 0,
                    // minX 5 and dx -10, dx becomes -5, leaving the left edge at 0.
                    if (minX + dx < -edgeMargin) {
                        dx = -edgeMargin - minX;
                    } else if (maxX + dx > getWidth() + edgeMargin) {
                        dx = getWidth() + edgeMargin - maxX;
                    }

                    if (minY + dy < topBarHeight - edgeMargin) {
                        dy = topBarHeight - edgeMargin - minY;
                    } else if (maxY + dy > getHeight() + edgeMargin) {
                        dy = getHeight() + edgeMargin - maxY;
                    }

                    selectedPiece.translate(dx, dy);
                    handleRenderer.setCenter(selectedPiece.getCenterX(), selectedPiece.getCenterY());
                } else if (touchMode == 2) { // Rotation mode
                    // Rotation uses the angle swept around the piece centre between the last and
                    // the current touch point, so many small turns add up over the drag.
                    float angle = computeRotationAngle(lastTouchX, lastTouchY, x, y,
                        selectedPiece.getCenterX(), selectedPiece.getCenterY());
                    selectedPiece.rotate(angle);
                }

                lastTouchX = x;
                lastTouchY = y;
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (animating) {
                return false;
            }

            // A tap during a busy state first set cancelled on the down. The up ends the preview
            // or snapshot and resets all three flags, so the next touch works normally.
            if (cancelled && previewing) {
                cancelled = false;
                previewing = false;
                snapshotActive = false;
                undoPreview();
                return true;
            }

            if (cancelled && snapshotActive) {
                cancelled = false;
                previewing = false;
                snapshotActive = false;
                undoSnapshot();
                return true;
            }

            if (touchMode != 0) {
                // On release, a moved piece is aligned, to the outline's points in free mode or
                // with null otherwise, and the handle follows it because alignment may shift it. A
                // rotated piece snaps its angle. Completion is checked only after this snapping,
                // so it sees the final position.
                if (touchMode == 1) { // Movement mode
                    board.alignToPoints(isFreeMode() ? backgroundShape.getAllPoints() : null);
                    handleRenderer.setCenter(selectedPiece.getCenterX(), selectedPiece.getCenterY());
                } else if (touchMode == 2) { // Rotation mode
                    board.snapRotation();
                }

                selectedPiece.unhighlight();
                invalidate();

                if (isPuzzleComplete()) {
                    startCompletionAnimation();
                }

                touchMode = 0;
            }
        } else {
            // Cancel and the other unmatched actions repeat the release steps but never check for
            // completion.
            if (animating) {
                return false;
            }

            if (cancelled && previewing) {
                cancelled = false;
                previewing = false;
                snapshotActive = false;
                undoPreview();
                return true;
            }

            if (cancelled && snapshotActive) {
                cancelled = false;
                previewing = false;
                snapshotActive = false;
                undoSnapshot();
                return true;
            }

            if (touchMode != 0) {
                if (touchMode == 1) { // Movement mode
                    // As on UP, only free mode snaps to the outline's points.
                    board.alignToPoints(isFreeMode() ? backgroundShape.getAllPoints() : null);
                    handleRenderer.setCenter(selectedPiece.getCenterX(), selectedPiece.getCenterY());
                } else if (touchMode == 2) { // Rotation mode
                    board.snapRotation();
                }

                selectedPiece.unhighlight();
                invalidate();
                touchMode = 0;
            }
        }

        return true;
    }

    /**
     * Sets the outline without scaling it; the first onSizeChanged then passes it to loadLevel,
     * which scales it and places the pieces.
     */
    public void setFirstBackgroundShape(zalravik.tangram.layout.Shape shape) {
        backgroundShape = shape;
    }

    public void setOnFlippableListener(FlippableListener listener) {
        flippableListener = listener;
    }

    public void setOnGameProgressListener(GameProgressListener listener) {
        gameProgressListener = listener;
    }

    public void setOnPuzzleHelperListener(PuzzleHelperListener listener) {
        puzzleHelperListener = listener;
    }

    public void setOnSoundEffectListener(SoundEffectListener listener) {
        soundEffectListener = listener;
    }

    public void setOnViewSetupListener(ViewSetupListener listener) {
        viewSetupListener = listener;
    }

    /**
     * Read on every check, so a change takes effect at the next size change, load or touch.
     */
    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    // Callback interfaces

    public interface FlippableListener {
        /**
         * Called with whether the board says the selected piece can flip, and with false whenever
         * the selection is hidden.
         */
        void onFlippableChanged(boolean flippable);
    }

    public interface GameProgressListener {
        /**
         * Gets the outline and the board's piece list when a solve is detected, before the
         * animation thread starts.
         */
        void onCompletionStarted(zalravik.tangram.layout.Shape goal, ArrayList<Shape> shapes);
        /**
         * Posted to the UI thread after every piece has finished its pulse.
         */
        void onCompletionEnded();
    }

    public interface SoundEffectListener {
        /**
         * Receives a raw resource id: the finished, selected or unselected sound.
         */
        void onSoundRequested(int soundId);
    }

    public interface ViewSetupListener {
        /**
         * Called when a stored solution is restored, with the time value kept in that save.
         */
        void onLevelLoaded(int seconds);
        /**
         * Called when the level starts from the default layout, from loadLevel or resetLevel.
         */
        void onLevelReset();
    }

    public interface PuzzleHelperListener {
        /**
         * Preview and snapshot each send a start event when shown and an end event when the next
         * tap removes them.
         */
        void onPreviewStarted();
        void onPreviewEnded();
        void onSnapshotTaken();
        void onSnapshotRestored();
    }
}
