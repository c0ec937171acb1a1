/*
 * Robolectric tests of the category list and the figure grid it opens. Each test seeds solutions
 * in SolutionStore, or in the older game_progress_pref preferences, before any screen is opened.
 * It then walks from the main menu through openCategories or openFigures and reads each grid cell
 * back through cells, text, count and background. The store and preferences written by one step
 * stay in place for the later steps of the same test. The last test depends on that order: it
 * checks what the list shows from earlier progress, opens a category's figures, and then checks
 * the store and the list again.
 */
package zalravik.tangram;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.layout.ShapeHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends TangramTestSupport {
	/**
	 * Titles in grid order: checkCells compares cell i with TITLES[i], so the nine expert cells
	 * must match the first nine entries.
	 */
	static final String[] TITLES = { "People 1", "People 2", "Animals 1", "Animals 2", "Boats",
			"Numbers and letters", "Animals 3", "Geometry", "Stuff and buildings", "Geometry 2" };
	/**
	 * Full ARGB values including the alpha byte, because count compares each pixel exactly;
	 * anti-aliased edge pixels of another shade are never counted.
	 */
	static final int WHITE = 0xFFFFFFFF, SQUARE_ORANGE = 0xFFFB8C00;

	/**
	 * Checks the mode extra with a default of 0, so a screen started without the extra fails for
	 * both mode 1 and mode 2.
	 */
	static CategoriesActivity openCategories(int menuButton, int mode) {
		CategoryActivity menu = startMenu();
		click(menu.findViewById(menuButton));
		CategoriesActivity categories = follow(menu, CategoriesActivity.class);
		assertEquals(mode, categories.getIntent().getIntExtra("key_mode_to_play", 0));
		return categories;
	}

	/** The cells as the grid gets them from the screen's adapter. */
	static View[] cells(GridView grid) {
		// Passing a null convertView makes the adapter build a fresh view for every position, so
		// the array holds one distinct cell per item rather than a recycled one.
		View[] cells = new View[grid.getAdapter().getCount()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = grid.getAdapter().getView(i, null, grid);
		}
		return cells;
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/**
	 * Visits every pixel of the cell's image and counts exact matches; the image view must hold a
	 * BitmapDrawable, or the cast throws.
	 */
	static int count(View cell, int id, int color) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) cell.findViewById(id)).getDrawable()).getBitmap();
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				n += (bitmap.getPixel(x, y) == color) ? 1 : 0;
			}
		}
		return n;
	}

	static int background(View cell) {
		// Robolectric records the resource id a drawable was created from, so the result can be
		// compared directly with R.drawable ids.
		return shadowOf(cell.findViewById(R.id.category_shape).getBackground()).getCreatedFromResId();
	}

	/**
	 * Only the presence of an entry matters to the list, so an empty PieceShape is saved for each
	 * id.
	 */
	static void solve(boolean regular, int... ids) {
		for (int id : ids) {
			if (regular) {
				SolutionStore.getInstance(app()).saveRegularShape(id, new PieceShape());
			} else {
				SolutionStore.getInstance(app()).saveExpertShape(id, new PieceShape());
			}
		}
	}

	/**
	 * Only the cell at index finished may read 3/3 and carry the finished background; every other
	 * cell must read 0/3. All cells, finished or not, must still show more than 500 white pixels.
	 */
	static void checkCells(View[] cells, int finished) {
		for (int i = 0; i < cells.length; i++) {
			assertEquals(TITLES[i], text(cells[i], R.id.category_label));
			assertEquals((i == finished ? 3 : 0) + "/3", text(cells[i], R.id.category_progress));
			assertTrue(count(cells[i], R.id.category_shape, WHITE) > 500);
			assertEquals(i == finished ? R.drawable.category_finished_bg : R.drawable.category_normal_bg, background(cells[i]));
		}
	}

	@Test
	public void regularShowsEachRegularCategoryWithItsProgress() {
		// Ids 2001 to 2003 fill the second category (cell 1). The expert entries 1001 to 1003 must
		// not count here, so cell 0 stays at 0/3.
		solve(true, 2001, 2002, 2003);
		solve(false, 1001, 1002, 1003);
		View[] cells = cells((GridView) openCategories(R.id.play_regular, 1).findViewById(R.id.category_grid));
		assertEquals(10, cells.length);
		checkCells(cells, 1);
	}

	@Test
	public void expertShowsEachExpertCategoryWithExpertSolutions() {
		// In expert mode 3001 to 3003 complete cell 2, while the regular entries 1001 to 1003
		// leave cell 0 at 0/3.
		solve(false, 3001, 3002, 3003);
		solve(true, 1001, 1002, 1003);
		View[] cells = cells((GridView) openCategories(R.id.play_expert, 2).findViewById(R.id.category_grid));
		assertEquals(9, cells.length);
		checkCells(cells, 2);
	}

	static TangGridActivity openFigures(int category) {
		CategoriesActivity categories = openCategories(R.id.play_regular, 1);
		GridView grid = categories.findViewById(R.id.category_grid);
		// The item click is given a null view; only the position and its item id are passed on to
		// the listener.
		grid.performItemClick(null, category, grid.getItemIdAtPosition(category));
		return follow(categories, TangGridActivity.class);
	}

	@Test
	public void categoryOpensItsFiguresSilhouettesAndSolvedLayoutsWithTime() {
		// 125 seconds is shown as 2 minutes and 5 seconds, which gives the "02:05" checked below.
		PieceShape solved = new PieceShape();
		solved.setTime(125);
		SolutionStore.getInstance(app()).saveRegularShape(1002, solved);
		TangGridActivity figures = openFigures(0);
		assertEquals("People 1", figures.getIntent().getStringExtra("key_category_title_label"));
		View[] cells = cells((GridView) figures.findViewById(R.id.tangsGrid));
		assertEquals(3, cells.length);
		// An unsolved figure shows a white silhouette and no time; a solved one shows its layout,
		// with orange square pixels and no white at all.
		assertTrue(count(cells[0], R.id.single_shape, WHITE) > 500);
		assertEquals("", text(cells[0], R.id.timeTaken));
		assertEquals(0, count(cells[1], R.id.single_shape, WHITE));
		assertTrue(count(cells[1], R.id.single_shape, SQUARE_ORANGE) > 100);
		assertEquals("02:05", text(cells[1], R.id.timeTaken));

		// With the challenge option off, the time is blank even for a solved figure.
		GameSettings.getInstance(app()).setChallengeOptionOn(false);
		cells = cells((GridView) openFigures(0).findViewById(R.id.tangsGrid));
		assertEquals("", text(cells[1], R.id.timeTaken));
	}

	@Test
	public void earlierProgressCountsUntilOpenedThenMovesIntoTheStoreOnce() {
		SharedPreferences earlier = app().getSharedPreferences("game_progress_pref", 0);
		// Only the leading run of solved figures counts: 1001 and 1003 give People 1 a count of
		// 1/3, because 1002 breaks the run, while 2001 to 2003 give People 2 3/3.
		earlier.edit().putBoolean("game_initialized", true).putInt("progress_shape_id_1001", 3)
				.putInt("progress_shape_id_1003", 3).putInt("progress_shape_id_2001", 3)
				.putInt("progress_shape_id_2002", 3).putInt("progress_shape_id_2003", 3).commit();
		View[] cells = cells((GridView) openCategories(R.id.play_regular, 1).findViewById(R.id.category_grid));
		assertEquals("1/3", text(cells[0], R.id.category_progress));
		assertEquals("3/3", text(cells[1], R.id.category_progress));
		assertEquals(R.drawable.category_finished_bg, background(cells[1]));

		// Opening People 1's figures moves 1001 into the store; 1003, after the gap, is not moved.
		openFigures(0);
		SolutionStore store = SolutionStore.getInstance(app());
		assertTrue(store.hasRegularShape(1001));
		assertFalse(store.hasRegularShape(1003));
		ShapeHint hint = app().getShapes(R.xml.regular_data_people_1).get(0).getHint();
		// The moved layout is built from the figure's hint minus fixed offsets, here 40 on the
		// medium triangle's x and 57 on the parallelogram's y.
		assertEquals(hint.getTriMX() - 40, store.getRegularShape(1001).getX3(), 0.001f);
		assertEquals(hint.getParaY() - 57, store.getRegularShape(1001).getY7(), 0.001f);

		// A key added after the move has no effect: 1002 does not reach the store, and People 1
		// still reads 1/3. Had it been read from the preferences, the run 1001 to 1003 would give
		// 3/3.
		earlier.edit().putInt("progress_shape_id_1002", 3).commit();
		cells = cells((GridView) openFigures(0).findViewById(R.id.tangsGrid));
		assertFalse(store.hasRegularShape(1002));
		assertEquals(0, count(cells[0], R.id.single_shape, WHITE));
		cells = cells((GridView) openCategories(R.id.play_regular, 1).findViewById(R.id.category_grid));
		assertEquals("1/3", text(cells[0], R.id.category_progress));
		assertEquals("3/3", text(cells[1], R.id.category_progress));
	}
}
