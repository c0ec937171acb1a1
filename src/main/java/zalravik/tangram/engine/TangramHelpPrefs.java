/*
 * Tracks a remaining solution count for each thousand-block of shape ids, plus two one-time help
 * flags, in a private preferences file behind a lazily created singleton. resetHelp restores the
 * counts but keeps the flags.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class TangramHelpPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	private static TangramHelpPrefs instance;
	
	private TangramHelpPrefs(Context context) {
		prefs = context.getSharedPreferences("tangram_x_help_pref", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static TangramHelpPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new TangramHelpPrefs(context);
		}
		
		return instance;
	}
	
	public int getSolutionCount(int shapeId) {
		if(shapeId <= 11000 && shapeId >= 1000) {
			// Integer division groups ids by thousands: 3500 reads key suffix 3, and ids 1000 to
			// 11000 give suffixes 1 to 11. With nothing stored, the count is 10.
			return prefs.getInt("key_base_expert_category_id_" + shapeId / 1000, 10);
		} else {
			return 10;
		}
	}
	
	public boolean isSolutionKnown() {
		return prefs.getBoolean("key_solution_known", false);
	}
	
	public void setSolutionKnown() {
		editor.putBoolean("key_solution_known", true);
		editor.commit();
	}
	
	public void consumeSolution(int shapeId) {
		if(shapeId <= 11000 && shapeId >= 1000) {
			int count = getSolutionCount(shapeId);
			// At 0 nothing is written, so the count never goes below zero; starting from the
			// default, one call stores 9.
			if(count > 0) {
				count -= 1;
				editor.putInt("key_base_expert_category_id_" + shapeId / 1000, count);
				editor.commit();
			}
		}
	}
	
	public boolean isFullSizeShapeKnown() {
		return prefs.getBoolean("key_check_full_size_shape_known", false);
	}
	
	public void setFullSizeShapeKnown() {
		editor.putBoolean("key_check_full_size_shape_known", true);
		editor.commit();
	}
	
	public void resetHelp() {
		// Both flags are read before clearing and written back after, so only the counts return to
		// their default of 10.
		boolean isFullSizeShapeKnown = isFullSizeShapeKnown();
		boolean isSolutionKnown = isSolutionKnown();
		
		editor.clear();
		editor.commit();
		
		if(isFullSizeShapeKnown) {
			setFullSizeShapeKnown();
		}
		
		if(isSolutionKnown) {
			setSolutionKnown();
		}
	}
}
