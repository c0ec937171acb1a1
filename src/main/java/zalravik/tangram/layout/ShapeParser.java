/*
 * Pull-parses an Android XML resource into a list of Shape objects. One loop keeps the latest
 * shape, component, point and hint in fields. Start tags create the current object and configure
 * it from attributes. End tags attach it to its parent: a point goes into its component, a
 * component and a hint go into the shape, and the shape goes into the result. Because objects are
 * linked on close, each element must sit inside its parent element.
 */
package zalravik.tangram.layout;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import zalravik.tangram.geometry.Point;

import java.util.ArrayList;

public class ShapeParser {
    // input
    private Context context;
    /**
     * XML resource read by each call to parse().
     */
    private int resId;
    // output
    private ArrayList<Shape> shapes;

    // temporary variables
    private Shape currentShape;
    /**
     * These live in fields between events, so a start tag and its matching end tag share them;
     * nested elements overwrite them in document order.
     */
    private ShapeComponent currentComponent;
    private Point currentPoint;
    private ShapeHint currentHint;

    /**
     * Nothing is read until parse() is called.
     */
    public ShapeParser(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    public ArrayList<Shape> parse() {
        XmlResourceParser xmlParser = null;
        try {
            // Each parse call opens a fresh parser over the resource and reads it from the start.
            xmlParser = context.getResources().getXml(resId);

            // The first next() normally yields START_DOCUMENT, which creates the result list.
            int event = xmlParser.next();
            String nodeName;
            while (event != XmlResourceParser.END_DOCUMENT) {
                // Document and text events give no tag name, but only the tag branches call equals
                // on it.
                nodeName = xmlParser.getName();
                switch (event) {
                    case XmlResourceParser.START_DOCUMENT:
                        shapes = new ArrayList<Shape>();
                        break;
                    case XmlResourceParser.START_TAG:
                        if (nodeName.equals("shape")) {
                            currentShape = new Shape();
                            // Missing attributes fall back to 0, so a shape without componentNum
                            // builds no paths and has no points.
                            currentShape.setId(xmlParser.getAttributeIntValue(null, "id", 0));
                            currentShape.setComponentNum(xmlParser.getAttributeIntValue(null, "componentNum", 0));
                            currentShape.setBounds(
                                    xmlParser.getAttributeFloatValue(null, "left", 0f),
                                    xmlParser.getAttributeFloatValue(null, "top", 0f),
                                    xmlParser.getAttributeFloatValue(null, "right", 0f),
                                    xmlParser.getAttributeFloatValue(null, "bottom", 0f)
                            );
                        } else if (nodeName.equals("component")) {
                            currentComponent = new ShapeComponent();
                            // pointNum is stored on the component, but its point list grows only
                            // from point elements that close inside it.
                            currentComponent.setPointNum(xmlParser.getAttributeIntValue(null, "pointNum", 0));
                        } else if (nodeName.equals("point")) {
                            // A point is created on its start tag and attached only when its end
                            // tag arrives.
                            currentPoint = new Point(
                                    xmlParser.getAttributeFloatValue(null, "x", 0f),
                                    xmlParser.getAttributeFloatValue(null, "y", 0f)
                            );
                        } else if (nodeName.equals("hint")) {
                            currentHint = new ShapeHint();
                            // Every hint attribute is optional and defaults to 0, or to false for
                            // the flag.
                            currentHint.setTriB1X(xmlParser.getAttributeFloatValue(null, "tri_b_1_x", 0f));
                            currentHint.setTriB1Y(xmlParser.getAttributeFloatValue(null, "tri_b_1_y", 0f));
                            currentHint.setTriB1Degree(xmlParser.getAttributeFloatValue(null, "tri_b_1_degree", 0f));
                            currentHint.setTriB2X(xmlParser.getAttributeFloatValue(null, "tri_b_2_x", 0f));
                            currentHint.setTriB2Y(xmlParser.getAttributeFloatValue(null, "tri_b_2_y", 0f));
                            currentHint.setTriB2Degree(xmlParser.getAttributeFloatValue(null, "tri_b_2_degree", 0f));
                            currentHint.setTriMX(xmlParser.getAttributeFloatValue(null, "tri_m_x", 0f));
                            currentHint.setTriMY(xmlParser.getAttributeFloatValue(null, "tri_m_y", 0f));
                            currentHint.setTriMDegree(xmlParser.getAttributeFloatValue(null, "tri_m_degree", 0f));
                            currentHint.setTriS1X(xmlParser.getAttributeFloatValue(null, "tri_s_1_x", 0f));
                            currentHint.setTriS1Y(xmlParser.getAttributeFloatValue(null, "tri_s_1_y", 0f));
                            currentHint.setTriS1Degree(xmlParser.getAttributeFloatValue(null, "tri_s_1_degree", 0f));
                            currentHint.setTriS2X(xmlParser.getAttributeFloatValue(null, "tri_s_2_x", 0f));
                            currentHint.setTriS2Y(xmlParser.getAttributeFloatValue(null, "tri_s_2_y", 0f));
                            currentHint.setTriS2Degree(xmlParser.getAttributeFloatValue(null, "tri_s_2_degree", 0f));
                            currentHint.setSquareX(xmlParser.getAttributeFloatValue(null, "square_x", 0f));
                            currentHint.setSquareY(xmlParser.getAttributeFloatValue(null, "square_y", 0f));
                            currentHint.setSquareDegree(xmlParser.getAttributeFloatValue(null, "square_degree", 0f));
                            currentHint.setParaX(xmlParser.getAttributeFloatValue(null, "para_x", 0f));
                            currentHint.setParaY(xmlParser.getAttributeFloatValue(null, "para_y", 0f));
                            currentHint.setParaDegree(xmlParser.getAttributeFloatValue(null, "para_degree", 0f));
                            currentHint.setParaFlipped(xmlParser.getAttributeBooleanValue(null, "para_flipped", false));
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        if (nodeName.equals("point")) {
                            // End tags link children to parents in the order they close, so a
                            // point joins whichever component is current at that moment.
                            currentComponent.addPoint(currentPoint);
                        } else if (nodeName.equals("component")) {
                            currentShape.addComponent(currentComponent);
                        }else if (nodeName.equals("hint")) {
                            // A hint is attached to the shape that is current when the hint
                            // closes; a second hint in the same shape replaces the first.
                            currentShape.setHint(currentHint);
                        } else if (nodeName.equals("shape")) {
                            // A shape is added only once its closing tag is seen, after all its
                            // components and its hint have been attached.
                            shapes.add(currentShape);
                        }
                        break;
                }
                // Text and other events fall through the switch untouched.
                event = xmlParser.next();
            }
        } catch (Exception e) {
            // Parsing stops at the first exception. The stack trace is printed, the count of
            // shapes finished so far is logged, and then the finally block closes the parser.
            e.printStackTrace();
            Log.e("ShapeDataPullParser", "====>parsed item num = " + shapes.size());
        } finally {
            // The parser holds a native block until it is closed.
            if (xmlParser != null) {
                xmlParser.close();
            }
        }

        // Holds only shapes whose closing tag was reached. It is created at START_DOCUMENT, so a
        // parse that never reaches that event leaves it null.
        return shapes;
    }
}
