/*
 * Models a four-vertex tangram piece with two faces that can be turned over, keeping a front
 * vertex set and a mirrored back set in step through every rotation and translation. The
 * constructor derives the back vertices, center and top-left anchor, then renders one bitmap per
 * face from a repeating shader over the source image. Drawing blits the current face's bitmap at
 * (left, top) and applies the rotation on the canvas, while hit tests, snapping and separation
 * axes read whichever vertex set the flipped flag selects. A single Paint is shared by bitmap
 * building, outlines and highlighting, so its alpha, style and color carry over between calls.
 */
package zalravik.tangram.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

public class FlipShape extends Shape {
	
	private boolean flipped;
	/**
	 * Rendered once in buildBitmaps from flippedVertices and drawn in place of frontBitmap while
	 * flipped.
	 */
	private Bitmap backBitmap;
	/**
	 * Shared by every draw call here; highlight and unhighlight change its alpha.
	 */
	private Paint paint = new Paint();
	/**
	 * Tiles the source bitmap in both directions so a path filled with it is painted wherever it
	 * lies on the canvas.
	 */
	private BitmapShader shader;
	/**
	 * Each back vertex takes the x of a front vertex and the y of its pair, for example front
	 * (0,0),(30,10) gives back (0,10),(30,0); rotate and translate keep both sets current so flip
	 * only toggles the flag.
	 */
	private Point[] flippedVertices;
	// The scale at which the shader, bitmap, and vertices were original made
	private float unitScale = 1.0f;
	/**
	 * Reused by drawOutline and reset on each call.
	 */
	private Path frontPath, backPath;
	
	public FlipShape(Context context, Point[] vertices, Bitmap bitmap, float unitScale) {
		super(vertices, unitScale);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(0);
		
		this.bitmap = bitmap;
		shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		frontPath = new Path();
		backPath = new Path();
		
		// Scale the vertices if necessary
		if (unitScale != this.unitScale) {
			// With the field fixed at 1.0f, any other unitScale multiplies the passed Point
			// objects in place, for example 2 turns (10,5) into (20,10).
			for (int i = 0; i < vertices.length; i++) {
				vertices[i].x *= unitScale;
				vertices[i].y *= unitScale;
			}
		}
		
		flippedVertices = new Point[4];
		flippedVertices[0] = new Point(vertices[0].x, vertices[1].y);
		flippedVertices[1] = new Point(vertices[1].x, vertices[0].y);
		flippedVertices[2] = new Point(vertices[2].x, vertices[3].y);
		flippedVertices[3] = new Point(vertices[3].x, vertices[2].y);
		
		// The center x is the midpoint of vertices 0 and 1 and the center y the midpoint of
		// vertices 0 and 2; vertex 0 becomes the bitmap anchor.
		centerX = (vertices[0].x + vertices[1].x) / 2;
		centerY = (vertices[0].y + vertices[2].y) / 2;
		left = vertices[0].x;
		top = vertices[0].y;
		
		// Must run last, since it reads flippedVertices, left and top.
		buildBitmaps();
	}
	
	@Override
	/*
	 *  Rotates the vertices around the center by the given angle in degrees.
	 */
	public void rotate(float angle) {
		
		// Negating the angle turns the front vertices by -angle and, through the -sinA terms, the
		// back vertices by +angle; draw uses -rotation while flipped, so rotate(10) takes rotation
		// to -10 and the back bitmap turns by +10, matching flippedVertices.
		if (flipped) {
			// Flip the angle if we're flipped
			rotation -= angle;
			angle = -angle;
			float angleInRadians = (float) Math.toRadians(angle);
			float cosA = (float) Math.cos(angleInRadians);
			float sinA = (float) Math.sin(angleInRadians);
			
			for (int i = 0; i < vertices.length; i++) {
				float tempX = vertices[i].x;
				vertices[i].x = centerX + ((vertices[i].x - centerX) * cosA
							- (vertices[i].y - centerY) * sinA);
				vertices[i].y = centerY + ((tempX - centerX) * sinA + (vertices[i].y 
							- centerY) * cosA);
			}
			for (int i = 0; i < flippedVertices.length; i++) {
				float tempX = flippedVertices[i].x;
				flippedVertices[i].x = centerX + ((flippedVertices[i].x - centerX) * cosA
							- (flippedVertices[i].y - centerY) * -sinA);
				flippedVertices[i].y = centerY + ((tempX - centerX) * -sinA 
						+ (flippedVertices[i].y - centerY) * cosA);
			}
		} else {
			rotation += angle;
			float angleInRadians = (float) Math.toRadians(angle);
			float cosA = (float) Math.cos(angleInRadians);
			float sinA = (float) Math.sin(angleInRadians);
			
			for (int i = 0; i < vertices.length; i++) {
				float tempX = vertices[i].x;
				vertices[i].x = centerX + ((vertices[i].x - centerX) * cosA
							- (vertices[i].y - centerY) * sinA);
				vertices[i].y = centerY + ((tempX - centerX) * sinA + (vertices[i].y 
							- centerY) * cosA);
			}
			// The -sinA terms turn the back vertices the opposite way, so after a flip draw's
			// -rotation lines the back bitmap up with them.
			for (int i = 0; i < flippedVertices.length; i++) {
				float tempX = flippedVertices[i].x;
				flippedVertices[i].x = centerX + ((flippedVertices[i].x - centerX) * cosA
							- (flippedVertices[i].y - centerY) * -sinA);
				flippedVertices[i].y = centerY + ((tempX - centerX) * -sinA 
						+ (flippedVertices[i].y - centerY) * cosA);
			}
		}
	}
	
	
	@Override
	public void translate(float dx, float dy) {
		// Besides the front vertices, the center, the draw anchor and the back vertices must move
		// too, or the bitmap and hit tests would drift apart.
		super.translate(dx, dy);
		centerX += dx;
		centerY += dy;
		left += dx;
		top += dy;
		for (int i = 0; i < flippedVertices.length; i++) {
			flippedVertices[i].x += dx;
			flippedVertices[i].y += dy;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		if (flipped) {
			// The bitmaps are rendered unrotated, so rotation is applied only here on the canvas
			// about the center.
			canvas.rotate(-rotation, centerX, centerY);
			canvas.drawBitmap(backBitmap, left, top, paint);
		} else {
			canvas.rotate(rotation, centerX, centerY);
			canvas.drawBitmap(frontBitmap, left, top, paint);
		}
		canvas.restore();
	}
	
	@Override
	public void drawScaled(Canvas canvas, float scale) {
		// Any scale other than 1.0f scales about the center on top of the rotation; a scale of
		// 1.0f falls through to draw.
		if (scale != unitScale) {
			canvas.save();
			if (flipped) {
				canvas.scale(scale, scale, centerX, centerY);
				canvas.rotate(-rotation, centerX, centerY);
				canvas.drawBitmap(backBitmap, left, top, paint);
			} else {
				canvas.scale(scale, scale, centerX, centerY);
				canvas.rotate(rotation, centerX, centerY);
				canvas.drawBitmap(frontBitmap, left, top, paint);
			}
			canvas.restore();
		} else {
			draw(canvas);
		}
	}
	
	@Override
	/*
	 *  "Snaps" the shape to the given grid obtained 
	 *  from the tangram field using a distance formula.
	 */
	public void snapTo(Point[] grid) {
		// Only candidates closer than snapThresholdSq, 15 * unitScale squared, count; among them
		// the single closest vertex or edge-midpoint to grid-point pair wins.
		Point gridPt = null;
		Point pt = null;
		int gridSize = grid.length;
		float curDistance, minDistance = Integer.MAX_VALUE;
		Point[] midpoints = getMidpointVertices();
		// Check each vertex and edge midpoint against each grid point
		for (Point midpoint : midpoints) {
			for (int j = 0; j < gridSize; j++) {
				curDistance = Point.distanceSquared(midpoint, grid[j]);
				if (curDistance < snapThresholdSq && curDistance < minDistance) {
					gridPt = grid[j];
					pt = midpoint;
					minDistance = curDistance;
				}
			}
		}
		// Translate to the closest grid point
		if (pt != null)
			translate(gridPt.x - pt.x, gridPt.y - pt.y);
	}
	
	@Override
	public Point[] getVertices() {
		// Callers see the face currently showing; contains, snapping and separation all depend on
		// this.
		if (flipped)
			return flippedVertices;
		return vertices;
	}
	
	@Override
	public void drawOutline(Canvas canvas) {
		
		// A zero stroke width still gives a 0.5 offset; vertex 0 is shifted by (+w,+w), 1 by
		// (-w,+w), 2 by (-w,-w) and 3 by (+w,-w).
		float strokeWidth = paint.getStrokeWidth() * 0.5f;
		strokeWidth = strokeWidth == 0 ? 0.5f : strokeWidth;
		
		// Draw a path to trace the parallelogram
		if (flipped) {
			backPath.reset();
			backPath.moveTo(flippedVertices[0].x + strokeWidth, flippedVertices[0].y + strokeWidth);
			backPath.lineTo(flippedVertices[1].x - strokeWidth, flippedVertices[1].y + strokeWidth);
			backPath.lineTo(flippedVertices[2].x - strokeWidth, flippedVertices[2].y - strokeWidth);
			backPath.lineTo(flippedVertices[3].x + strokeWidth, flippedVertices[3].y - strokeWidth);
			backPath.close();
		} else {
			frontPath.reset();
			frontPath.moveTo(vertices[0].x + strokeWidth, vertices[0].y + strokeWidth);
			frontPath.lineTo(vertices[1].x - strokeWidth, vertices[1].y + strokeWidth);
			frontPath.lineTo(vertices[2].x - strokeWidth, vertices[2].y - strokeWidth);
			frontPath.lineTo(vertices[3].x + strokeWidth, vertices[3].y - strokeWidth);
			frontPath.close();
		}
			
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		if (flipped) {
			canvas.drawPath(backPath, paint);
		} else {
			canvas.drawPath(frontPath, paint);
		}
		// The shader is cleared so the stroke pass draws black, at the paint's alpha so a highlight
		// stays. The paint is left in STROKE style and black.
		paint.setShader(null);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(paint.getAlpha(), 0, 0, 0));
		if (flipped) {
			canvas.drawPath(backPath, paint);
		} else {
			canvas.drawPath(frontPath, paint);
		}
	}
	
	@Override
	/*
	 *  Returns true if the tangram shape contains the given point
	 */
	public boolean contains(float x, float y) {
		if (flipped)
			return PolygonUtil.containsPoint(flippedVertices, new Point(x, y));
		return PolygonUtil.containsPoint(vertices, new Point(x, y));
	}
	
	@Override
	public Point[] getShrunkVertices() {
		// Each vertex is pulled 12% of the way toward the center, so a vertex 50 units right of
		// center ends 44 units right of it.
		Point[] shrunkVertices = new Point[vertices.length];
		if (flipped) {
			for (int i = 0; i < shrunkVertices.length; i++)
				shrunkVertices[i] = new Point(centerX + (flippedVertices[i].x - centerX) * 0.88f,
						 centerY + (flippedVertices[i].y - centerY) * 0.88f);
		} else {
			for (int i = 0; i < shrunkVertices.length; i++)
				shrunkVertices[i] = new Point(centerX + (vertices[i].x - centerX) * 0.88f,
						 centerY + (vertices[i].y - centerY) * 0.88f);
		}
		return shrunkVertices;
	}
	
	@Override
	public Line[] getEdgeAxes() {
		// Only the edges 0-1 and 1-2 give axes, as opposite edges of a parallelogram share them;
		// anything other than four vertices returns null.
		Point[] vector = flipped ? flippedVertices : vertices;
		if (vector == null || vector.length != 4)
			return null;
		Line[] array = new Line[2];
		for (int i = 0; i < 2; i++) {
			array[i] = LineUtil.edgeAxis(vector[i], vector[i + 1]);
		}
		return array;
	}
	
	@Override
	/*
	 *  Snap the rotation to a multiple of 45 degrees.
	 */
	public void snapRotation() {
		
		float angle = 0;
		// The float is truncated before rounding, so 22.9 gives a remainder of 22 and rounds down,
		// while 23 rounds up; with rotation 100 the target is 90.
		int absRotation = (int) (rotation < 0 ? -rotation : rotation);
		int mult45 = absRotation / 45;
		int remainder = absRotation % 45;
		
		if (remainder > 22) {
			// Closer to the next angle
			angle = (mult45 + 1) * 45;
		} else {
			// Closer to the current angle
			angle = mult45 * 45;
		}
		
		// Keep the sign of the rotation
		if (rotation < 0)
			angle = -angle;
		
		// When flipped, rotate() negates the angle, so reverse the difference
		if (flipped) {
			// Flipped at rotation 100, angle becomes 100 - 90 = 10 and rotate subtracts it,
			// landing on 90; unflipped, 90 - 100 = -10 is added instead.
			angle = rotation - angle;
			rotate(angle);
		} else { 
			angle -= rotation;
			rotate(angle);
		}
	}
	
	@Override
	public void flip() {
		if (flipped) {
			flipped = false;
		} else {
			flipped = true;
		}
	}
	
	@Override
	public boolean canFlip() {
		return true;
	}
	
	@Override
	public boolean isFlipped() {
		return flipped;
	}
	
	@Override
	public Point[] getMidpointVertices() {
		// The first half of the result holds the vertex objects themselves, the second the
		// midpoint of each edge i to i+1, the last wrapping back to vertex 0.
		Point[] vertices = flipped ? flippedVertices : this.vertices;
		int bigLength = vertices.length * 2;
		int length = vertices.length;
		Point[] newArray = new Point[bigLength];
		for (int i = 0; i < length; i++)
			newArray[i] = vertices[i];
		for (int i = length; i < bigLength; i++) {
			Point p1 = vertices[i - length];
			Point p2 = i == bigLength - 1 ? vertices[0] : vertices[i - length + 1];
			float xPt = (p1.x + p2.x) / 2;
			float yPt = (p1.y + p2.y) / 2;
			newArray[i] = new Point(xPt, yPt);
		}
		return newArray;
	}
	
	@Override
	public void highlight() {
		// Lowers the alpha of the shared paint so every later bitmap blit and outline is drawn
		// half transparent until unhighlight.
		paint.setAlpha(128);
	}
	
	@Override
	public void unhighlight() {
		paint.setAlpha(255);
	}
	
	@Override
	protected void buildBitmaps() {
        // Builds only once, and only when a source bitmap exists. Both canvases are moved so
        // vertex 0 (left, top) is the bitmaps' corner.
        if (frontBitmap == null && bitmap != null) {
        	// Create the actual bitmaps
	       	int width = (int)(vertices[1].x - vertices[0].x + 0.5f);
	       	// Adding 0.5 before the int cast rounds the extent, so 30.4 gives 30 and 30.6 gives
	       	// 31.
	       	int height = (int)(vertices[2].y - vertices[0].y + 0.5f);
	       	frontBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	       	backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	      	Canvas frontCanvas = new Canvas(frontBitmap);
	      	// Moving the canvas by (-left, -top) puts vertex 0 at the bitmap's corner, matching
	      	// where draw blits it.
	      	frontCanvas.translate(-left, -top);
	      	Path frontPath = new Path();
	      	
	      	float strokeWidth = paint.getStrokeWidth() * 0.5f;
	      	strokeWidth = strokeWidth == 0 ? 0.5f : strokeWidth;
	      	
	      	frontPath.moveTo(vertices[0].x + strokeWidth, vertices[0].y + strokeWidth);
	      	frontPath.lineTo(vertices[1].x - strokeWidth, vertices[1].y + strokeWidth);
	      	frontPath.lineTo(vertices[2].x - strokeWidth, vertices[2].y - strokeWidth);
	      	frontPath.lineTo(vertices[3].x + strokeWidth, vertices[3].y - strokeWidth);
	      	frontPath.close();
	      	
	      	Canvas backCanvas = new Canvas(backBitmap);
	      	backCanvas.translate(-left, -top);
	      	Path backPath = new Path();
	      	backPath.moveTo(flippedVertices[0].x + strokeWidth, flippedVertices[0].y + strokeWidth);
	      	backPath.lineTo(flippedVertices[1].x - strokeWidth, flippedVertices[1].y + strokeWidth);
	      	backPath.lineTo(flippedVertices[2].x - strokeWidth, flippedVertices[2].y - strokeWidth);
	      	backPath.lineTo(flippedVertices[3].x + strokeWidth, flippedVertices[3].y - strokeWidth);
	      	backPath.close();
	      	
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(shader);
			frontCanvas.drawPath(frontPath, paint);
			backCanvas.drawPath(backPath, paint);
			paint.setShader(null);
			
			paint.setStyle(Paint.Style.STROKE);
			// Sets the color to opaque black, so alpha returns to 255 regardless of any highlight.
			paint.setColor(Color.BLACK);
			frontCanvas.drawPath(frontPath, paint);
			backCanvas.drawPath(backPath, paint);
        }
	}
}
