package zalravik.tangram.layout;

import zalravik.tangram.geometry.Point;

import java.util.ArrayList;

/**
 * Represent a boundary of a {@link Shape}.
 * A {@link Shape} contains multiple {@link ShapeComponent}.
 */
public class ShapeComponent {

    // the number of points
    private int pointNum;

    // hold all points
    private Point pointArray[];

    // backing list of points
    private ArrayList<Point> points=new ArrayList<Point>();

    /**
     * @return Return the points of the component as a {@link ArrayList<Point>}.
     */
    public ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * Set the number of points of the component.
     * @param pointNum
     */
    void setPointNum(int pointNum) {
        this.pointNum = pointNum;
    }

    void addPoint(Point point){
        points.add(point);
    }

    /**
     * @return Return the points of the component as a {@link Point[]}.
     */
    public Point[] getPointArray() {
        // Built once on first call and cached; points added later with addPoint are not in the
        // returned array. It holds the same Point objects as the list, so changes made to them
        // through either one show in both.
        if(pointArray==null){
            //build
            pointArray=new Point[points.size()];
            for(int i=0,size=points.size();i<size;i++){
                pointArray[i]=points.get(i);
            }
        }
        return pointArray;
    }

    /**
     * Deep copy points.
     */
    public Point[] copyPoints(){
        // Makes new Point objects, so changing the copies leaves this component's points
        // untouched.
        Point[] deepCopy=new Point[points.size()];
        for(int i=0,size=points.size();i<size;i++){
            Point current=points.get(i);
            Point newPoint=new Point(current.x,current.y);
            deepCopy[i]=newPoint;
        }
        return deepCopy;
    }

    ShapeComponent() {
    }
}
