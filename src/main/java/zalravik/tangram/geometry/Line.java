/*
 * Stores a line's coefficients for coefA*x + coefB*y + coefC = 0.
 */
package zalravik.tangram.geometry;

public class Line {

	public float coefA, coefB, coefC;
	
	public Line(float a, float b, float c) {
		coefA = a; 
		coefB = b; 
		coefC = c;
	}
}
