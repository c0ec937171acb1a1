/*
 * Holds one boolean flag in its own private preferences file behind a lazily created singleton;
 * nothing here clears the flag once it is set.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class FlipPersistPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	private static FlipPersistPrefs instance;
	
	private FlipPersistPrefs(Context context) {
		prefs = context.getSharedPreferences("shared_pref_name_flip_persist", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static FlipPersistPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new FlipPersistPrefs(context);
		}
		
		return instance;
	}
	
	public void setFlipPersisted() {
		editor.putBoolean("key_if_flip_persist", true);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}
	
	public boolean isFlipPersisted() {
		// Reads false when the key was never written.
		return prefs.getBoolean("key_if_flip_persist", false);
	}
}
