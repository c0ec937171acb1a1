/*
 * Persists solved layouts as PieceShape text, one key per shape id, in two private preference
 * files, one for regular solutions and one for expert solutions. Each save serializes the layout
 * and commits, and each get reads the text back and parses it, returning null when the id has
 * none. The regular side also takes a batch save, and clearAll wipes both files.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

public class SolutionStore {
	private SharedPreferences regularPrefs;
	private SharedPreferences expertPrefs;
	private SharedPreferences.Editor expertEditor;
	private SharedPreferences.Editor regularEditor;
	
	private static SolutionStore instance;
	
	private SolutionStore(Context context) {
		regularPrefs = context.getSharedPreferences("regular_solution_pref_name", Context.MODE_PRIVATE);
		expertPrefs = context.getSharedPreferences("expert_solution_pref_name", Context.MODE_PRIVATE);
		expertEditor = expertPrefs.edit();
		regularEditor = regularPrefs.edit();
	}
	
	public static SolutionStore getInstance(Context context) {
		if(instance == null) {
			instance = new SolutionStore(context);
		}
		
		return instance;
	}
	
	/**
	 * Get regular solution shape object by its shape id.
	 */
	public PieceShape getRegularShape(int shapeId) {
		PieceShape shape = null;
		// Malformed stored text makes PieceShape.parse throw here; an empty stored string gives
		// null.
		String shapeData = regularPrefs.getString("regular_solution_shape_id_" + shapeId, null);
		if(shapeData != null) {
			shape = PieceShape.parse(shapeData);
		}
		
		return shape;
	}
	
	public void clearAll() {
		// Each file has its own editor, so each needs its own commit.
		regularEditor.clear();
		regularEditor.commit();
		expertEditor.clear();
		expertEditor.commit();
	}
	
	/**
	 * Save regular shape
	 */
	public void saveRegularShape(int shapeId, PieceShape shape) {
		// A null shape is ignored, and any existing entry for that id stays.
		if(shape != null) {
			regularEditor.putString("regular_solution_shape_id_" + shapeId, shape.serialize());
			regularEditor.commit();
		}
	}
	
	/**
	 * Save a bunch of regular shapes with a single commit
	 */
	public void saveRegularShapes(int[] shapeIds, PieceShape[] shapes) {
		if(shapeIds != null && shapes != null) {
			// The length comes from shapeIds, so shapes needs at least as many entries, and none
			// may be null, since each one is serialized.
			int count = shapeIds.length;
			
			for(int i = 0; i < count; i++) {
				regularEditor.putString("regular_solution_shape_id_" + shapeIds[i], shapes[i].serialize());
			}
			
			regularEditor.commit();
		}
	}
	
	/**
	 * Save expert shape
	 */
	public void saveExpertShape(int shapeId, PieceShape shape) {
		if(shape != null) {
			expertEditor.putString("expert_solution_shape_id_" + shapeId, shape.serialize());
			expertEditor.commit();
		}
	}
	
	public boolean hasRegularShape(int shapeId) {
		// Only checks that text is stored; it does not parse it.
		if(regularPrefs.getString("regular_solution_shape_id_" + shapeId, null) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get expert solution shape object by its shape id.
	 */
	public PieceShape getExpertShape(int shapeId) {
		PieceShape shape = null;
		String shapeData = expertPrefs.getString("expert_solution_shape_id_" + shapeId, null);
		if(shapeData != null) {
			shape = PieceShape.parse(shapeData);
		}
		
		return shape;
	}
	
	public boolean hasExpertShape(int shapeId) {
		if(expertPrefs.getString("expert_solution_shape_id_" + shapeId, null) != null) {
			return true;
		} else {
			return false;
		}
	}
}
