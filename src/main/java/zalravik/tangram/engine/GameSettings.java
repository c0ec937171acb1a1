/*
 * Stores user settings (piece style, sound, challenge option, background) in a private preferences
 * file and keeps seven decoded piece bitmaps that match the current piece style. The singleton's
 * constructor decodes the bitmaps at once. When the style changes, setPiecesSelection recycles the
 * old bitmaps and decodes new ones. Each per-piece resource method maps the stored style to a
 * drawable, the bitmap getters return whatever the last load produced, and the color getters
 * derive piece and background colors from the stored background selection.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import zalravik.tangram.R;

import java.util.HashMap;

public class GameSettings {
	/**
	 * Alpha 191 of 255 is about 75% opaque and 216 about 85%; the soft variants are used for
	 * pieces that are not pressed.
	 */
	private static final int darkGreySoft = Color.argb(191, 86, 86, 86);
	private static final int darkGrey = Color.argb(216, 86, 86, 86);
	/**
	 * White with the same two alpha levels, used when the background selection is 3.
	 */
	private static final int lightSoft = Color.argb(191, 255, 255, 255);
	private static final int light = Color.argb(216, 255, 255, 255);
	
	private static GameSettings instance;
	/**
	 * Held for the singleton's lifetime so every reload can read resources.
	 */
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	/* Bitmaps of our shapes */
	private Bitmap bigTriangle1Bitmap,
				   bigTriangle2Bitmap, 
				   mediumTriangleBitmap,
				   smallTriangle1Bitmap, 
				   smallTriangle2Bitmap, 
				   squareBitmap,
				   parallelogramBitmap;
	
	private GameSettings(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("shared_pref_name_settings", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// Bitmaps are ready as soon as getInstance returns, because the constructor decodes them
		// before returning.
		loadBitmaps();
	}
	
	/**
	 * get instance of GameSettings
	 */
	public static GameSettings getInstance(Context context) {
		if(instance == null) {
			instance = new GameSettings(context);
		}
		
		return instance;
	}
	
	private void reloadBitmaps() {
		// Delegates to loadBitmaps, which already recycles before decoding.
		loadBitmaps();
	}
	
	/**
	 * Recycles the current bitmaps, then decodes the drawables for the stored style, decoding each
	 * distinct resource id only once.
	 */
	private void loadBitmaps() {
		Resources res = context.getResources();
		
		/* recycle old bitmaps */
		if(bigTriangle1Bitmap != null && !bigTriangle1Bitmap.isRecycled()) {
			// The isRecycled checks matter because pieces can share one bitmap: with style 2 all
			// seven fields point to the same object, so after the first recycle the other six
			// checks see it recycled and skip it.
			bigTriangle1Bitmap.recycle();
		}
		if(bigTriangle2Bitmap != null && !bigTriangle2Bitmap.isRecycled()) {
			bigTriangle2Bitmap.recycle();
		}
		if(mediumTriangleBitmap != null && !mediumTriangleBitmap.isRecycled()) {
			mediumTriangleBitmap.recycle();
		}
		if(smallTriangle1Bitmap != null && !smallTriangle1Bitmap.isRecycled()) {
			smallTriangle1Bitmap.recycle();
		}
		if(smallTriangle2Bitmap != null && !smallTriangle2Bitmap.isRecycled()) {
			smallTriangle2Bitmap.recycle();
		}
		if(squareBitmap != null && !squareBitmap.isRecycled()) {
			squareBitmap.recycle();
		}
		if(parallelogramBitmap != null && !parallelogramBitmap.isRecycled()) {
			parallelogramBitmap.recycle();
		}
		
		/* load new bitmaps, sharing one bitmap between pieces with the same resource */
		HashMap<Integer, Bitmap> map = new HashMap<Integer, Bitmap>(7);
		
		// Any Bitmap obtained from a getter before a reload is recycled by now, so callers need to
		// fetch fresh ones after setPiecesSelection.
		bigTriangle1Bitmap = BitmapFactory.decodeResource(res, getBigTriangle1ResId());
		// The map is keyed by resource id. With style 0 or 1 every piece has its own id and seven
		// decodes happen, while styles 2 to 4 give one decode shared by all seven pieces.
		map.put(getBigTriangle1ResId(), bigTriangle1Bitmap);
		
		if(map.containsKey(getBigTriangle2ResId())) {
			// Reuses the bitmap already decoded instead of decoding the same resource twice.
			bigTriangle2Bitmap = map.get(getBigTriangle2ResId());
		} else {
			bigTriangle2Bitmap = BitmapFactory.decodeResource(res, getBigTriangle2ResId());
			map.put(getBigTriangle2ResId(), bigTriangle2Bitmap);
		}
		
		if(map.containsKey(getMediumTriangleResId())) {
			mediumTriangleBitmap = map.get(getMediumTriangleResId());
		} else {
			mediumTriangleBitmap = BitmapFactory.decodeResource(res, getMediumTriangleResId());
			map.put(getMediumTriangleResId(), mediumTriangleBitmap);
		}
		
		if(map.containsKey(getSmallTriangle1ResId())) {
			smallTriangle1Bitmap = map.get(getSmallTriangle1ResId());
		} else {
			smallTriangle1Bitmap = BitmapFactory.decodeResource(res, getSmallTriangle1ResId());
			map.put(getSmallTriangle1ResId(), smallTriangle1Bitmap);
		}
		if(map.containsKey(getSmallTriangle2ResId())) {
			smallTriangle2Bitmap = map.get(getSmallTriangle2ResId());
		} else {
			smallTriangle2Bitmap = BitmapFactory.decodeResource(res, getSmallTriangle2ResId());
			map.put(getSmallTriangle2ResId(), smallTriangle2Bitmap);
		}
		
		if(map.containsKey(getSquareResId())) {
			squareBitmap = map.get(getSquareResId());
		} else {
			squareBitmap = BitmapFactory.decodeResource(res, getSquareResId());
			map.put(getSquareResId(), squareBitmap);
		}
		
		if(map.containsKey(getParallelogramResId())) {
			parallelogramBitmap = map.get(getParallelogramResId());
		} else {
			parallelogramBitmap = BitmapFactory.decodeResource(res, getParallelogramResId());
			map.put(getParallelogramResId(), parallelogramBitmap);
		}
	}
	
	private int getBigTriangle1ResId() {
		int resId;
		// Every resource method reads this key with default 0. A value of 1 selects the alternate
		// plain set, and 2, 3 and 4 each select one pattern drawable shared by all pieces. A value
		// of 0, or any other value, falls to the default set.
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.triangle_big_1_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.triangle_big_1;
			break;
		}
		return resId;
	}
	
	/**
	 * Same mapping as getBigTriangle1ResId; per piece, only case 1 and the default differ.
	 */
	private int getBigTriangle2ResId() {
		int resId;
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.triangle_big_2_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.triangle_big_2;
			break;
		}
		return resId;
	}
	
	private int getMediumTriangleResId() {
		int resId;
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.triangle_med_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.triangle_med;
			break;
		}
		return resId;
	}
	
	private int getSmallTriangle1ResId() {
		int resId;
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.triangle_small_1_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.triangle_small_1;
			break;
		}
		return resId;
	}
	
	private int getSmallTriangle2ResId() {
		int resId;
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.triangle_small_2_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.triangle_small_2;
			break;
		}
		return resId;
	}
	
	private int getSquareResId() {
		int resId;
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.square_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.square;
			break;
		}
		return resId;
	}
	
	private int getParallelogramResId() {
		int resId;
		switch(prefs.getInt("settings_pieces_selection", 0)) {
		case 1:
			resId = R.drawable.parallelogram_2;
			break;
		case 2:
			resId = R.drawable.base_bitmap_pattern_butterfly;
			break;
		case 3:
			resId = R.drawable.base_bitmap_pattern_kitty;
			break;
		case 4:
			resId = R.drawable.base_bitmap_pattern_warm;
			break;
		default:
			resId = R.drawable.parallelogram;
			break;
		}
		return resId;
	}
	
	/**
	 * Set pieces selection and reload the piece bitmaps when it changes
	 */
	public void setPiecesSelection(int selection) {
		// Writing and reloading only on a change avoids decoding seven bitmaps for a repeated
		// selection and keeps the current bitmaps from being recycled.
		if(getPiecesSelection() != selection) {
			editor.putInt("settings_pieces_selection", selection);
			editor.commit();
			// Runs after commit so loadBitmaps reads the new value from prefs.
			reloadBitmaps();
		}
	}
	
	/**
	 * Currently we only consider sound selection to be on or off
	 */
	public void setSoundEnabled(boolean enabled) {
		editor.putBoolean("settings_sound_selection", enabled);
		editor.commit();
	}
	
	public boolean isSoundEnabled() {
		// Sound defaults to on when never set.
		return prefs.getBoolean("settings_sound_selection", true);
	}
	
	public void setChallengeOptionOn(boolean isOn) {
		editor.putBoolean("settings_challenge_option_on", isOn);
		editor.commit();
	}
	
	public boolean isChallengeOptionOn() {
		// The challenge option also defaults to on.
		return prefs.getBoolean("settings_challenge_option_on", true);
	}
	
	public int getPiecesSelection() {
		return prefs.getInt("settings_pieces_selection", 0);
	}

	/**
	 * Get the color of the pieces, it depends on the background selection:
	 * selection 3 uses white, any other selection uses grey;
	 * a pressed piece is less transparent.
	 *     
	 * @param	isPressed	pressed or not pressed
	 * @return	int		the right color
	 */
	public int getPieceColor(final boolean isPressed) {
		int color;
		// Example: selection 3 while pressed gives white at alpha 216; selection 0 while not
		// pressed gives grey 86,86,86 at alpha 191.
		int backgroundSelection = prefs.getInt("settings_background_selection", 0);
		
		switch(backgroundSelection) {
		case 3:
			if(isPressed) {
				color = light;
			} else {
				color = lightSoft;
			}
			break;
		default:
			if(isPressed) {
				color = darkGrey;
			} else {
				color = darkGreySoft;
			}
			break;
		}
		
		return color;
	}
	
	public int getBackgroundColor() {
		int color;
		
		// Uses the same key and default as getPieceColor, so selection 3 pairs a white background
		// with white pieces, and any other value pairs black with grey.
		switch(prefs.getInt("settings_background_selection", 0)) {
		case 3:
			color = Color.WHITE;
			break;
		default:
			color = Color.BLACK;
			break;
		}
		
		return color;
	}
	
	public Bitmap getBigTriangle1Bitmap() {
		// Each getter returns the field set by the last load; after a style change this is a
		// different object from the one earlier calls returned.
		return bigTriangle1Bitmap;
	}
	
	public Bitmap getBigTriangle2Bitmap() {
		return bigTriangle2Bitmap;
	}
	
	public Bitmap getMediumTriangleBitmap() {
		return mediumTriangleBitmap;
	}
	
	public Bitmap getSmallTriangle1Bitmap() {
		return smallTriangle1Bitmap;
	}
	
	public Bitmap getSmallTriangle2Bitmap() {
		return smallTriangle2Bitmap;
	}
	
	public Bitmap getSquareBitmap() {
		return squareBitmap;
	}
	
	public Bitmap getParallelogramBitmap() {
		return parallelogramBitmap;
	}
}
