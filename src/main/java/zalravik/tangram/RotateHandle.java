/*
 * Draws a rotate icon centred on a point and reports whether a touch lies within a small inner
 * radius or a larger outer radius around that point. The icon is drawn only while visible, and can
 * be mirrored left-right. Hiding the icon clears the mirror state, so it always reappears
 * unmirrored. draw and both hit tests use the centre last given to setCenter.
 */
package zalravik.tangram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class RotateHandle {
	private Paint paint;
	private Bitmap icon;
	private float centerX;
	private float centerY;
	private Context context;
	private final float outerRadius;
	private final float hitRadius;
	private final float iconScale;
	private boolean visible;
	private boolean mirrored;
	
	public RotateHandle(Context context, float scale) {
		paint = new Paint();
		this.context = context;
		
		hitRadius = 45 * scale;
		outerRadius = 105 * scale;
		
		icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.rotate_icon);
		// Sizes the drawn icon to 205*scale pixels wide whatever the bitmap's own width; e.g. a
		// 410-px bitmap at scale 1 gives iconScale 0.5.
		iconScale = (205 * scale) / icon.getWidth();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		this.visible = false;
	}
	
	public void setCenter(float cx, float cy) {
		centerX = cx;
		centerY = cy;
	}
	
	public void draw(Canvas canvas) {
		if(visible) {
			canvas.save();
			
			if(mirrored) {
				// A negative x factor about the centre mirrors the icon in place, without moving
				// it.
				canvas.scale(-iconScale, iconScale, centerX, centerY);
			} else {
				canvas.scale(iconScale, iconScale, centerX, centerY);
			}

			// The bitmap's centre is placed on the handle centre, which is also the scale pivot,
			// so scaling leaves it centred there.
			canvas.drawBitmap(icon, centerX - icon.getWidth()/2.0f, centerY - icon.getHeight()/2.0f, paint);
			canvas.restore();
		}
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
		
		if(!visible) {
			// Mirroring resets on hide, so the next show starts unmirrored.
			this.mirrored = false;
		}
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void toggleMirror() {
		if(visible) {
			this.mirrored = !this.mirrored;
		}
	}
	
	public boolean isInHitArea(float x, float y) {
		// Compares squared distances to avoid a square root; e.g. a point 30 right and 40 down is
		// 50 away, 2500 > 2025 (45² at scale 1), so it is outside.
		return ((x-centerX)*(x-centerX)) + ((y-centerY)*(y-centerY)) <= (hitRadius*hitRadius); 
	}
	
	public boolean isInOuterArea(float x, float y) {
		return ((x-centerX)*(x-centerX)) + ((y-centerY)*(y-centerY)) <= (outerRadius*outerRadius); 
	}
}
