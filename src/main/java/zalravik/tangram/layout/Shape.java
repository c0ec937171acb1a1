/*
 * Holds one tangram figure as outline components whose Point objects are shared, so scaling and
 * moving the figure change the components' own points. The parser fills it through setId,
 * setComponentNum, setBounds, addComponent and setHint. The code expects scale to run once before
 * center, translate or drawing. Outline paths are cached from the live points and shifted with
 * later translations. Fill paths are built from copies and shrunk into a small padded box that
 * ignores the figure's position.
 */
package zalravik.tangram.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import zalravik.tangram.geometry.Point;

import java.util.ArrayList;

/**
 * A tangram figure made of outline components.
 */
public class Shape {

    /**
     * Components in the order added; getComponents hands out this live list.
     */
    private ArrayList<ShapeComponent> components = new ArrayList<>();

    private int id;

    private float left;

    private float top;

    private float right;

    private float bottom;

    /**
     * Loop bound for building paths and the point array; it comes from the data, not from
     * components.size(), so it must not exceed the number of components added.
     */
    private int componentNum;

    /**
     * Stays negative until scale() gets a positive factor; isScaled() and the one-time guard in
     * scale() both read it.
     */
    private float scale = -1f;

    /**
     * Points of the first componentNum components, in component order, holding the components' own
     * Point objects; it is built on the first getAllPoints call.
     */
    private Point allPoints[];

    /**
     * Cached outline paths, one per component, in the current screen coordinates.
     */
    private Path linePaths[];
    /**
     * Cached fill paths, one per component, normalized into a small padded box.
     */
    private Path fillPaths[];

    private ShapeHint hint;

    public ShapeHint getHint(){
        return hint;
    }

    // smallest x of the points
    private float minX(Point[] points) {
        int num = points.length;
        // Starts at Integer.MAX_VALUE as a float, so an empty array returns about 2.1e9.
        float minX = Integer.MAX_VALUE;
        for (int i = 0; i < num; i++) {
            if (minX > points[i].x) {
                minX = points[i].x;
            }
        }
        return minX;
    }

    // smallest y of the points
    private float minY(Point[] points) {
        int num = points.length;
        float minY = Integer.MAX_VALUE;
        for (int i = 0; i < num; i++) {
            if (minY > points[i].y) {
                minY = points[i].y;
            }
        }
        return minY;
    }

    // build linePaths
    private void buildLinePaths() {
        if (linePaths == null) {
            // Coordinates are read as they stand now, so a later scale would not reach these
            // paths; translate() keeps them in step by offsetting them.
            linePaths = new Path[componentNum];
            for (int i = 0; i < componentNum; i++) {
                linePaths[i] = new Path();
                Path current = linePaths[i];
                // get points of current component
                ArrayList<Point> points = components.get(i).getPoints();
                // Each component becomes one closed polygon: move to the first point, then line to
                // the rest, then close after the last. A one-point component gives a bare move,
                // and an empty one gives an empty path.
                for (int j = 0, size = points.size(); j < size; j++) {
                    if (j == 0) {
                        current.moveTo(points.get(j).x, points.get(j).y);
                    } else {
                        if (j < size - 1) {
                            current.lineTo(points.get(j).x, points.get(j).y);
                        } else if (j == size - 1) {
                            current.lineTo(points.get(j).x, points.get(j).y);
                            current.close();
                        }
                    }
                }

            }
        }
    }

    // build fillPaths
    private void buildFillPaths() {
        if (fillPaths == null) {
            /**
             * step1:
             * calculate real size.
             */
            final float width = 114 * scale;
            // factor is 114/394, about 0.289, whatever the scale, because scale cancels out; width
            // and padding still grow with scale.
            final float length = 394 * scale;
            // scale factor
            final float factor = width / length;
            // calculate and offset center
            final float offsetX = (width / 2 - (left + right) * factor / 2);
            // Maps the bounds' center to width/2; step 3 later subtracts the minimum point, so
            // these first offsets cancel out of the final positions.
            final float offsetY = (width / 2 - (bottom + top) * factor / 2);

            /**
             * step2:
             * scale each point and offset
             */
            fillPaths = new Path[componentNum];
            // init necessary space
            ArrayList<Point> assemblePoints = new ArrayList<Point>(30);
            for (int i = 0; i < componentNum; i++) {
                fillPaths[i] = new Path();
                Path current = fillPaths[i];
                // Works on copies, so the shared points keep their screen coordinates.
                Point[] points = components.get(i).copyPoints();
                Point point;
                for (int j = 0, len = points.length; j < len; j++) {
                    // calc actual coordinates.
                    final float trueX = points[j].x * factor + offsetX;
                    final float trueY = points[j].y * factor + offsetY;
                    // move to first point,
                    // otherwise draw a line to it
                    if (j == 0) {
                        current.moveTo(trueX, trueY);
                    } else if (j < points.length) {
                        current.lineTo(trueX, trueY);
                    }
                    // deposit
                    point = new Point(trueX, trueY);
                    assemblePoints.add(point);
                }
                current.close();
            }
            // copy all points to array to calc min
            int assemblePointsCount = assemblePoints.size();
            Point[] assemblePointsArray = new Point[assemblePointsCount];
            for (int i = 0; i < assemblePointsCount; i++) {
                assemblePointsArray[i] = assemblePoints.get(i);
            }

            /**
             * step3:
             * make offset
             */
            // set custom padding
            final float padding = 5f * scale;
            //calculate
            final float minX = minX(assemblePointsArray);
            // Shifts every path so the smallest x and y land at padding. With scale 2, factor ≈
            // 0.2893 and padding is 10. Points at x 50 and 100 become 14.47+off and 28.93+off, and
            // after the shift they sit at 10 and about 24.46.
            final float offsetX2 = padding - minX;
            final float minY = minY(assemblePointsArray);
            final float offsetY2 = padding - minY;
            //make offset
            for (Path current : fillPaths) {
                current.offset(offsetX2, offsetY2);
            }
        }
    }

    public void drawOutline(Canvas canvas, Paint paint) {
        // Draws nothing until scale() has stored a positive factor; the outline paths are built on
        // the first call.
        if (isScaled()) {
            if (linePaths == null) {
                buildLinePaths();
            }
            // draw all
            for (Path current : linePaths) {
                canvas.drawPath(current, paint);
            }
        }
    }

    public void addComponent(ShapeComponent component) {
        components.add(component);
    }

    public void setHint(ShapeHint hint){
        this.hint=hint;
    }

    public int getId(){
        return id;
    }

    public void drawFill(Canvas canvas, Paint paint) {
        // Skipped when unscaled, like drawOutline. The fill paths are built once here and never
        // rebuilt, so later moves leave them unchanged.
        if (isScaled()) {
            if (fillPaths == null) {
                buildFillPaths();
            }
            // draw all
            for (Path current : fillPaths) {
                canvas.drawPath(current, paint);
            }
        }
    }

    public void scale(float factor) {
        // Runs at most once, because a stored positive factor fails the guard. It multiplies the
        // shared points in place, so the component lists change too; factor 2 turns (10, 5) into
        // (20, 10) and doubles each bound. It must come before the first translate or drawOutline,
        // because cached outline paths are not rebuilt.
        if (getScale() <= 0) {
            Point points[] = getAllPoints();

            for (Point p : points) {
                p.x *= factor;
                p.y *= factor;
            }

            left *= factor;
            top *= factor;
            right *= factor;
            bottom *= factor;

            scale = factor;
        }
    }

    public void translate(float x, float y) {
        // first build
        if (linePaths == null) {
            buildLinePaths();
        }

        left += x;
        top += y;
        right += x;
        bottom += y;

        // Moves the shared points so that findAnchor and any later path build see the new
        // position.
        Point points[] = getAllPoints();
        for (Point p : points) {
            p.x += x;
            p.y += y;
        }

        // make offset
        for (Path current : linePaths) {
            current.offset(x, y);
        }
    }

    public void setBounds(float l, float t, float r, float b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void setComponentNum(int componentNum) {
        this.componentNum = componentNum;
    }

    public void center(int screenWidth, int screenHeight, float top, float bottom) {
        // Centers the bounds horizontally on the screen, and vertically inside the band left
        // between the top and bottom margins; the parameters shadow the fields. Height 1000 with
        // margins 100 and 200 gives a target y of (1000-100-200)/2+100 = 450.
        float centerX = (left + right) / 2;
        float centerY = (this.top + this.bottom) / 2;

        float center2X = screenWidth / 2f;
        float center2Y = (screenHeight - top - bottom)/2f+top;

        translate(center2X - centerX, center2Y - centerY);
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public int getComponentCount() {
        return components.size();
    }

    public ArrayList<ShapeComponent> getComponents(){
        return components;
    }

    public boolean isScaled() {
        return scale > 0;
    }

    public float getScale() {
        return scale;
    }

    public Point[] getAllPoints() {
        // Built once, so components added afterwards are not included.
        if (allPoints != null) {
            return allPoints;
        } else {
            ArrayList<Point> tempPoints = new ArrayList<Point>();
            for (int i = 0; i < componentNum; i++) {
                tempPoints.addAll(components.get(i).getPoints());
            }
            int pointNum = tempPoints.size();
            allPoints = new Point[pointNum];
            for (int i = 0; i < pointNum; i++) {
                allPoints[i] = tempPoints.get(i);
            }
            return allPoints;
        }
    }

    /**
     * Retrieve an anchor point of current shape.
     */
    public Point findAnchor(){
        Point anchorPosition;
        // getAllPoints does not return null, and points[0] is read below, so the shape needs at
        // least one point.
        Point[] points=getAllPoints();
        if(points==null){
            anchorPosition=null;
        }else{
            int size=points.length;
            if(size==1){
                anchorPosition=points[0];
            }else{
                // top-most point, ties within the tolerance go to the left-most one
                float tolerance=2;
                // The tolerance grows with the scale so the band keeps the same size relative to
                // the figure.
                if(isScaled()){
                    tolerance=2*getScale();
                }
                anchorPosition=points[0];
                for(int i=1;i<size;i++){
                    // A point clearly higher becomes the anchor. A point within the band [y -
                    // tolerance, y + tolerance) replaces it only if it lies further left. With
                    // tolerance 2 and anchor (10, 50), the point (5, 51) is in the band and
                    // becomes the anchor.
                    if(points[i].y<anchorPosition.y-tolerance){
                        anchorPosition=points[i];
                    }else if(points[i].y<anchorPosition.y+tolerance){
                        if(points[i].x<anchorPosition.x){
                            anchorPosition=points[i];
                        }
                    }
                }
            }
        }
        // Returns one of the shared points itself, so changing it moves that point of the shape.
        return anchorPosition;
    }
}
