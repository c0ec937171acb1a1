/*
 * Unit tests of the engine singletons that keep game state: PieceShape's text form, SolutionStore,
 * TangramHelpPrefs, RateNotifyPrefs, ScreenScaler and GameDataTransferPrefs. Each is reached
 * through getInstance. Several tests write the SharedPreferences files directly by name and key
 * before asking the singleton, so those names and keys have to match what the classes read.
 */
package zalravik.tangram;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.annotation.Config;

import zalravik.tangram.engine.GameDataTransferPrefs;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.RateNotifyPrefs;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.TangramHelpPrefs;
import zalravik.tangram.layout.ShapeHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EngineTest extends TangramTestSupport {

	@Test
	public void pieceShapeTextFormReadsBackEveryField() {
		// Fields on several different pieces are set, including negative and fractional values, so
		// the round trip through serialize and parse covers more than one piece.
		PieceShape shape = new PieceShape();
		shape.setTime(42);
		shape.setX1(1.5f);
		shape.setY2(-2.25f);
		shape.setAngle3(135f);
		shape.setX4(4f);
		shape.setY5(5.5f);
		shape.setAngle6(-90f);
		shape.setX7(7.125f);
		shape.setY7(70f);
		shape.setAngle7(315f);
		shape.setMirrored(true);
		PieceShape read = PieceShape.parse(shape.serialize());
		assertEquals(shape.serialize(), read.serialize());
		assertEquals(shape.toString(), shape.serialize());
		assertEquals(42, read.getTime());
		assertEquals(-2.25f, read.getY2(), 0f);
		assertEquals(7.125f, read.getX7(), 0f);
		assertTrue(read.isMirrored());
		assertNull(PieceShape.parse(""));
		assertNull(PieceShape.parse(null));
	}

	@Test
	public void solutionStoreKeepsRegularAndExpertApart() {
		// The same id can be saved in one mode and be absent in the other.
		SolutionStore store = SolutionStore.getInstance(app());
		PieceShape shape = new PieceShape();
		shape.setTime(12);
		store.saveRegularShape(1001, shape);
		assertTrue(store.hasRegularShape(1001));
		assertFalse(store.hasExpertShape(1001));
		assertNull(store.getExpertShape(1001));
		assertEquals(12, store.getRegularShape(1001).getTime());

		store.saveExpertShape(1002, shape);
		// saveRegularShapes pairs ids with shapes by array index; then clearAll must empty both
		// the regular and the expert entries.
		store.saveRegularShapes(new int[] { 2001, 2002 }, new PieceShape[] { shape, new PieceShape() });
		assertTrue(store.hasRegularShape(2002));
		assertFalse(store.hasRegularShape(1002));

		store.clearAll();
		assertFalse(store.hasRegularShape(1001));
		assertFalse(store.hasRegularShape(2001));
		assertFalse(store.hasExpertShape(1002));
	}

	@Test
	public void helpCountsArePerCategoryNeverBelowZeroAndResetKeepsTheKnownFlags() {
		TangramHelpPrefs help = TangramHelpPrefs.getInstance(app());
		// Every category starts with 10 solutions. Using one for 3001 leaves 3003 at 9, so ids
		// with the same thousands part share a count, while 4001 is untouched.
		help.consumeSolution(3001);
		assertEquals(9, help.getSolutionCount(3003));
		assertEquals(10, help.getSolutionCount(4001));
		// Twelve more uses on a count of 9 would reach -3, but the count stops at 0.
		for (int i = 0; i < 12; i++) {
			help.consumeSolution(3002);
		}
		assertEquals(0, help.getSolutionCount(3001));
		// Uses charged to ids 999 and 11001 take nothing away: both still report 10.
		help.consumeSolution(999);
		help.consumeSolution(11001);
		assertEquals(10, help.getSolutionCount(999));
		assertEquals(10, help.getSolutionCount(11001));

		// resetHelp restores every count to 10 but leaves the two "known" flags set.
		help.setSolutionKnown();
		help.setFullSizeShapeKnown();
		help.resetHelp();
		assertEquals(10, help.getSolutionCount(3001));
		assertTrue(help.isSolutionKnown());
		assertTrue(help.isFullSizeShapeKnown());
	}

	static boolean prompt(int starts, int finished) {
		// Clearing the file first drops any notified flag, so each call judges only the two
		// counters it sets.
		app().getSharedPreferences("rate_market_notify_pref", 0).edit().clear()
				.putInt("key_start_game_count", starts).putInt("key_level_finish_count", finished).commit();
		return RateNotifyPrefs.getInstance(app()).shouldShowRatePrompt();
	}

	@Test
	public void ratePromptNeedsTenStartsOrSixtyLevelsOrFiveAndThirtyAndComesOnce() {
		// Nine starts, 29 finishes, or 4 starts and 59 finishes all fall short. Ten starts alone,
		// 60 finishes alone, or 5 starts together with 30 finishes are enough. After
		// setRateNotified the prompt is refused even with the counters left at 5 and 30.
		assertFalse(prompt(9, 29));
		assertFalse(prompt(4, 59));
		assertTrue(prompt(10, 0));
		assertTrue(prompt(0, 60));
		assertTrue(prompt(5, 30));
		RateNotifyPrefs.getInstance(app()).setRateNotified();
		assertFalse(RateNotifyPrefs.getInstance(app()).shouldShowRatePrompt());
	}

	@Test
	public void screenScalerFitsTheReferenceAreaBelowTheBarAndKeepsTheFirstScale() {
		ScreenScaler scaler = ScreenScaler.getInstance();
		try {
			// A height of 50 leaves no room below the bar, so computeScale must throw.
			scaler.computeScale(100, 50);
			fail("no room below the bar");
		} catch (RuntimeException expected) {
		}
		// 640 x (50 + 394): the height fits at 1, the width at 2; a large screen takes 0.85 of it
		assertEquals(0.85f, scaler.computeScale(640, 444), 0.0001f);
		// A different size still returns 0.85, because the first computed scale is kept.
		assertEquals(0.85f, scaler.computeScale(320, 2000), 0.0001f);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void screenScalerTakesTheWholeFitOnANormalScreen() {
		// Below the bar there are 788 pixels, which fit the 394-high reference at 2; the 480 width
		// fits the 320 reference width at 1.5. The smaller value, 1.5, is used whole on a normal
		// screen, with no 0.85 factor.
		assertEquals(1.5f, ScreenScaler.getInstance().computeScale(480, 50 + 788), 0.0001f);
	}

	@Test
	public void transferCopiesTheLeadingRunOfSolvedFiguresAsHintLayouts() {
		SharedPreferences earlier = app().getSharedPreferences("game_progress_pref", 0);
		// People 2 has 2001 and 2002 but not 2003, so two layouts are copied. Animals 2 has 4002
		// but no 4001, so its leading run is empty and nothing is copied.
		earlier.edit().putBoolean("game_initialized", true).putInt("progress_shape_id_2001", 3)
				.putInt("progress_shape_id_2002", 3).putInt("progress_shape_id_4002", 3).commit();
		GameDataTransferPrefs transfer = GameDataTransferPrefs.getInstance(app());
		assertTrue(transfer.isInitialized());
		transfer.transferCategory(R.xml.regular_data_people_2);
		transfer.transferCategory(R.xml.regular_data_animals_2);
		SolutionStore store = SolutionStore.getInstance(app());
		assertTrue(store.hasRegularShape(2001) && store.hasRegularShape(2002));
		assertFalse(store.hasRegularShape(2003) || store.hasRegularShape(4002));
		// transferCategory does not mark the category; only markCategoryTransferred does that.
		assertFalse(transfer.isCategoryTransferred(R.xml.regular_data_people_2));
		transfer.markCategoryTransferred(R.xml.regular_data_people_2);
		assertTrue(transfer.isCategoryTransferred(R.xml.regular_data_people_2));

		ShapeHint hint = app().getShapes(R.xml.regular_data_people_2).get(1).getHint();
		PieceShape copied = store.getRegularShape(2002);
		// Each copied position is the hint's value minus a fixed offset for that piece: 56.5 for
		// the large triangles, 40 for the medium one, 28.5 for the small pieces and the
		// parallelogram's x, and 57 for the parallelogram's y. Angles are copied as they are.
		float[][] pairs = { { hint.getTriB1X() - 56.5f, copied.getX1() }, { hint.getTriB2Y() - 56.5f, copied.getY2() },
				{ hint.getTriMX() - 40, copied.getX3() }, { hint.getTriS1Y() - 28.5f, copied.getY4() },
				{ hint.getTriS2X() - 28.5f, copied.getX5() }, { hint.getSquareY() - 28.5f, copied.getY6() },
				{ hint.getParaX() - 28.5f, copied.getX7() }, { hint.getParaY() - 57, copied.getY7() },
				{ hint.getTriMDegree(), copied.getAngle3() }, { hint.getParaDegree(), copied.getAngle7() } };
		for (float[] pair : pairs) {
			assertEquals(pair[0], pair[1], 0.001f);
		}
		// The parallelogram's flip becomes the mirrored flag, and a copied layout carries a time
		// of 0.
		assertEquals(hint.isParaFlipped(), copied.isMirrored());
		assertEquals(0, copied.getTime());
	}
}
