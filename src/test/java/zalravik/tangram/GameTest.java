package zalravik.tangram;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.geometry.FlipShape;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.geometry.Shape;
import zalravik.tangram.geometry.TrianglePiece;
import zalravik.tangram.layout.ShapeHint;
import zalravik.tangram.layout.ShapeParser;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameTest extends TangramTestSupport {

	/** Opens a figure the way a player does: main menu, category, figure. */
	static GameActivity openGame(int menuButton, int category, int figure) {
		CategoryActivity menu = startMenu();
		menu.findViewById(menuButton).performClick();
		CategoriesActivity categories = follow(menu, CategoriesActivity.class);
		GridView grid = categories.findViewById(R.id.category_grid);
		grid.performItemClick(null, category, grid.getItemIdAtPosition(category));
		TangGridActivity figures = follow(categories, TangGridActivity.class);
		GridView tangs = figures.findViewById(R.id.tangsGrid);
		tangs.performItemClick(null, figure, tangs.getItemIdAtPosition(figure));
		return follow(figures, GameActivity.class);
	}

	/**
	 * Builds the figure by touch alone: each piece is picked up where the game laid it out, turned
	 * through the ring and flipped where its hint says so, and dropped on the outline.
	 */
	static void solveByTouch(GameActivity game, int dataResId, int figure) {
		TangramView view = game.findViewById(R.id.tangram_view);
		float scale = ScreenScaler.getInstance().computeScale(view.getWidth(), view.getHeight());
		zalravik.tangram.layout.Shape shown = app().getShapes(dataResId).get(figure);
		zalravik.tangram.layout.Shape plain = new ShapeParser(app(), dataResId).parse().get(figure);
		float offsetX = shown.getLeft() - plain.getLeft() * scale;
		float offsetY = shown.getTop() - plain.getTop() * scale;
		TangramBoard laidOut = new TangramBoard(app(), scale);
		laidOut.layoutPieces(view.getWidth(), view.getHeight(), app().getResources().getDimension(R.dimen.top_bar_height), 0);

		for (Shape piece : laidOut.getPieces()) {
			float[] target = hintFor(piece, plain.getHint());
			float cx = piece.getCenterX(), cy = piece.getCenterY();
			Point grab = centroid(piece.getVertices());
			tap(view, 1, view.getHeight() - 1);
			if (target[2] % 360 != 0 || target[3] != 0) {
				tap(view, grab.x, grab.y);
				turn(view, cx, cy, 75 * scale, target[2]);
				if (target[3] != 0) {
					click(game.findViewById(R.id.flip_btn));
				}
			}
			drag(view, grab.x, grab.y, grab.x + target[0] * scale + offsetX - cx, grab.y + target[1] * scale + offsetY - cy);
		}
	}

	/** Drags round the ring about (cx, cy) by the given angle. */
	static void turn(View view, float cx, float cy, float radius, float degrees) {
		int steps = (int) Math.ceil(Math.abs(degrees) / 15);
		touch(view, android.view.MotionEvent.ACTION_DOWN, cx - radius, cy);
		for (int i = 1; i <= steps; i++) {
			double angle = Math.toRadians(180 + degrees * i / steps);
			touch(view, android.view.MotionEvent.ACTION_MOVE, cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle));
		}
		touch(view, android.view.MotionEvent.ACTION_UP, cx - radius, cy);
	}

	/** {centre x, centre y, degree, flipped} that the hint gives this piece. */
	static float[] hintFor(Shape piece, ShapeHint h) {
		if (piece instanceof TrianglePiece) {
			TrianglePiece t = (TrianglePiece) piece;
			if (t.isSmall()) {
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
		for (int i = 0; i < 200 && next.getVisibility() != View.VISIBLE; i++) {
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
		assertEquals("People 1: 1/3", text(game, R.id.game_level_info));
		assertEquals(View.GONE, game.findViewById(R.id.next_level_btn).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("00:03", text(game, R.id.timer));

		solveByTouch(game, R.xml.regular_data_people_1, 0);

		PieceShape stored = SolutionStore.getInstance(game).getRegularShape(1001);
		assertEquals(3, stored.getShapeId());
		assertTrue(sounds(game).wasResourcePlayed(R.raw.level_finished));
		awaitFinish(game);
		assertEquals(View.VISIBLE, game.findViewById(R.id.retry_btn).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.game_level_info).getVisibility());
	}
}
