package zalravik.tangram.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Triangle shape for the Tangram game
 */
public class TrianglePiece extends Shape {

    private Paint paint = new Paint();

    private float baseScale = 1;

    private BitmapShader shader;

    private Path path;

    // 0 = large
    // 1 = medium
    // 2 = small
    private int variant;

    private boolean mirrored;

    /**
     * Scales the passed Point objects in place. From the insets, vertices 0 and 1 are opposite
     * corners and vertex 2 shares 0's x and 1's y.
     */
    public TrianglePiece(Context context, Point[] vertices, Bitmap bitmap, float baseScale,
                         int variant, boolean mirrored) {

        super(vertices, baseScale);
        this.variant = variant;
        this.mirrored = mirrored;

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStrokeWidth(0);

        this.bitmap = bitmap;
        /** Build a shader which fills the shape with the bitmap texture */
        this.shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.path = new Path();

        /** Scale the vertices */
        if (baseScale != this.baseScale) {
            for (int i = 0; i < vertices.length; i++) {
                vertices[i].x *= baseScale;
                vertices[i].y *= baseScale;
            }
        }

        /** The center of the piece (used as the rotation origin) */
        this.centerX = (vertices[0].x + vertices[1].x) / 2;
        this.centerY = (vertices[0].y + vertices[2].y) / 2;
        /** Bitmap origin is its upper left corner */
        this.left = vertices[0].x;
        this.top = vertices[0].y;

        buildBitmaps(); // Build the buffered bitmap

    }

    /**
     * Evaluates two values for approximate equality
     *
     * @param valueA
     * @param valueB
     * @return true if the two values are approximately equal, else false
     */
    private static boolean nearlyEqual(float valueA, float valueB) {
        // Tolerance is 5 units, strict, so values 5 apart are not equal.
        return Math.abs(valueA - valueB) < 5;
    }

    @Override
    public void translate(float x, float y) {

        super.translate(x, y);

        /** Update the center of the piece (used as the rotation origin) */
        this.centerX = centerX + x;
        this.centerY = centerY + y;
        /** Translate the left and top coordinates (used as the bitmap origin) */
        this.left = left + x;
        this.top = top + y;

    }

    @Override
    public void draw(Canvas canvas) {

        /** Prepare the canvas for drawing */
        canvas.save();
        if (rotation % 360 != 0)
            canvas.rotate(rotation, centerX, centerY);

        /** Draw the pre-rendered bitmap */
        canvas.drawBitmap(frontBitmap, left, top, paint);

        /** Restore the canvas */
        canvas.restore();

    }

    @Override
    public void drawScaled(Canvas canvas, float scale) {

        // Compares with 1, not the field, unlike the parallelogram.
        if (scale != 1) {

            /** Prepare the canvas for drawing */
            canvas.save();

            // Pivot is halfway between vertex 2 and the centre; with the example vertices,
            // (25,75).
            canvas.scale(scale, scale, (vertices[2].x + centerX) / 2, (vertices[2].y + centerY) / 2);
            if (rotation % 360 != 0)
                canvas.rotate(rotation, centerX, centerY);

            /** Draw the pre-rendered bitmap */
            canvas.drawBitmap(frontBitmap, left, top, paint);

            /** Restore the canvas */
            canvas.restore();

        }

        else {
            draw(canvas);
        }

    }

    @Override
    public void snapTo(Point[] points) {

        Point nearestPoint = null;
        Point thisPoint = null;

        // Start value larger than any distance that can pass the threshold test.
        float lastNearestDistance = Integer.MAX_VALUE;
        float distance;

        int pCount = points.length;

        for (Point v : getMidpointVertices()) {

            for (int p = 0; p < pCount; p++) {

                distance = Point.distanceSquared(v, points[p]);
                // Only strictly closer candidates replace the best, so on a tie the first pair
                // found wins.
                if (distance < snapThresholdSq && distance < lastNearestDistance) {

                    nearestPoint = points[p];
                    thisPoint = v;
                    lastNearestDistance = distance;

                }

            }

        }

        // No vertex within the threshold leaves the piece where it is.
        if (thisPoint != null)
            translate(nearestPoint.x - thisPoint.x, nearestPoint.y - thisPoint.y);

    }

    @Override
    public void drawOutline(Canvas canvas) {

        float halfStrokeWidth = 0.5f;
        float strokeWidth = paint.getStrokeWidth();
        if (strokeWidth != 0)
            halfStrokeWidth = strokeWidth * 0.5f;

        /** Make the shape */
        path.reset();
        // Each corner is pulled inward by half the stroke so the outline stays inside the
        // triangle.
        path.moveTo(vertices[0].x + halfStrokeWidth, vertices[0].y + halfStrokeWidth);
        path.lineTo(vertices[1].x - halfStrokeWidth, vertices[1].y - halfStrokeWidth);
        path.lineTo(vertices[2].x + halfStrokeWidth, vertices[2].y - halfStrokeWidth);
        path.close();

        /** Draw interior */
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        canvas.drawPath(path, paint);
        paint.setShader(null);

        /** Draw outline, black at the paint's alpha so a highlight stays */
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(paint.getAlpha(), 0, 0, 0));
        canvas.drawPath(path, paint);

    }

    @Override
    public Point[] getShrunkVertices() {

        /** Shrink towards the point halfway between the midpoint of vertices 0 and 1 and vertex 2 */
        float triCenterX = (vertices[0].x + vertices[1].x) / 2;
        float triCenterY = (vertices[0].y + vertices[1].y) / 2;
        triCenterX = (triCenterX + vertices[2].x) / 2;
        triCenterY = (triCenterY + vertices[2].y) / 2;

        int vCount = vertices.length;
        // Vertices move to 88% of their distance from that point.
        float scaleFactor = 0.88f;
        Point[] shrunkVertices = new Point[vCount];

        for (int v = 0; v < vCount; v++) {
            shrunkVertices[v] = new Point(
                    triCenterX + ((vertices[v].x - triCenterX) * scaleFactor),
                    triCenterY + ((vertices[v].y - triCenterY) * scaleFactor));
        }

        return shrunkVertices;

    }

    @Override
    public void flip() {

        /** Flip the triangle in place */
        int currentRotation = (int) rotation % 360;
        // Java's % keeps the sign, so -90 becomes 270 here, giving 0 to 359.
        if (currentRotation < 0)
            currentRotation += 360;

        /** Apply an appropriate corrective rotation, in Degrees */
        if (nearlyEqual(0, currentRotation)) {
            rotate(270);
        }
        else if (nearlyEqual(45, currentRotation)) {
            rotate(180);
        }
        else if (nearlyEqual(90, currentRotation)) {
            rotate(90);
        }
        else if (nearlyEqual(135, currentRotation)) {
            // do nothing
        }
        else if (nearlyEqual(180, currentRotation)) {
            rotate(-90);
        }
        else if (nearlyEqual(225, currentRotation)) {
            rotate(-180);
        }
        else if (nearlyEqual(270, currentRotation)) {
            rotate(-270);
        }
        else if (nearlyEqual(315, currentRotation)) {
            // do nothing
        }
        else if (nearlyEqual(360, currentRotation)) {
            // Only 356 to 359 land here, because 0 to 4 match the first branch.
            rotate(-90);
        }

    }

    @Override
    public boolean canFlip() {
        return true;
    }

    @Override
    public void highlight() {
        paint.setAlpha(128);
    }

    @Override
    public void unhighlight() {
        paint.setAlpha(255);
    }

    @Override
    protected void buildBitmaps() {

        /** Buffer the front bitmap if it doesn't already exist */
        if (frontBitmap == null && bitmap != null) {

            /** Create the bitmap */
            frontBitmap = Bitmap.createBitmap((int) (vertices[1].x - vertices[0].x + 0.5f),
                    (int) (vertices[1].y - vertices[0].y + 0.5f),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frontBitmap);

            float halfStrokeWidth = 0.5f;
            float strokeWidth = paint.getStrokeWidth();
            if (strokeWidth != 0)
                halfStrokeWidth = strokeWidth * 0.5f;

            /** Draw the interior and outline, with vertex 0 (left, top) at the bitmap's corner */
            canvas.translate(-left, -top);
            Path path = new Path();
            path.moveTo(vertices[0].x + halfStrokeWidth, vertices[0].y + halfStrokeWidth);
            path.lineTo(vertices[1].x - halfStrokeWidth, vertices[1].y - halfStrokeWidth);
            path.lineTo(vertices[2].x + halfStrokeWidth, vertices[2].y - halfStrokeWidth);
            path.close();

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(shader);
            canvas.drawPath(path, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawPath(path, paint);

        }

    }

    /**
     * Determines if this triangle is a large triangle (in the game's reference dimensions)
     *
     * @return true if this triangle is the large variant, else false
     */
    public boolean isLarge() {
        // Variant codes: 0 large, 1 medium, 2 small; any other value matches none of the three.
        return variant == 0;
    }

    /**
     * Determines if this triangle is a medium triangle (in the game's reference dimensions)
     *
     * @return true if this triangle is the medium variant, else false
     */
    public boolean isMedium() {
        return variant == 1;
    }

    /**
     * Determines if this triangle is a small triangle (in the game's reference dimensions)
     *
     * @return true if this triangle is the small variant, else false
     */
    public boolean isSmall() {
        return variant == 2;
    }

    /**
     * Determines if this triangle is mirrored (in the game's reference dimensions)
     *
     * @return true if mirrored, else false
     */
    public boolean isMirrored() {
        return mirrored;
    }

}
