/*
 * Drives the settings screen, opened from the main menu's settings button, and checks it against
 * the engine singletons. One test follows the pieces dialog and the sounds and timer buttons into
 * GameSettings, reading the piece colour off the first pixel of the piece bitmaps. The other saves
 * progress, help and settings values, then checks that Reset keeps everything on No and on Yes
 * clears progress while settings stay.
 */
package zalravik.tangram;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import zalravik.tangram.engine.GameProgressPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.TangramHelpPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends TangramTestSupport {

	static SettingsActivity openSettings() {
		CategoryActivity menu = startMenu();
		click(menu.findViewById(R.id.settings));
		// follow() asserts that the click started SettingsActivity and launches it from that
		// intent.
		return follow(menu, SettingsActivity.class);
	}

	static String label(SettingsActivity settings, int id) {
		return ((Button) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void piecesSoundsAndTimerFollowTheirButtons() {
		SettingsActivity settings = openSettings();
		GameSettings gameSettings = GameSettings.getInstance(settings);
		// The top-left pixel of the first big triangle's bitmap stands for the piece colour; this
		// value is expected before any selection.
		assertEquals(0xFFE53935, gameSettings.getBigTriangle1Bitmap().getPixel(0, 0));

		click(settings.findViewById(R.id.pieces_selector));
		AlertDialog pieces = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.pieces_selector), shadowOf(pieces).getTitle());
		// The fourth icon gives selection 3.
		click(pieces.findViewById(R.id.pieces_icon_4));
		// Runs what the click posted to the main looper before the dialog and the selection are
		// checked.
		idle();
		assertFalse(pieces.isShowing());
		assertEquals(3, gameSettings.getPiecesSelection());
		assertEquals(0xFFF06292, gameSettings.getBigTriangle1Bitmap().getPixel(0, 0));
		assertEquals(0xFFF06292, gameSettings.getParallelogramBitmap().getPixel(0, 0));

		assertEquals("Sounds: on", label(settings, R.id.sounds));
		click(settings.findViewById(R.id.sounds));
		assertEquals("Sounds: off", label(settings, R.id.sounds));
		assertFalse(gameSettings.isSoundEnabled());

		assertEquals("Timer: on", label(settings, R.id.timer));
		click(settings.findViewById(R.id.timer));
		assertEquals("Timer: off", label(settings, R.id.timer));
		assertFalse(gameSettings.isChallengeOptionOn());
		click(settings.findViewById(R.id.timer));
		assertEquals("Timer: on", label(settings, R.id.timer));
	}

	@Test
	public void resetAsksThenClearsProgressAndKeepsSettings() {
		SolutionStore store = SolutionStore.getInstance(app());
		// Seeds one solved figure per mode, a used help for 3001 with the solution known, the
		// initialized flag and two settings, so the test can tell what reset clears from what it
		// keeps.
		store.saveRegularShape(1001, new PieceShape());
		store.saveExpertShape(2001, new PieceShape());
		TangramHelpPrefs help = TangramHelpPrefs.getInstance(app());
		help.consumeSolution(3001);
		help.setSolutionKnown();
		// The initialized flag is written straight into the game_progress_pref file rather than
		// through GameProgressPrefs.
		app().getSharedPreferences("game_progress_pref", 0).edit().putBoolean("game_initialized", true).commit();
		GameSettings.getInstance(app()).setSoundEnabled(false);
		GameSettings.getInstance(app()).setPiecesSelection(1);

		SettingsActivity settings = openSettings();
		click(settings.findViewById(R.id.resetGame));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(store.hasRegularShape(1001));

		click(settings.findViewById(R.id.resetGame));
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertFalse(store.hasRegularShape(1001));
		assertFalse(store.hasExpertShape(2001));
		// Help state is expected as shown after reset: a count of 10 for 3001 and the solution
		// still known.
		assertEquals(10, help.getSolutionCount(3001));
		assertTrue(help.isSolutionKnown());
		assertFalse(GameProgressPrefs.getInstance(app()).isGameInitialized());
		assertFalse(GameSettings.getInstance(app()).isSoundEnabled());
		assertEquals(1, GameSettings.getInstance(app()).getPiecesSelection());
	}
}
