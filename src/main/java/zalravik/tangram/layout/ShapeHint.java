/*
 * Holds placement hints for seven pieces, each as an x, a y and a degree value, plus one flag for
 * the para piece. ShapeParser fills every field from the attributes of a hint element, and Shape
 * keeps the finished object. Missing attributes arrive as zero or false because the parser passes
 * those defaults. The class is a plain value holder with no checks or derived state, so any float
 * is accepted and unset fields read back as zero.
 */
package zalravik.tangram.layout;

/**
 * Hints for shape combination.
 */
public class ShapeHint {
    /**
     * First of the seven x, y and degree triples; values are kept exactly as read from the XML
     * data, with no unit conversion.
     */
    private float triB1X;
    private float triB1Y;
    /**
     * Degree values are stored as given; nothing here wraps them into a fixed range.
     */
    private float triB1Degree;

    private float triB2X;
    private float triB2Y;
    private float triB2Degree;

    private float triMX;
    private float triMY;
    private float triMDegree;

    private float triS1X;
    private float triS1Y;
    private float triS1Degree;

    private float triS2X;
    private float triS2Y;
    private float triS2Degree;

    /**
     * Same x, y and degree layout as the triangle entries.
     */
    private float squareX;
    private float squareY;
    private float squareDegree;

    /**
     * The para entry is the only one with an extra flag beside its triple.
     */
    private float paraX;
    private float paraY;
    private float paraDegree;
    /**
     * Reads false when the hint element has no para_flipped attribute, because the parser defaults
     * it to false.
     */
    private boolean paraFlipped;

    /**
     * Accessors only read or write their own field. A hint can be partly set, and its untouched
     * fields still read as zero.
     */
    public float getTriB1X() {
        return triB1X;
    }

    public void setTriB1X(float triB1X) {
        this.triB1X = triB1X;
    }

    /**
     * This setter sits apart from its getter; isParaFlipped is the last method in the class.
     */
    public void setParaFlipped(boolean paraFlipped) {
        this.paraFlipped = paraFlipped;
    }

    public float getTriB1Y() {
        return triB1Y;
    }

    public void setTriB1Y(float triB1Y) {
        this.triB1Y = triB1Y;
    }

    public float getTriB1Degree() {
        return triB1Degree;
    }

    public void setTriB1Degree(float triB1Degree) {
        this.triB1Degree = triB1Degree;
    }

    public float getTriB2X() {
        return triB2X;
    }

    public void setTriB2X(float triB2X) {
        this.triB2X = triB2X;
    }

    public float getTriB2Y() {
        return triB2Y;
    }

    public void setTriB2Y(float triB2Y) {
        this.triB2Y = triB2Y;
    }

    public float getTriB2Degree() {
        return triB2Degree;
    }

    public void setTriB2Degree(float triB2Degree) {
        this.triB2Degree = triB2Degree;
    }

    public float getTriMX() {
        return triMX;
    }

    public void setTriMX(float triMX) {
        this.triMX = triMX;
    }

    public float getTriMY() {
        return triMY;
    }

    public void setTriMY(float triMY) {
        this.triMY = triMY;
    }

    public float getTriMDegree() {
        return triMDegree;
    }

    public void setTriMDegree(float triMDegree) {
        this.triMDegree = triMDegree;
    }

    public float getTriS1X() {
        return triS1X;
    }

    public void setTriS1X(float triS1X) {
        this.triS1X = triS1X;
    }

    public float getTriS1Y() {
        return triS1Y;
    }

    public void setTriS1Y(float triS1Y) {
        this.triS1Y = triS1Y;
    }

    public float getTriS1Degree() {
        return triS1Degree;
    }

    public void setTriS1Degree(float triS1Degree) {
        this.triS1Degree = triS1Degree;
    }

    public float getTriS2X() {
        return triS2X;
    }

    public void setTriS2X(float triS2X) {
        this.triS2X = triS2X;
    }

    public float getTriS2Y() {
        return triS2Y;
    }

    public void setTriS2Y(float triS2Y) {
        this.triS2Y = triS2Y;
    }

    public float getTriS2Degree() {
        return triS2Degree;
    }

    public void setTriS2Degree(float triS2Degree) {
        this.triS2Degree = triS2Degree;
    }

    public float getSquareX() {
        return squareX;
    }

    public void setSquareX(float squareX) {
        this.squareX = squareX;
    }

    public float getSquareY() {
        return squareY;
    }

    public void setSquareY(float squareY) {
        this.squareY = squareY;
    }

    public float getSquareDegree() {
        return squareDegree;
    }

    public void setSquareDegree(float squareDegree) {
        this.squareDegree = squareDegree;
    }

    /**
     * Para values are set by the parser just before the flip flag.
     */
    public float getParaX() {
        return paraX;
    }

    public void setParaX(float paraX) {
        this.paraX = paraX;
    }

    public float getParaY() {
        return paraY;
    }

    public void setParaY(float paraY) {
        this.paraY = paraY;
    }

    public float getParaDegree() {
        return paraDegree;
    }

    public void setParaDegree(float paraDegree) {
        this.paraDegree = paraDegree;
    }

    /**
     * Returns false unless setParaFlipped(true) was called.
     */
    public boolean isParaFlipped() {
        return paraFlipped;
    }
}
