/*
 * Reads per-shape progress and an initialization flag from a private preferences file through a
 * lazily created singleton, and can wipe that file.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class GameProgressPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	private static GameProgressPrefs instance;
	
	private GameProgressPrefs(Context context) {
		prefs = context.getSharedPreferences("game_progress_pref", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static GameProgressPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new GameProgressPrefs(context);
		}
		
		return instance;
	}
	
	public int getShapeProgress(int shapeId) {
		// A shape with no stored progress reports 1.
		return prefs.getInt("progress_shape_id_" + shapeId, 1);
	}
	
	public boolean isGameInitialized() {
		return prefs.getBoolean("game_initialized", false);
	}
	
	public void reset() {
		// Clearing removes every key, so the initialized flag reverts to false as well.
		editor.clear();
		editor.commit();
	}
}
