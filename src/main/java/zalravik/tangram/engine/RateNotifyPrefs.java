/*
 * Decides whether to show a rate prompt from two persisted counters, app starts and finished
 * levels, kept with a notified flag in a private preferences file. Callers increment the counters
 * as the events happen and ask shouldShowRatePrompt; once setRateNotified has run, every later
 * answer is false.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class RateNotifyPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	private static RateNotifyPrefs instance;
	
	private RateNotifyPrefs(Context context) {
		prefs = context.getSharedPreferences("rate_market_notify_pref", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static RateNotifyPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new RateNotifyPrefs(context);
		}
		
		return instance;
	}
	
	public void setRateNotified() {
		editor.putBoolean("key_rate_notified_already", true);
		editor.commit();
	}
	
	public boolean isRateNotified() {
		return prefs.getBoolean("key_rate_notified_already", false);
	}
	
	public void incrementStartGameCount() {
		int previous = prefs.getInt("key_start_game_count", 0);
		editor.putInt("key_start_game_count", previous + 1);
		editor.commit();
	}
	
	public void incrementLevelFinishCount() {
		int previous = prefs.getInt("key_level_finish_count", 0);
		editor.putInt("key_level_finish_count", previous + 1);
		editor.commit();
	}
	
	public int getLevelFinishCount() {
		return prefs.getInt("key_level_finish_count", 0);
	}
	
	public boolean shouldShowRatePrompt() {
		boolean shouldShowPrompt = false;
		boolean isRateNotified = isRateNotified();
		if(!isRateNotified) {
			int startGameCount = prefs.getInt("key_start_game_count", 0);
			int levelFinishCount = prefs.getInt("key_level_finish_count", 0);
			// Any one of three rules is enough: 10 starts, 60 finished levels, or 5 starts
			// together with 30 levels. Example: 6 starts with 30 levels shows the prompt; 4 starts
			// with 59 levels does not.
			if(startGameCount >= 10) {
				shouldShowPrompt = true;
			} else if(levelFinishCount >= 60) {
				shouldShowPrompt = true;
			} else if(startGameCount >= 5 && levelFinishCount >= 30) {
				shouldShowPrompt = true;
			} else {
				shouldShowPrompt = false;
			}
		}
		
		return shouldShowPrompt;
	}
}
