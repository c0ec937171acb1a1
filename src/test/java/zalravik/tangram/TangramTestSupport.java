/*
 * Base for the app's Robolectric tests: subclasses share one screen size and native graphics, plus
 * helpers that act as a player would. launch() runs an activity's whole lifecycle and then drains
 * the main looper, and follow() launches whatever screen the previous one started, so tests move
 * through the app by real intents. Touch helpers build events by hand, sounds() reaches private
 * fields, and dropStatics() clears shared statics after each test.
 */
package zalravik.tangram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

import zalravik.tangram.engine.FlipPersistPrefs;
import zalravik.tangram.engine.GameDataTransferPrefs;
import zalravik.tangram.engine.GameProgressPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.RateNotifyPrefs;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.TangramHelpPrefs;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android joins it: from the manifest, under TangramApp, with the real resources.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public abstract class TangramTestSupport {

	/**
	 * The engine's singletons and TangramApp's shape cache are statics that outlive a test's
	 * Application, so they are dropped after each test and the next Application makes them anew.
	 */
	@After
	public void dropStatics() throws Exception {
		// Each class listed must declare a static field named instance, or the test fails with
		// NoSuchFieldException; a singleton left off this list carries its state into the next
		// test.
		Class<?>[] singletons = { ScreenScaler.class, GameSettings.class, TangramHelpPrefs.class,
				RateNotifyPrefs.class, SolutionStore.class, FlipPersistPrefs.class,
				GameDataTransferPrefs.class, GameProgressPrefs.class };
		for (Class<?> singleton : singletons) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			// The null receiver works because the field is static.
			instance.set(null, null);
		}
		// The cache map is emptied in place rather than replaced.
		Field cache = TangramApp.class.getDeclaredField("shapeCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	protected static TangramApp app() {
		// The cast holds only while the manifest names TangramApp as the application.
		return (TangramApp) RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	/** Opens the main menu from the manifest's launcher intent. */
	protected static CategoryActivity startMenu() {
		Context context = app();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails the test if the manifest's launcher is not CategoryActivity, so launch() never
		// builds the wrong class from that intent.
		assertEquals(CategoryActivity.class.getName(), launcher.getComponent().getClassName());
		return launch(CategoryActivity.class, launcher);
	}

	/** Opens the screen that the given one has just started. */
	protected static <T extends Activity> T follow(Activity from, Class<T> activity) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(activity.getName(), next.getComponent().getClassName());
		return launch(activity, next);
	}

	/** A player's click: fails on a button that is hidden or disabled. */
	protected static void click(View view) {
		// Uses the shadow's checked click, where View.performClick would go through on any view.
		shadowOf(view).checkedPerformClick();
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	protected static void press(AlertDialog dialog, int button) {
		// getButton gives a button only after the dialog has been shown, so this needs a dialog
		// the app has already opened.
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// One event per call, with down and event time both now; x and y are in the view's own
		// coordinates since the event goes straight to dispatchTouchEvent.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Down then up at the same point with no move between, so the view sees a tap rather than
		// a drag.
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		// Ten evenly spaced moves at fraction i/10 of the way: from (0,0) to (100,50) they land at
		// (10,5), (20,10) and so on to (100,50), and the up repeats the end point.
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/** What the player sees of the view, as a bitmap. */
	protected static Bitmap screenshot(View view) {
		// A view not yet laid out has zero size, and createBitmap then throws.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The sounds a screen's SoundPlayer has played. */
	protected static ShadowSoundPool sounds(Activity screen) throws Exception {
		// Reads the activity's private soundPlayer, then that object's private soundPool; both
		// names must match the app's fields.
		Object player = field(screen, "soundPlayer");
		return shadowOf((android.media.SoundPool) field(player, "soundPool"));
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses, so the field
		// must be declared there.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
