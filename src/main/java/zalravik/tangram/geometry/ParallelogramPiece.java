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
 * The Parallelogram piece for the Tangram game
 */
public class ParallelogramPiece extends Shape {

    private Paint paint = new Paint();

    private float baseScale = 1;

    private BitmapShader shader;

    private Path path;

    /**
     * Scales the passed Point objects in place. Vertex order follows the inset signs below: 0
     * top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     */
    public ParallelogramPiece(Context context, Point[] vertices, Bitmap bitmap, float baseScale) {

        super(vertices, baseScale);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStrokeWidth(0);

        this.bitmap = bitmap;
        /** Build a shader which fills the shape with the bitmap texture */
        this.shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        this.path = new Path();

        // The field is 1 here, so a scale of 1 leaves the vertices untouched.
        if (baseScale != this.baseScale) {
            for (int i = 0; i < vertices.length; i++) {
                vertices[i].x *= baseScale;
                vertices[i].y *= baseScale;
            }
        }

        // Example: v0=(0,0), v1=(100,0), v2=(120,50), v3=(20,50) gives centre (60,25), the middle
        // of the diagonal from v0 to v2, which is the rotation and scaling pivot.
        this.centerX = (vertices[0].x + vertices[2].x) / 2;
        this.centerY = (vertices[0].y + vertices[2].y) / 2;
        // The pre-rendered bitmap is drawn with its top-left corner at vertex 0.
        this.left = vertices[0].x;
        this.top = vertices[0].y;

        // Must run after scaling so the bitmap size matches the scaled vertices.
        buildBitmaps();

    }

    @Override
    public void translate(float x, float y) {

        // Centre, left and top are kept apart from the vertices, so they are moved here too or the
        // pivot and bitmap origin would fall behind.
        super.translate(x, y);

        /** Update the center of the piece */
        this.centerX = centerX + x;
        this.centerY = centerY + y;

        /** Translate the left and top coordinates */
        this.left = left + x;
        this.top = top + y;

    }

    @Override
    public void draw(Canvas canvas) {

        /** Prepare the canvas for drawing */
        canvas.save();
        // Skips the rotate for any multiple of 360, negative ones included.
        if (rotation % 360 != 0)
            canvas.rotate(rotation, centerX, centerY);

        /** Draw the pre-rendered bitmap */
        canvas.drawBitmap(frontBitmap, left, top, paint);

        /** Restore the canvas */
        canvas.restore();

    }

    @Override
    public void drawScaled(Canvas canvas, float scale) {

        if (scale != baseScale) {

            /** Prepare the canvas for drawing */
            canvas.save();

            // Scaling about the centre keeps the piece in place while it grows or shrinks.
            canvas.scale(scale, scale, centerX, centerY);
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

        // A stroke width of 0 is a hairline; 0.5 is then used as its half width.
        float halfStrokeWidth = 0.5f;
        float strokeWidth = paint.getStrokeWidth();
        if (strokeWidth != 0)
            halfStrokeWidth = strokeWidth * 0.5f;

        /** Make the shape */
        path.reset();
        // Each corner is pulled inward by half the stroke so the outline stays inside the shape.
        path.moveTo(vertices[0].x + halfStrokeWidth, vertices[0].y + halfStrokeWidth);
        path.lineTo(vertices[1].x - halfStrokeWidth, vertices[1].y + halfStrokeWidth);
        path.lineTo(vertices[2].x - halfStrokeWidth, vertices[2].y - halfStrokeWidth);
        path.lineTo(vertices[3].x + halfStrokeWidth, vertices[3].y - halfStrokeWidth);
        path.close();

        /** Draw interior */
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        canvas.drawPath(path, paint);
        // The shader is cleared so the outline is drawn in plain black.
        paint.setShader(null);

        /** Draw outline, black at the paint's alpha so a highlight stays */
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(paint.getAlpha(), 0, 0, 0));
        canvas.drawPath(path, paint);

    }

    @Override
    public Point[] getShrunkVertices() {

        int vCount = vertices.length;
        // Vertices move to 88% of their distance from the centre; 50 units right of it becomes 44.
        float scaleFactor = 0.88f;
        Point[] shrunkVertices = new Point[vCount];

        for (int v = 0; v < vCount; v++) {
            shrunkVertices[v] = new Point(
                    centerX + ((vertices[v].x - centerX) * scaleFactor),
                    centerY + ((vertices[v].y - centerY) * scaleFactor));
        }

        return shrunkVertices;

    }

    @Override
    public Line[] getEdgeAxes() {

        Line[] axes = null;

        // Only a four-vertex shape yields axes, and only of edges 0-1 and 1-2; otherwise null.
        if (vertices != null && vertices.length == 4) {

            axes = new Line[2];
            for (int i = 0; i < 2; i++)
                axes[i] = LineUtil.edgeAxis(vertices[i], vertices[i + 1]);

        }

        return axes;

    }

    @Override
    public void flip() {
    }

    @Override
    public boolean canFlip() {
        return true;
    }

    @Override
    public void highlight() {
        // Paint alpha also applies to drawBitmap, so the whole piece shows at half opacity.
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
            // The width runs to whichever right vertex lies further out, so a skew is kept.
            frontBitmap = Bitmap.createBitmap(
                    (int) (Math.max(vertices[1].x, vertices[2].x) - vertices[0].x + 0.5f),
                    (int) (vertices[2].y - vertices[1].y + 0.5f),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frontBitmap);

            float halfStrokeWidth = 0.5f;
            float strokeWidth = paint.getStrokeWidth();
            if (strokeWidth != 0)
                halfStrokeWidth = strokeWidth * 0.5f;

            /** Draw the interior and outline */
            Path path = new Path();
            // The vertices' own coordinates are moved so vertex 0 (left, top) is the bitmap's corner.
            canvas.translate(-left, -top);
            path.moveTo(vertices[0].x + halfStrokeWidth, vertices[0].y + halfStrokeWidth);
            path.lineTo(vertices[1].x - halfStrokeWidth, vertices[1].y + halfStrokeWidth);
            path.lineTo(vertices[2].x - halfStrokeWidth, vertices[2].y - halfStrokeWidth);
            path.lineTo(vertices[3].x + halfStrokeWidth, vertices[3].y - halfStrokeWidth);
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

}
