/*
 * Copies the hint layouts of a category's shapes into the regular solution store, and records per
 * category, in its own preferences file, that the copy was done. transferCategory reads progress
 * from GameProgressPrefs and shapes from the TangramApp given to setApp. It converts each
 * qualifying hint with toPieceShape and hands the batch to SolutionStore. Marking is a separate
 * call, so a caller runs transferCategory, then markCategoryTransferred, and uses
 * isCategoryTransferred to skip categories already done.
 */
package zalravik.tangram.engine;

import android.content.Context;
import android.content.SharedPreferences;

import zalravik.tangram.TangramApp;
import zalravik.tangram.layout.Shape;
import zalravik.tangram.layout.ShapeHint;

import java.util.ArrayList;

public class GameDataTransferPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Set through setApp, not the constructor; transferCategory dereferences it, so setApp must
	 * run first.
	 */
	private TangramApp app;
	/**
	 * Kept so isInitialized and transferCategory can fetch the other singletons.
	 */
	private Context context;
	
	private static GameDataTransferPrefs instance;
	
	private GameDataTransferPrefs(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("game_data_transfer_pref", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static GameDataTransferPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new GameDataTransferPrefs(context);
		}
		
		return instance;
	}
	
	/**
	 * Subtracts a fixed offset per piece from the hint position. For example, a big triangle hint
	 * at x 100 gives x1 43.5. The parallelogram uses 28.5 for x but 57 for y, and the time is
	 * always 0.
	 */
	private PieceShape toPieceShape(ShapeHint hint) {
		final float largeTriangleHalfSize = 56.5f;
		final float mediumTriangleHalfSize = 40f;
		final float smallPieceHalfSize = 28.5f;
		final float parallelogramHalfHeight = 57f;
		
		PieceShape shape = new PieceShape();
		
		shape.setX1(hint.getTriB1X() - largeTriangleHalfSize);
		shape.setY1(hint.getTriB1Y() - largeTriangleHalfSize);
		shape.setAngle1(hint.getTriB1Degree());
		
		shape.setX2(hint.getTriB2X() - largeTriangleHalfSize);
		shape.setY2(hint.getTriB2Y() - largeTriangleHalfSize);
		shape.setAngle2(hint.getTriB2Degree());
		
		shape.setX3(hint.getTriMX() - mediumTriangleHalfSize);
		shape.setY3(hint.getTriMY() - mediumTriangleHalfSize);
		shape.setAngle3(hint.getTriMDegree());
		
		shape.setX4(hint.getTriS1X() - smallPieceHalfSize);
		shape.setY4(hint.getTriS1Y() - smallPieceHalfSize);
		shape.setAngle4(hint.getTriS1Degree());
		
		shape.setX5(hint.getTriS2X() - smallPieceHalfSize);
		shape.setY5(hint.getTriS2Y() - smallPieceHalfSize);
		shape.setAngle5(hint.getTriS2Degree());
		
		shape.setX6(hint.getSquareX() - smallPieceHalfSize);
		shape.setY6(hint.getSquareY() - smallPieceHalfSize);
		shape.setAngle6(hint.getSquareDegree());
		
		shape.setX7(hint.getParaX() - smallPieceHalfSize);
		shape.setY7(hint.getParaY() - parallelogramHalfHeight);
		shape.setAngle7(hint.getParaDegree());
		
		shape.setMirrored(hint.isParaFlipped());
		shape.setTime(0);
		
		return shape;
	}
	
	public void setApp(TangramApp app) {
		this.app = app;
	}
	
	/**
	 * Reads the flag from the progress preferences, not from this class's own file.
	 */
	public boolean isInitialized() {
		return GameProgressPrefs.getInstance(context).isGameInitialized();
	}
	
	public boolean isCategoryTransferred(int categoryId) {
		// Each category has its own key, e.g. category 4 uses game_data_transfer_cat_id_4; an
		// unset key means not transferred.
		return prefs.getBoolean("game_data_transfer_cat_id_" + categoryId, false);
	}
	
	public void transferCategory(int categoryId) {
		GameProgressPrefs progressPrefs = GameProgressPrefs.getInstance(context);
		ArrayList<Shape> shapes = app.getShapes(categoryId);
		int shapeSize = shapes.size(), count = 0;
		
		/* count the leading shapes whose progress status is 3 */
		for(int i = 0; i < shapeSize; i++) {
			int status = progressPrefs.getShapeProgress(shapes.get(i).getId());
			if(3 == status) {
				count += 1;
			} else {
				// Stops at the first other status: statuses 3, 3, 1, 3 give count 2, so the fourth
				// shape is not copied even though its status is 3.
				break;
			}
		}
		
		// With no leading status-3 shape nothing is written; an empty category also ends here.
		if(count != 0) {
			int[] shapeIds = new int[count];
			PieceShape[] pieceShapes = new PieceShape[count];
			
			for(int i = 0; i < count; i++) {
				shapeIds[i] = shapes.get(i).getId();
				pieceShapes[i] = toPieceShape(shapes.get(i).getHint());
			}
			
			// All shapes go in one batch with a single commit, overwriting any stored entries with
			// the same ids.
			SolutionStore.getInstance(context).saveRegularShapes(shapeIds, pieceShapes);
		}
	}
	
	public void markCategoryTransferred(int categoryId) {
		editor.putBoolean("game_data_transfer_cat_id_" + categoryId, true);
		editor.commit();
	}
}
