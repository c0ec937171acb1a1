/*
 * Drives the main menu opened from the launcher intent: the four buttons' labels and endless
 * pulse, Share's chooser around a plain-text send intent with its button sound, and when the rate
 * prompt shows. The prompt is expected on the tenth start, or on the fifth when 30 finished levels
 * are already counted, and not again after OK.
 */
package zalravik.tangram;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.animation.Animation;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends TangramTestSupport {

	@Test
	public void launcherOpensTheMainMenuWithFourPulsingButtons() {
		CategoryActivity menu = startMenu();
		assertTrue(menu.getApplication() instanceof TangramApp);
		int[] buttons = { R.id.play_regular, R.id.play_expert, R.id.settings, R.id.share };
		String[] labels = { "Regular", "Expert", "Settings", "Share" };
		for (int i = 0; i < buttons.length; i++) {
			Button button = menu.findViewById(buttons[i]);
			assertEquals(labels[i], button.getText().toString());
			Animation pulse = button.getAnimation();
			assertNotNull(pulse);
			assertEquals(Animation.INFINITE, pulse.getRepeatCount());
		}
	}

	@Test
	public void shareOpensAChooserForPlainText() throws Exception {
		CategoryActivity menu = startMenu();
		click(menu.findViewById(R.id.share));
		// The click starts the chooser, so it is the next started activity recorded on the menu's
		// shadow.
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(menu.getString(R.string.share_apps_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The send intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(menu.getString(R.string.share_extra_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// sounds() reaches the SoundPool behind the menu's soundPlayer, so this checks that the
		// click played the common button sound.
		assertTrue(sounds(menu).wasResourcePlayed(R.raw.button_common));
	}

	@Test
	public void rateDialogShowsOnceAfterTenStartsAndOkFallsBackToAToast() {
		// With checkActivities(true) starting an activity that nothing resolves throws, as on a
		// device, so the OK press can be seen falling back to the toast.
		shadowOf(app()).checkActivities(true);
		for (int i = 1; i < 10; i++) {
			startMenu();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		startMenu();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.rate_market_title), shadowOf(rate).getTitle());
		press(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.launch_market_fail), ShadowToast.getTextOfLatestToast());

		// reset() forgets the latest dialog, so the null below shows that the eleventh start
		// opened none.
		ShadowAlertDialog.reset();
		startMenu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateDialogAfterFiveStartsAndThirtyLevelsClosesOnNo() {
		// Seeds a finished-level count of 30 straight into the rate preferences before any start.
		app().getSharedPreferences("rate_market_notify_pref", 0).edit().putInt("key_level_finish_count", 30).commit();
		for (int i = 1; i < 5; i++) {
			startMenu();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		CategoryActivity menu = startMenu();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		press(rate, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(rate.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
