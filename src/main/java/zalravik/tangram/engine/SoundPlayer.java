/*
 * Plays short sounds through a SoundPool of up to four streams, keyed by raw resource id: load
 * registers a resource and records the pool's sound id, and play looks that id up. Every method
 * catches and prints exceptions, so a failure, such as playing an id never loaded, plays nothing
 * instead of throwing.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {
	private SoundPool soundPool;
	private Context context;
	private AudioManager audioManager;
	private HashMap<Integer, Integer> soundIds;
	
	public SoundPlayer(Context context) {
		try {
			this.context = context;
			this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			this.soundIds = new HashMap<Integer, Integer>();
			this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void release() {
		try {
			soundPool.release();
			soundPool = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void load(int resId) {
		try {
			soundIds.put(resId, soundPool.load(context, resId, 1));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void play(int resId) {
		try {
			/* Get the volume level as float */
			float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundIds.get(resId), volume, volume, 1, 0, 1);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
