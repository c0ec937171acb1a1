/*
 * End-to-end Robolectric tests of the game screen, reached the way a player reaches it and then
 * played only through touch events and button clicks. laidOut rebuilds a TangramBoard at the
 * board's size and scale to find where the pieces start, so the touches land correctly only while
 * it matches the board the screen shows. solveByTouch then carries each piece from that start to
 * its place in a figure's hint. Results are read back from SolutionStore, the help counts, the
 * sound pool, view visibility and screenshot pixels. awaitFinish polls because the finishing
 * animation hands back from another thread.
 */
package zalravik.tangram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.TangramHelpPrefs;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.geometry.Shape;
import zalravik.tangram.geometry.TrianglePiece;
import zalravik.tangram.layout.ShapeHint;
import zalravik.tangram.layout.ShapeParser;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameTest extends TangramTestSupport {

	/** Opens a figure the way a player does: main menu, category, figure. */
	static GameActivity openGame(int menuButton, int category, int figure) {
		// The figure grid has already started the game, so following it yields the GameActivity.
		return follow(figureGrid(menuButton, category, figure), GameActivity.class);
	}

	/** The figure grid, on which the given figure has just been tapped. */
	static TangGridActivity figureGrid(int menuButton, int category, int figure) {
		// Returns the figure grid rather than the game, so a caller can either follow it or build
		// the game from its next started intent under its own controller.
		CategoryActivity menu = startMenu();
		click(menu.findViewById(menuButton));
		CategoriesActivity categories = follow(menu, CategoriesActivity.class);
		GridView grid = categories.findViewById(R.id.category_grid);
		grid.performItemClick(null, category, grid.getItemIdAtPosition(category));
		TangGridActivity figures = follow(categories, TangGridActivity.class);
		GridView tangs = figures.findViewById(R.id.tangsGrid);
		tangs.performItemClick(null, figure, tangs.getItemIdAtPosition(figure));
		return figures;
	}

	static TangramView board(GameActivity game) {
		return game.findViewById(R.id.tangram_view);
	}

	static float scale(TangramView view) {
		// Computed from the board's size, which gives the same value the screen already received,
		// since ScreenScaler keeps its first scale.
		return ScreenScaler.getInstance().computeScale(view.getWidth(), view.getHeight());
	}

	/** The pieces where the game first lays them out on this board. */
	static TangramBoard laidOut(TangramView view) {
		// The top bar's height is passed as the top offset of the layout.
		TangramBoard board = new TangramBoard(app(), scale(view));
		board.layoutPieces(view.getWidth(), view.getHeight(), app().getResources().getDimension(R.dimen.top_bar_height), 0);
		return board;
	}

	/** Whether the game board draws nothing at that pixel. */
	static boolean isEmpty(int pixel) {
		// The board leaves untouched pixels fully transparent, so an alpha of 0 means nothing was
		// drawn there.
		return Color.alpha(pixel) == 0;
	}

	/** Builds the figure by touch on the outline that the free mode shows. */
	static void solveOnOutline(GameActivity game, int dataResId, int figure) {
		TangramView view = board(game);
		float scale = scale(view);
		// getShapes returns the figure already scaled and placed on screen, while a fresh
		// ShapeParser gives it unplaced. The offset maps plain coordinates onto the outline: with
		// plain left 10, scale 1.5 and shown left 100, the offset is 85, and 10 × 1.5 + 85 lands
		// back on 100.
		zalravik.tangram.layout.Shape shown = app().getShapes(dataResId).get(figure);
		zalravik.tangram.layout.Shape plain = new ShapeParser(app(), dataResId).parse().get(figure);
		solveByTouch(game, plain, shown.getLeft() - plain.getLeft() * scale, shown.getTop() - plain.getTop() * scale);
	}

	/**
	 * Builds the figure by touch alone, its origin at (offsetX, offsetY): each piece is picked up
	 * where the game laid it out, turned through the ring and flipped where its hint says so, and
	 * dropped a few pixels off its place, where the snap has to put it.
	 */
	static void solveByTouch(GameActivity game, zalravik.tangram.layout.Shape plain, float offsetX, float offsetY) {
		TangramView view = board(game);
		float scale = scale(view);
		for (Shape piece : laidOut(view).getPieces()) {
			// target holds the piece's goal centre, turn and flip taken from the hint; the piece
			// is grabbed at its vertex average.
			float[] target = hintFor(piece, plain.getHint());
			float cx = piece.getCenterX(), cy = piece.getCenterY();
			Point grab = centroid(piece.getVertices());
			// A tap at the bottom-left corner, which the sound test shows to unselect, clears the
			// previous piece's selection before the next piece is picked.
			tap(view, 1, view.getHeight() - 1);
			// Pieces needing no turn and no flip skip the selection and go straight to the drag.
			if (target[2] % 360 != 0 || target[3] != 0) {
				tap(view, grab.x, grab.y);
				turn(view, cx, cy, 75 * scale, target[2]);
				if (target[3] != 0) {
					click(game.findViewById(R.id.flip_btn));
				}
			}
			// Moves the grab point by the distance from the piece's centre to its scaled goal. The
			// extra 6 and 4 pixels leave it just off the spot, so it only lands exactly if the
			// snap pulls it in.
			drag(view, grab.x, grab.y, grab.x + target[0] * scale + offsetX - cx + 6, grab.y + target[1] * scale + offsetY - cy + 4);
		}
	}

	/** Drags round the ring about (cx, cy) by the given angle. */
	static void turn(View view, float cx, float cy, float radius, float degrees) {
		// Splits the turn into steps of at most 15 degrees: 135 degrees gives 9 steps of 15, and
		// 100 gives 7 steps of about 14.3. The drag starts at angle 180, to the left of the
		// centre. With screen y pointing down, a positive angle turns clockwise on screen. A turn
		// of 0 gives no move events at all.
		int steps = (int) Math.ceil(Math.abs(degrees) / 15);
		touch(view, MotionEvent.ACTION_DOWN, cx - radius, cy);
		for (int i = 1; i <= steps; i++) {
			double angle = Math.toRadians(180 + degrees * i / steps);
			touch(view, MotionEvent.ACTION_MOVE, cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle));
		}
		touch(view, MotionEvent.ACTION_UP, cx - radius, cy);
	}

	/** {centre x, centre y, degree, flipped} that the hint gives this piece. */
	static float[] hintFor(Shape piece, ShapeHint h) {
		// Mirrored large and small triangles take the first of their two hint slots and unmirrored
		// ones the second. ParallelogramPiece takes the square fields, and any other piece takes
		// the para fields. Only that last case can ask for a flip.
		if (piece instanceof TrianglePiece) {
			TrianglePiece t = (TrianglePiece) piece;
			if (t.isLarge()) {
				return t.isMirrored() ? new float[] { h.getTriB1X(), h.getTriB1Y(), h.getTriB1Degree(), 0 }
						: new float[] { h.getTriB2X(), h.getTriB2Y(), h.getTriB2Degree(), 0 };
			} else if (t.isMedium()) {
				return new float[] { h.getTriMX(), h.getTriMY(), h.getTriMDegree(), 0 };
			}
			return t.isMirrored() ? new float[] { h.getTriS1X(), h.getTriS1Y(), h.getTriS1Degree(), 0 }
					: new float[] { h.getTriS2X(), h.getTriS2Y(), h.getTriS2Degree(), 0 };
		} else if (piece instanceof ParallelogramPiece) {
			return new float[] { h.getSquareX(), h.getSquareY(), h.getSquareDegree(), 0 };
		}
		return new float[] { h.getParaX(), h.getParaY(), h.getParaDegree(), h.isParaFlipped() ? 1 : 0 };
	}

	/**
	 * Averages the vertices; for a convex piece this point lies inside it, so a touch there picks
	 * the piece up.
	 */
	static Point centroid(Point[] vertices) {
		float x = 0, y = 0;
		for (Point p : vertices) {
			x += p.x;
			y += p.y;
		}
		return new Point(x / vertices.length, y / vertices.length);
	}

	/** Waits for the finishing animation, which runs on its own thread, to hand back. */
	static void awaitFinish(GameActivity game) throws InterruptedException {
		View next = game.findViewById(R.id.next_level_btn);
		// Polls for up to 400 × 50 ms, that is 20 seconds, idling the main looper each time so
		// that whatever the animation thread posts gets to run.
		for (int i = 0; i < 400 && next.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	static String text(GameActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void regularLevelIsBuiltByTouch() throws Exception {
		GameActivity game = openGame(R.id.play_regular, 0, 0);
		zalravik.tangram.layout.Shape goal = app().getShapes(R.xml.regular_data_people_1).get(0);
		TangramView view = board(game);
		// The goal figure must be centred horizontally to within half a pixel, and its outline
		// must be drawn at its centre.
		assertEquals(view.getWidth() / 2f, (goal.getLeft() + goal.getRight()) / 2, 0.5f);
		assertFalse(isEmpty(screenshot(view).getPixel(view.getWidth() / 2, (int) (goal.getTop() + goal.getBottom()) / 2)));
		assertEquals("People 1: 1/3", text(game, R.id.game_level_info));
		assertEquals(View.GONE, game.findViewById(R.id.next_level_btn).getVisibility());
		// Three and a half seconds of looper time show as 00:03, so the timer counts whole
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("00:03", text(game, R.id.timer));

		solveOnOutline(game, R.xml.regular_data_people_1, 0);

		// The stored time equals the timer's 3 seconds, so the touches that solve the figure add
		// no time.
		PieceShape stored = SolutionStore.getInstance(game).getRegularShape(1001);
		assertEquals(3, stored.getTime());
		assertTrue(sounds(game).wasResourcePlayed(R.raw.level_finished));
		awaitFinish(game);
		assertEquals(View.VISIBLE, game.findViewById(R.id.retry_btn).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.game_level_info).getVisibility());
	}

	@Test
	public void expertLevelChecksAndShowsSolutionUntilNextTap() throws Exception {
		GameActivity game = openGame(R.id.play_expert, 0, 0);
		TangramView view = board(game);
		float scale = scale(view);
		zalravik.tangram.layout.Shape goal = app().getShapes(R.xml.expert_data_people_1).get(0);
		// The goal is also drawn small near the top-left corner, inset by 5 × scale; the pixel is
		// sampled at the centre of that small copy, sized by this ratio.
		float factor = 114f / 394f;
		int miniGoal = screenshot(view).getPixel((int) (5 * scale + (goal.getRight() - goal.getLeft()) * factor / 2),
				(int) (5 * scale + (goal.getBottom() - goal.getTop()) * factor / 2));
		assertTrue(Color.red(miniGoal) < 150);
		assertEquals("10", text(game, R.id.solution_times_left));
		View check = game.findViewById(R.id.check_btn), solution = game.findViewById(R.id.solution_btn);

		// The first check shows an explanation dialog. After it is accepted, the check stays
		// disabled until the next tap on the board.
		click(check);
		AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.check_full_size_shape_title), shadowOf(explained).getTitle());
		press(explained, DialogInterface.BUTTON_POSITIVE);
		assertFalse(check.isEnabled());
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		assertTrue(check.isEnabled());

		// The shown solution must cover this point near the board's centre, and a tap there must
		// both clear it and re-enable the button.
		int centerX = view.getWidth() / 2, centerY = view.getHeight() / 2 + 25;
		click(solution);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("9", text(game, R.id.solution_times_left));
		assertFalse(isEmpty(screenshot(view).getPixel(centerX, centerY)));
		assertFalse(solution.isEnabled());
		tap(view, centerX, centerY);
		assertTrue(isEmpty(screenshot(view).getPixel(centerX, centerY)));
		assertTrue(solution.isEnabled());

		zalravik.tangram.layout.Shape plain = new ShapeParser(app(), R.xml.expert_data_people_1).parse().get(0);
		// Expert mode shows no outline to match, so the figure is built at an arbitrary origin and
		// must still count, and only as an expert solution.
		solveByTouch(game, plain, 200 - plain.getLeft() * scale, 80 - plain.getTop() * scale);
		assertTrue(SolutionStore.getInstance(game).hasExpertShape(1001));
		assertFalse(SolutionStore.getInstance(game).hasRegularShape(1001));
	}

	@Test
	public void solutionButtonIsDisabledOnceTheCategoryHasNoneLeft() throws Exception {
		GameActivity game = openGame(R.id.play_expert, 0, 1);
		View solution = game.findViewById(R.id.solution_btn);
		click(solution);
		// Declining the dialog uses no solution.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("10", text(game, R.id.solution_times_left));
		// Later clicks lower the count with no dialog pressed, and the tap in the corner clears
		// each shown solution so the button can be clicked again.
		for (int left = 9; left >= 0; left--) {
			click(solution);
			tap(board(game), 1, 1);
			assertEquals(String.valueOf(left), text(game, R.id.solution_times_left));
		}
		assertFalse(solution.isEnabled());
		// Figure 1 uses up the count of the whole category, so id 1003 is left with 0 as well.
		assertEquals(0, TangramHelpPrefs.getInstance(game).getSolutionCount(1003));
	}

	@Test
	public void piecesPassTheEdgesOnlyInExpertMode() {
		int[] coveredPastEdge = new int[2];
		int[] modes = { R.id.play_regular, R.id.play_expert };
		for (int m = 0; m < 2; m++) {
			GameActivity game = openGame(modes[m], 0, 0);
			TangramView view = board(game);
			Shape square = laidOut(view).getPieces().get(6);
			// Drags the piece 200 pixels past the right edge. Regular mode keeps it covering a
			// pixel 45 × scale inside the edge, while expert mode lets it go past, leaving that
			// pixel empty.
			drag(view, square.getCenterX(), square.getCenterY(), view.getWidth() + 200, square.getCenterY());
			coveredPastEdge[m] = screenshot(view).getPixel((int) (view.getWidth() - 45 * scale(view)), (int) square.getCenterY());
		}
		assertFalse(isEmpty(coveredPastEdge[0]));
		assertTrue(isEmpty(coveredPastEdge[1]));
	}

	@Test
	public void nextGoesOnAndWrapsAndRetryLaysOutAgain() throws Exception {
		// The same object is saved twice with different times; the checks below rely on each save
		// keeping the time it had when called.
		PieceShape played = new PieceShape();
		played.setTime(42);
		SolutionStore.getInstance(app()).saveRegularShape(1002, played);
		played.setTime(7);
		SolutionStore.getInstance(app()).saveRegularShape(1003, played);

		GameActivity game = openGame(R.id.play_regular, 0, 1);
		assertEquals(View.VISIBLE, game.findViewById(R.id.next_level_btn).getVisibility());
		assertEquals("00:42", text(game, R.id.timer));
		// Next goes from figure 2 to figure 3, and from the last figure it wraps to the first,
		// which is unsolved and so hides the next button.
		click(game.findViewById(R.id.next_level_btn));
		idle();
		assertEquals("People 1: 3/3", text(game, R.id.game_level_info));
		assertEquals("00:07", text(game, R.id.timer));
		click(game.findViewById(R.id.next_level_btn));
		idle();
		assertEquals("People 1: 1/3", text(game, R.id.game_level_info));
		assertEquals(View.GONE, game.findViewById(R.id.next_level_btn).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_level_info).getVisibility());

		game = openGame(R.id.play_regular, 0, 2);
		TangramView view = board(game);
		Shape square = laidOut(view).getPieces().get(6);
		// Figure 3 opens solved, so the square's starting spot is empty; retry puts the pieces
		// back there, resets the timer and starts it again.
		assertTrue(isEmpty(screenshot(view).getPixel((int) square.getCenterX(), (int) square.getCenterY())));
		click(game.findViewById(R.id.retry_btn));
		idle();
		assertFalse(isEmpty(screenshot(view).getPixel((int) square.getCenterX(), (int) square.getCenterY())));
		assertEquals(View.GONE, game.findViewById(R.id.next_level_btn).getVisibility());
		assertEquals("00:00", text(game, R.id.timer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("00:02", text(game, R.id.timer));
	}

	@Test
	public void bannerFollowsTheScreenAndInterstitialShowsEveryFifthFinishFromTheFifteenth() throws Exception {
		// The game is built under its own controller from the intent the grid started, so the test
		// can drive pause, resume and destroy.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
				shadowOf(figureGrid(R.id.play_regular, 0, 0)).getNextStartedActivity()).setup();
		GameActivity game = controller.get();
		idle();
		View banner = game.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		controller.pause();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, banner.getVisibility());

		// With 9, 14 and 19 finishes stored before each solve, the new finishes are the 10th, 15th
		// and 20th. The interstitial must stay hidden on the 10th and show on the other two.
		int[] finishedBefore = { 9, 14, 19 };
		boolean[] shown = { false, true, true };
		for (int i = 0; i < 3; i++) {
			app().getSharedPreferences("rate_market_notify_pref", 0).edit().putInt("key_level_finish_count", finishedBefore[i]).commit();
			// Resetting the dialog shadows stops a dialog from an earlier round from being read as
			// this round's.
			ShadowDialog.reset();
			solveOnOutline(game, R.xml.regular_data_people_1, 0);
			awaitFinish(game);
			Dialog ad = ShadowDialog.getLatestDialog();
			assertEquals(shown[i], ad != null && ad.isShowing());
			if (ad != null) {
				ad.dismiss();
				idle();
			}
			click(game.findViewById(R.id.retry_btn));
			idle();
		}
		controller.pause().stop().destroy();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void soundsPlayWhileSoundIsOnAndNotWhenOff() throws Exception {
		boolean[] soundOn = { true, false };
		for (boolean on : soundOn) {
			GameActivity game = openGame(R.id.play_regular, 0, 0);
			GameSettings.getInstance(game).setSoundEnabled(on);
			TangramView view = board(game);
			Shape square = laidOut(view).getPieces().get(6);
			// Selecting the piece, pressing flip and tapping the empty corner each play their own
			// sound, and none of them plays with sound off.
			tap(view, square.getCenterX(), square.getCenterY());
			click(game.findViewById(R.id.flip_btn));
			tap(view, 1, view.getHeight() - 1);
			ShadowSoundPool played = sounds(game);
			assertEquals(on, played.wasResourcePlayed(R.raw.pieces_selected));
			assertEquals(on, played.wasResourcePlayed(R.raw.button_function));
			assertEquals(on, played.wasResourcePlayed(R.raw.pieces_unselected));
		}
	}
}
