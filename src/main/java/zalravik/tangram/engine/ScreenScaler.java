/*
 * Computes the game area's scale factor on the first call and caches it, and reports the display
 * density. setContext must run before computeScale or getDensity, since both read what it stores.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.util.DisplayMetrics;

import zalravik.tangram.R;

public class ScreenScaler {
	private static ScreenScaler instance;
	private float scale;
	private Context context;
	private DisplayMetrics metrics;
	
	private ScreenScaler() {
		// -1 marks the scale as not yet computed; the first positive result is kept, and later
		// calls return it whatever sizes they pass.
		scale = -1;
	}
	
	public static ScreenScaler getInstance() {
		if(instance == null) {
			instance = new ScreenScaler();
		}
		
		return instance;
	}
	
	private boolean isScaleComputed() {
		return scale > 0;
	}
	
	public float computeScale(int screenWidth, int screenHeight) {
		float ret;
		
		if(isScaleComputed()) {
			ret = scale;
		} else {
			int availableHeight = (int) (screenHeight - context.getResources().getDimension(R.dimen.top_bar_height) + 0.5f);
			if(screenWidth <= 0 || availableHeight <= 0) {
				throw new RuntimeException("Error, No available screen space for game view!");
			} else {
				float bitmapScaleX;
				float bitmapScaleY;
				
				/* scale relative to a 320 x 394 reference area */
				bitmapScaleX = screenWidth / 320f;
				bitmapScaleY = availableHeight / 394f;
				
				// Example: 640 by 900 with a 50 px top bar gives 2.0 and 850/394 ≈ 2.16. The
				// smaller value, 2.0, keeps the area inside the screen; a large screen then gets
				// 1.7 and an xlarge one 1.5.
				float minScale = Math.min(bitmapScaleX, bitmapScaleY);
				if(context.getResources().getBoolean(R.bool.screen_xlarge)) {
					minScale *= 0.75f;
				} else if(context.getResources().getBoolean(R.bool.screen_large)) {
					minScale *= 0.85f;
				}
				
				scale = minScale;
				ret = scale;
			}
		}
		
		return ret;
	}
	
	public void setContext(Context context) {
		this.context = context;
		metrics = context.getResources().getDisplayMetrics();
	}
	
	public float getDensity() {
		return metrics.density;
	}
}
