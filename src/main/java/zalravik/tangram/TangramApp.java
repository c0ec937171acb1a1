/*
 * Application object that keeps parsed shape lists by XML resource id for the whole process and,
 * on start, creates the app's preference and helper singletons with the application context.
 * getShapes parses a resource only the first time it is asked for.
 */
package zalravik.tangram;

import android.app.Application;
import android.content.Context;

import zalravik.tangram.engine.FlipPersistPrefs;
import zalravik.tangram.engine.GameDataTransferPrefs;
import zalravik.tangram.engine.GameProgressPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.RateNotifyPrefs;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.TangramHelpPrefs;
import zalravik.tangram.layout.Shape;
import zalravik.tangram.layout.ShapeParser;

import java.util.ArrayList;
import java.util.HashMap;

public class TangramApp extends Application {

	/**
	 * Static, so cached lists outlive any one activity; callers get the same list object, and
	 * changes to it are seen by all later callers.
	 */
	private static final HashMap<Integer, ArrayList<Shape>> shapeCache;
	static {
		shapeCache = new HashMap<Integer, ArrayList<Shape>>();
	}
	
	public ArrayList<Shape> getShapes(int xmlResId) {
		if(shapeCache.containsKey(xmlResId)) {
			return shapeCache.get(xmlResId);
		}

		ShapeParser parser = new ShapeParser(TangramApp.this, xmlResId);
		ArrayList<Shape> shapes = parser.parse();
		shapeCache.put(xmlResId, shapes);
		return shapes;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Context ctx = getApplicationContext();
		ScreenScaler.getInstance().setContext(ctx);
		GameSettings.getInstance(ctx);
		TangramHelpPrefs.getInstance(ctx);
		RateNotifyPrefs.getInstance(ctx);
		SolutionStore.getInstance(ctx);
		FlipPersistPrefs.getInstance(ctx);
		// The transfer prefs also get this Application instance.
		GameDataTransferPrefs.getInstance(ctx).setApp(this);
		GameProgressPrefs.getInstance(ctx);
	}
}
