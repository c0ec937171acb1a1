/*
 * Checks the level data of every category as the menus reach it. categories() opens the grids of
 * both play menus and collects each category's mode, data resource and first figure id. One test
 * parses each resource and checks its three figures' ids, pieces, hints, bounds and distinctness;
 * the other loads each figure into a game in both modes and expects SolutionStore to record it.
 */
package zalravik.tangram;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;

import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.layout.Shape;
import zalravik.tangram.layout.ShapeParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LevelDataTest extends TangramTestSupport {

	/** {mode, data file, first figure id} of every category, as the categories screens map them. */
	static List<int[]> categories() {
		List<int[]> all = new ArrayList<int[]>();
		int[][] menus = { { R.id.play_regular, 1 }, { R.id.play_expert, 2 } };
		for (int[] menu : menus) {
			CategoriesActivity screen = CategoriesTest.openCategories(menu[0], menu[1]);
			ListAdapter adapter = ((GridView) screen.findViewById(R.id.category_grid)).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				String categoryId = String.valueOf(((Shape) adapter.getItem(i)).getId());
				// The first figure id is the grid item's Shape id without its first three decimal
				// digits, so 1231001 gives 1001; an id of three digits or fewer throws.
				all.add(new int[] { menu[1], (int) adapter.getItemId(i), Integer.parseInt(categoryId.substring(3)) });
			}
		}
		return all;
	}

	@Test
	public void everyCategoryHoldsThreeDistinctFiguresWithItsIdsHintsAndBounds() {
		List<int[]> categories = categories();
		assertEquals(19, categories.size());
		for (int[] category : categories) {
			// Parses the resource directly with ShapeParser rather than through app().getShapes.
			ArrayList<Shape> figures = new ShapeParser(app(), category[1]).parse();
			assertEquals(3, figures.size());
			for (int k = 0; k < 3; k++) {
				Shape figure = figures.get(k);
				// The three figures must carry consecutive ids from the category's first id, in
				// file order.
				assertEquals(category[2] + k, figure.getId());
				assertEquals(7, figure.getComponentCount());
				assertNotNull(figure.getHint());
				// The box starts inverted at the float extremes, so the first point sets all four
				// edges; Float.MIN_VALUE would not do, being the smallest positive float.
				float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
				for (Point p : figure.getAllPoints()) {
					box = new float[] { Math.min(box[0], p.x), Math.min(box[1], p.y), Math.max(box[2], p.x), Math.max(box[3], p.y) };
				}
				assertEquals(figure.getLeft(), box[0], 0.01f);
				assertEquals(figure.getTop(), box[1], 0.01f);
				assertEquals(figure.getRight(), box[2], 0.01f);
				assertEquals(figure.getBottom(), box[3], 0.01f);
				assertTrue(box[2] - box[0] <= 320 && box[3] - box[1] <= 394);
				// Each figure is compared point for point with every earlier one in the file, so
				// no two of the three may be identical.
				for (int j = 0; j < k; j++) {
					assertFalse(Arrays.deepEquals(figure.getAllPoints(), figures.get(j).getAllPoints()));
				}
			}
		}
	}

	@Test
	public void everyFigureIsCompletedByItsOwnHintInBothModes() {
		for (int[] category : categories()) {
			for (int mode = 1; mode <= 2; mode++) {
				Intent intent = new Intent(app(), GameActivity.class).putExtra("key_mode_to_play", mode)
						.putExtra("key_category_shapes_res_data_id", category[1]).putExtra("key_category_title_label", "");
				GameActivity game = launch(GameActivity.class, intent);
				TangramView view = game.findViewById(R.id.tangram_view);
				for (int k = 0; k < 3; k++) {
					// After takeSnapshot and flipSelectedPiece on this figure, its id must be
					// recorded in SolutionStore for the mode the game was started in.
					view.loadLevel(app().getShapes(category[1]).get(k));
					view.takeSnapshot();
					view.flipSelectedPiece();
					SolutionStore store = SolutionStore.getInstance(game);
					int id = category[2] + k;
					assertTrue("figure " + id + " in mode " + mode, mode == 1 ? store.hasRegularShape(id) : store.hasExpertShape(id));
				}
				view.stopAnimations();
			}
		}
	}
}
