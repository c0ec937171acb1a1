/*
 * Holds one layout of the seven tangram pieces (a position and an angle per piece, a mirrored flag
 * and a time) and converts it to and from one line of text. serialize writes the time first, then
 * x, y and angle for pieces 1 to 7, then 1 or 0 for mirrored; toString builds the same text. parse
 * splits on the same separator and reads fields by fixed index, so the two must keep the same
 * order. Setters fill an instance field by field, as when a layout is built from a hint.
 */
package zalravik.tangram.engine;

import android.text.TextUtils;

/**
 * A PieceShape stores the positions and angles of the seven shape pieces,
 * serialized as a '$'-separated string
 */
public class PieceShape {
	/**
	 * Piece numbers match toPieceShape: 1 and 2 are the big triangles, 3 the medium, 4 and 5 the
	 * small ones, 6 the square and 7 the parallelogram. mirrored comes from the parallelogram
	 * flip, and time is the recorded time in seconds (0 when untimed).
	 */
	private float x1;
	private float y1;
	private float angle1;
	
	private float x2;
	private float y2;
	private float angle2;
	
	private float x3;
	private float y3;
	private float angle3;
	
	private float x4;
	private float y4;
	private float angle4;
	
	private float x5;
	private float y5;
	private float angle5;
	
	private float x6;
	private float y6;
	private float angle6;
	
	private float x7;
	private float y7;
	private float angle7;
	
	private boolean mirrored;
	private int time;
	
	/**
	 * Parse PieceShape from string
	 */
	public static PieceShape parse(String data) {
		// Returns null for null or empty input. The text needs 23 fields: the time, then x, y and
		// angle for pieces 1 to 7, then the mirrored flag. Fewer fields, or text that is not a
		// number, throws and is not caught.
		PieceShape pieceShape = null;
		
		if(!TextUtils.isEmpty(data)) {
			// The instance is created before parsing, but a throw on any later field discards it,
			// so a caller never gets a partly filled object.
			pieceShape = new PieceShape();
			
			// The separator is escaped because split takes a regex, where a bare $ matches the end
			// of input and would not split the text.
			String[] floats = data.split("\\$");
			
			// Time is parsed as an int, so a value written as 12.0 would throw; serialize writes
			// it from an int field, giving text such as 12.
			pieceShape.time = Integer.valueOf(floats[0]);
			
			// Each group of three indices holds one piece: piece n uses indices 3n-2, 3n-1 and 3n
			// for x, y and angle, e.g. piece 7 uses 19, 20 and 21.
			pieceShape.x1 = Float.valueOf(floats[1]);
			pieceShape.y1 = Float.valueOf(floats[2]);
			pieceShape.angle1 = Float.valueOf(floats[3]);
			
			pieceShape.x2 = Float.valueOf(floats[4]);
			pieceShape.y2 = Float.valueOf(floats[5]);
			pieceShape.angle2 = Float.valueOf(floats[6]);
			
			pieceShape.x3 = Float.valueOf(floats[7]);
			pieceShape.y3 = Float.valueOf(floats[8]);
			pieceShape.angle3 = Float.valueOf(floats[9]);
			
			pieceShape.x4 = Float.valueOf(floats[10]);
			pieceShape.y4 = Float.valueOf(floats[11]);
			pieceShape.angle4 = Float.valueOf(floats[12]);
			
			pieceShape.x5 = Float.valueOf(floats[13]);
			pieceShape.y5 = Float.valueOf(floats[14]);
			pieceShape.angle5 = Float.valueOf(floats[15]);
			
			pieceShape.x6 = Float.valueOf(floats[16]);
			pieceShape.y6 = Float.valueOf(floats[17]);
			pieceShape.angle6 = Float.valueOf(floats[18]);
			
			pieceShape.x7 = Float.valueOf(floats[19]);
			pieceShape.y7 = Float.valueOf(floats[20]);
			pieceShape.angle7 = Float.valueOf(floats[21]);
			
			// Only the text 1 gives true; 0 or any other integer gives false.
			pieceShape.mirrored = (Integer.valueOf(floats[22]) == 1);
		}
		
		return pieceShape;
	}

	public float getX1() {
		return x1;
	}

	public void setX1(float x1) {
		this.x1 = x1;
	}

	public float getY1() {
		return y1;
	}

	public void setY1(float y1) {
		this.y1 = y1;
	}

	public float getAngle1() {
		return angle1;
	}

	public void setAngle1(float angle1) {
		this.angle1 = angle1;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float x2) {
		this.x2 = x2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}

	public float getAngle2() {
		return angle2;
	}

	public void setAngle2(float angle2) {
		this.angle2 = angle2;
	}

	public float getX3() {
		return x3;
	}

	public void setX3(float x3) {
		this.x3 = x3;
	}

	public float getY3() {
		return y3;
	}

	public void setY3(float y3) {
		this.y3 = y3;
	}

	public float getAngle3() {
		return angle3;
	}

	public void setAngle3(float angle3) {
		this.angle3 = angle3;
	}

	public float getX4() {
		return x4;
	}

	public void setX4(float x4) {
		this.x4 = x4;
	}

	public float getY4() {
		return y4;
	}

	public void setY4(float y4) {
		this.y4 = y4;
	}

	public float getAngle4() {
		return angle4;
	}

	public void setAngle4(float angle4) {
		this.angle4 = angle4;
	}

	public float getX5() {
		return x5;
	}

	public void setX5(float x5) {
		this.x5 = x5;
	}

	public float getY5() {
		return y5;
	}

	public void setY5(float y5) {
		this.y5 = y5;
	}

	public float getAngle5() {
		return angle5;
	}

	public void setAngle5(float angle5) {
		this.angle5 = angle5;
	}

	public float getX6() {
		return x6;
	}

	public void setX6(float x6) {
		this.x6 = x6;
	}

	public float getY6() {
		return y6;
	}

	public void setY6(float y6) {
		this.y6 = y6;
	}

	public float getAngle6() {
		return angle6;
	}

	public void setAngle6(float angle6) {
		this.angle6 = angle6;
	}

	public float getX7() {
		return x7;
	}

	public void setX7(float x7) {
		this.x7 = x7;
	}

	public float getY7() {
		return y7;
	}

	public void setY7(float y7) {
		this.y7 = y7;
	}

	public float getAngle7() {
		return angle7;
	}

	public void setAngle7(float angle7) {
		this.angle7 = angle7;
	}

	public boolean isMirrored() {
		return mirrored;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	/**
	 * Produces exactly the same text as serialize, so printing an instance shows its stored form.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Example: time 0, every coordinate and angle 0, not mirrored, gives 0, then 0.0$0.0$0.0$
		// for each of the seven pieces, then a final 0: 23 fields in all, with floats in
		// Float.toString form.
		builder.append(time).append("$");
		
		builder.append(x1).append("$").append(y1).append("$").append(angle1).append("$");
		builder.append(x2).append("$").append(y2).append("$").append(angle2).append("$");
		builder.append(x3).append("$").append(y3).append("$").append(angle3).append("$");
		builder.append(x4).append("$").append(y4).append("$").append(angle4).append("$");
		builder.append(x5).append("$").append(y5).append("$").append(angle5).append("$");
		builder.append(x6).append("$").append(y6).append("$").append(angle6).append("$");
		builder.append(x7).append("$").append(y7).append("$").append(angle7).append("$");
		// The flag is written as a digit because parse reads it back with Integer.valueOf.
		builder.append(mirrored ? 1 : 0);
		
		return builder.toString();
	}
	
	/**
	 * Serialize this to string
	 */
	public String serialize() {
		// Must stay identical, field for field, to toString and to the indices parse reads. Stored
		// solutions are written with this method, so changing the order would break reading what
		// is already saved.
		StringBuilder builder = new StringBuilder();
		builder.append(time).append("$");
		
		builder.append(x1).append("$").append(y1).append("$").append(angle1).append("$");
		builder.append(x2).append("$").append(y2).append("$").append(angle2).append("$");
		builder.append(x3).append("$").append(y3).append("$").append(angle3).append("$");
		builder.append(x4).append("$").append(y4).append("$").append(angle4).append("$");
		builder.append(x5).append("$").append(y5).append("$").append(angle5).append("$");
		builder.append(x6).append("$").append(y6).append("$").append(angle6).append("$");
		builder.append(x7).append("$").append(y7).append("$").append(angle7).append("$");
		builder.append(mirrored ? 1 : 0);
		
		return builder.toString();
	}
}
