/*
 * Shows a grid of puzzle categories for the mode given in the launching intent. Each cell holds a
 * white thumbnail of the category's outline, a title and a "completed/total" count. onCreate loads
 * the category shapes for the mode from the application. The inner adapter then maps each Shape id
 * to an XML resource id, and that resource id keys the title, the shape count and the progress
 * lookup. Tapping a cell passes that resource id, the title and the mode to TangGridActivity. A
 * click-sound player is loaded in onStart and released a second after onStop, or at once when the
 * activity is finishing.
 */
package zalravik.tangram;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import zalravik.tangram.geometry.Point;
import zalravik.tangram.engine.GameDataTransferPrefs;
import zalravik.tangram.engine.GameProgressPrefs;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.SoundPlayer;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.layout.Shape;
import zalravik.tangram.layout.ShapeComponent;

import java.util.ArrayList;

public class CategoriesActivity extends Activity implements AdapterView.OnItemClickListener {
    private TangramApp app;
    private GridView gridView;
    private CategoryAdapter adapter;
    /**
     * 1 selects the regular data and 2 the expert data in onCreate; getItemId and getCompletion
     * treat any value other than 1 as expert.
     */
    private int mode;
    /**
     * One Shape per grid cell, so list positions are adapter positions; each Shape's id (such as
     * 9991001) picks its data resource in getItemId.
     */
    private ArrayList<Shape> categories;
    private SoundPlayer soundPlayer;
    /**
     * Posted by scheduleSoundRelease and cancelled by initSound, so a stop followed by a start
     * within RELEASE_INTERVAL keeps the loaded player.
     */
    private Handler handler;
    private Runnable releaseSoundRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView adds content, so
        // this must stay above the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.categories_grid);

        app = (TangramApp) getApplication();

        // A missing extra falls back to regular mode.
        mode = getIntent().getIntExtra("key_mode_to_play", 1);

        gridView = findViewById(R.id.category_grid);

        //if mode = regular, getting regular category data
        if (mode == 1) {
            categories = app.getShapes(R.xml.regular_categories_data);
        }//if it's in expert game mode, getting expert category data
        else if (mode == 2) {
            categories = app.getShapes(R.xml.expert_categories_data);
        }

        adapter = new CategoryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Created here because initSound, called from onStart, needs it, and onCreate always runs
        // before onStart.
        handler = new Handler();
        releaseSoundRunnable = new Runnable() {
            @Override
            public void run() {
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                }
            }
        };
    }

    /**
     * Builds each cell from categories. getItemId is the hub: getShapeCount, getTitle, the
     * transfer check in getCompletion and onItemClick all work from the resource id it returns.
     */
    private class CategoryAdapter extends BaseAdapter {
        private float paddingPx;
        private Drawable normalBackground;
        private Drawable finishedBackground;
        private int thumbSize;
        //For scaling thumb
        private float scale;
        private Paint fillPaint;
        private SolutionStore solutionStore;

        private CategoryAdapter() {
            // Ten density-independent units in pixels; at density 2.0 this is 20px.
            paddingPx = 10 * ScreenScaler.getInstance().getDensity();
            normalBackground = getResources().getDrawable(
                    R.drawable.category_normal_bg);
            finishedBackground = getResources().getDrawable(
                    R.drawable.category_finished_bg);
            // The background's width minus padding on both sides, rounded to nearest. A 200px
            // background with 20px padding gives 160.
            thumbSize = (int) (normalBackground.getIntrinsicWidth() - 2 * paddingPx + 0.5f);
            //minus 2 because there is 2 padding
            scale = thumbSize / 394.0f;
            // Every component of every thumbnail is filled with this one anti-aliased white paint.
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(Color.WHITE);
            solutionStore = SolutionStore.getInstance(getApplicationContext());
        }

        /**
         * Returns {complete, total}, indexed by SHAPE_COMPLETE_INDEX and SHAPE_TOTAL_INDEX. A
         * category id of zero or less leaves both at 0, which getView shows as "0/0" on the normal
         * background.
         */
        private int[] getCompletion(int position) {
            int[] completion = new int[2];
            int categoryId = categories.get(position).getId();
            if (categoryId > 0) {
                // A category's shape ids start at its id with the first three digits dropped and
                // count up by the total. Example: 9991001 gives 1001, so its 3 shapes are
                // 1001..1003, and 99910001 gives 10001. An id with three digits or fewer makes the
                // parse throw.
                int shapeOrderId = Integer.valueOf(String.valueOf(categoryId).substring(3));
                int completeShape = 0;
                // The total comes from the resource id, not from the Shape itself, so an unmapped
                // id gives a total of 0 and the loops below do nothing.
                int totalShape = getShapeCount(position);
                if (mode == 1) {
                    GameDataTransferPrefs transferPrefs = GameDataTransferPrefs.getInstance(getApplicationContext());
                    // In regular mode, progress is read from GameProgressPrefs while the prefs are
                    // initialized and this category, keyed by its resource id, is not yet marked
                    // transferred. Otherwise the solution store is used.
                    boolean notTransferred = transferPrefs.isInitialized() && !transferPrefs.isCategoryTransferred((int) getItemId(position));
                    if (notTransferred) {
                        GameProgressPrefs progressPrefs = GameProgressPrefs.getInstance(getApplicationContext());
                        // Only a leading run of three-star shapes counts, because the loop stops
                        // at the first shape below three. Stars 3,3,1 give 2; stars 1,3,3 give 0.
                        for (int i = 0; i < totalShape; i++) {
                            int shapeId = shapeOrderId + i;
                            int shapeStars = progressPrefs.getShapeProgress(shapeId);
                            if (shapeStars == 3) {
                                completeShape++;
                            } else {
                                break;
                            }
                        }
                    }
                    else {
                        // Here every solved shape counts, wherever it falls: solved 1001 and 1003
                        // out of 1001..1003 give 2.
                        for (int i = 0; i < totalShape; i++) {
                            int shapeId = shapeOrderId + i;
                            boolean isSolvedShape = solutionStore.hasRegularShape(shapeId);
                            if (isSolvedShape) {
                                completeShape++;
                            }
                        }
                    }
                } else {
                    // Expert progress always comes from the solution store's expert records, with
                    // no transfer check.
                    for (int i = 0; i < totalShape; i++) {
                        int shapeId = shapeOrderId + i;
                        boolean isSolvedShape = solutionStore.hasExpertShape(shapeId);
                        if (isSolvedShape) {
                            completeShape++;
                        }
                    }
                }

                completion[SHAPE_COMPLETE_INDEX] = completeShape;
                completion[SHAPE_TOTAL_INDEX] = totalShape;
            }

            return completion;
        }

        /**
         * Every listed resource gives 3. Any id outside the switch, including 0 from getItemId for
         * an unmapped Shape id, gives 0.
         */
        private int getShapeCount(int position) {
            int total = 0;
            int categoryId = (int) getItemId(position);
            switch (categoryId) {
                case R.xml.regular_data_people_1:
                    total = 3;
                    break;
                case R.xml.regular_data_people_2:
                    total = 3;
                    break;
                case R.xml.regular_data_animals_1:
                    total = 3;
                    break;
                case R.xml.regular_data_animals_2:
                    total = 3;
                    break;
                case R.xml.regular_data_animals_3:
                    total = 3;
                    break;
                case R.xml.regular_data_boats:
                    total = 3;
                    break;
                case R.xml.regular_data_geometry:
                    total = 3;
                    break;
                case R.xml.regular_data_geometry_2:
                    total = 3;
                    break;
                case R.xml.regular_data_num_and_alphabet:
                    total = 3;
                    break;
                case R.xml.regular_data_stuff_and_buildings:
                    total = 3;
                    break;
                case R.xml.expert_data_people_1:
                    total = 3;
                    break;
                case R.xml.expert_data_people_2:
                    total = 3;
                    break;
                case R.xml.expert_data_animals_1:
                    total = 3;
                    break;
                case R.xml.expert_data_animals_2:
                    total = 3;
                    break;
                case R.xml.expert_data_animals_3:
                    total = 3;
                    break;
                case R.xml.expert_data_boats:
                    total = 3;
                    break;
                case R.xml.expert_data_geometry:
                    total = 3;
                    break;
                case R.xml.expert_data_num_and_alphabet:
                    total = 3;
                    break;
                case R.xml.expert_data_stuff_and_buildings:
                    total = 3;
                    break;
                default:
                    break;
            }

            return total;
        }

        /**
         * Regular and expert resources of the same category share one title string. An id outside
         * the switch leaves the title empty. onItemClick also calls this to label the next screen.
         */
        String getTitle(int position) {
            String title = "";
            int categoryId = (int) getItemId(position);
            switch (categoryId) {
                case R.xml.regular_data_people_1:
                    title = getString(R.string.people_1);
                    break;
                case R.xml.regular_data_people_2:
                    title = getString(R.string.people_2);
                    break;
                case R.xml.regular_data_animals_1:
                    title = getString(R.string.animal_1);
                    break;
                case R.xml.regular_data_animals_2:
                    title = getString(R.string.animal_2);
                    break;
                case R.xml.regular_data_animals_3:
                    title = getString(R.string.animal_3);
                    break;
                case R.xml.regular_data_boats:
                    title = getString(R.string.boat);
                    break;
                case R.xml.regular_data_geometry:
                    title = getString(R.string.geometry);
                    break;
                case R.xml.regular_data_geometry_2:
                    title = getString(R.string.geometry_2);
                    break;
                case R.xml.regular_data_num_and_alphabet:
                    title = getString(R.string.number_and_alphabet);
                    break;
                case R.xml.regular_data_stuff_and_buildings:
                    title = getString(R.string.stuff_and_buildings);
                    break;
                case R.xml.expert_data_people_1:
                    title = getString(R.string.people_1);
                    break;
                case R.xml.expert_data_people_2:
                    title = getString(R.string.people_2);
                    break;
                case R.xml.expert_data_animals_1:
                    title = getString(R.string.animal_1);
                    break;
                case R.xml.expert_data_animals_2:
                    title = getString(R.string.animal_2);
                    break;
                case R.xml.expert_data_animals_3:
                    title = getString(R.string.animal_3);
                    break;
                case R.xml.expert_data_boats:
                    title = getString(R.string.boat);
                    break;
                case R.xml.expert_data_geometry:
                    title = getString(R.string.geometry);
                    break;
                case R.xml.expert_data_num_and_alphabet:
                    title = getString(R.string.number_and_alphabet);
                    break;
                case R.xml.expert_data_stuff_and_buildings:
                    title = getString(R.string.stuff_and_buildings);
                    break;
                default:
                    break;
            }

            return title;
        }

        /**
         * The grid size is the number of loaded category shapes.
         */
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int i) {
            return categories.get(i);
        }

        /**
         * Translates a Shape id into the XML resource id of that category's shape data, picking
         * the regular or expert resource by mode. Ids not listed stay 0; in expert mode 99910001
         * is not listed.
         */
        @Override
        public long getItemId(int i) {
            long id = 0;
            if (mode == 1) {
                int categoryId = 0;
                switch (categories.get(i).getId()) {
                    //regular_data_people_1
                    case 9991001:
                        categoryId = R.xml.regular_data_people_1;
                        break;
                    //regular_data_people_2
                    case 9992001:
                        categoryId = R.xml.regular_data_people_2;
                        break;
                    //regular_data_animals_1
                    case 9993001:
                        categoryId = R.xml.regular_data_animals_1;
                        break;
                    //regular_data_animals_2
                    case 9994001:
                        categoryId = R.xml.regular_data_animals_2;
                        break;
                    //regular_data_boats
                    case 9995001:
                        categoryId = R.xml.regular_data_boats;
                        break;
                    //regular_data_num_and_alphabet
                    case 9996001:
                        categoryId = R.xml.regular_data_num_and_alphabet;
                        break;
                    //regular_data_animals_3
                    case 9997001:
                        categoryId = R.xml.regular_data_animals_3;
                        break;
                    //regular_data_geometry
                    case 9998001:
                        categoryId = R.xml.regular_data_geometry;
                        break;
                    //regular_data_stuff_and_buildings
                    case 9999001:
                        categoryId = R.xml.regular_data_stuff_and_buildings;
                        break;
                    //regular_data_geometry_2
                    case 99910001:
                        categoryId = R.xml.regular_data_geometry_2;
                        break;
                }

                // Widened to long only to satisfy the adapter contract; callers cast it back to
                // int.
                id = categoryId;
            } else {
                switch (categories.get(i).getId()) {
                    //expert_data_people_1
                    case 9991001:
                        id = R.xml.expert_data_people_1;
                        break;
                    //expert_data_people_2
                    case 9992001:
                        id = R.xml.expert_data_people_2;
                        break;
                    //expert_data_animals_1
                    case 9993001:
                        id = R.xml.expert_data_animals_1;
                        break;
                    //expert_data_animals_2
                    case 9994001:
                        id = R.xml.expert_data_animals_2;
                        break;
                    //expert_data_boats
                    case 9995001:
                        id = R.xml.expert_data_boats;
                        break;
                    //expert_data_num_and_alphabet
                    case 9996001:
                        id = R.xml.expert_data_num_and_alphabet;
                        break;
                    //expert_data_animals_3
                    case 9997001:
                        id = R.xml.expert_data_animals_3;
                        break;
                    //expert_data_geometry
                    case 9998001:
                        id = R.xml.expert_data_geometry;
                        break;
                    //expert_data_stuff_and_buildings
                    case 9999001:
                        id = R.xml.expert_data_stuff_and_buildings;
                        break;
                }
            }

            return id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Shape category = categories.get(i);

            //To draw thumb
            float sc = scale;
            // A shape with its own scale divides the base scale by it. With scale 0.4 and a shape
            // scale of 2, sc becomes 0.2 and the outline is drawn at half size.
            if (category.isScaled()) {
                sc = scale / category.getScale();
            }
            //To draw thumb to canvas
            Bitmap thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumb);
            //Creating path for all components
            float left = category.getLeft();
            float top = category.getTop();
            float right = category.getRight();
            float bottom = category.getBottom();

            int count = category.getComponentCount();
            ArrayList<ShapeComponent> components = category.getComponents();
            //Initialize path array to construct components
            Path[] paths = new Path[count];
            //Offset that centers the shape in the thumb
            float dx = thumbSize / 2 - ((left + right) * sc) / 2.0f;
            float dy = thumbSize / 2 - ((bottom + top) * sc) / 2.0f;
            //Build a path for each shape component
            for (int j = 0; j < count; j++) {
                paths[j] = new Path();
                Path path = paths[j];
                Point[] points = components.get(j).copyPoints();
                int size = points.length;
                for (int k = 0; k < size; k++) {
                    float x = points[k].x * sc + dx;
                    float y = points[k].y * sc + dy;
                    // The first point starts a subpath and later points add straight edges.
                    // close() below joins the last point back to the first, making each component
                    // a closed polygon.
                    if (k == 0) {
                        path.moveTo(x, y);
                    } else {
                        if (k < points.length) {
                            path.lineTo(x, y);
                        }
                    }

                }
                path.close();

            }
            // All components share the same paint, so touching or overlapping pieces merge into
            // one silhouette.
            for (Path path : paths) {
                canvas.drawPath(path, fillPaint);
            }

            CategoryViewHolder viewHolder;
            // Inflates only when the grid offers no recycled view. The holder is stored in the tag
            // so a recycled view reuses its cached child lookups.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(CategoriesActivity.this);
                view = inflater.inflate(R.layout.categories_grid_item, viewGroup, false);
                viewHolder = new CategoryViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) view.getTag();
            }

            viewHolder.getShapeView().setImageBitmap(thumb);
            // Progress is recomputed from preferences on every bind, so a refreshed grid shows
            // current counts.
            int[] completion = getCompletion(i);
            viewHolder.getProgressView().setText(completion[SHAPE_COMPLETE_INDEX] + "/" + completion[SHAPE_TOTAL_INDEX]);
            viewHolder.getLabelView().setText(getTitle(i));
            // The label colour is read from GameSettings on each bind, so a changed setting
            // appears after onResume refreshes the grid.
            viewHolder.getLabelView().setTextColor(
                    GameSettings.getInstance(getApplicationContext()).getBackgroundColor()
            );
            // The finished background needs every shape complete and a non-zero total, so an
            // unmapped "0/0" category keeps the normal background.
            if (completion[SHAPE_COMPLETE_INDEX] == completion[SHAPE_TOTAL_INDEX] && completion[SHAPE_COMPLETE_INDEX] != 0) {
                viewHolder.getShapeView().setBackgroundDrawable(finishedBackground);
            } else {
                viewHolder.getShapeView().setBackgroundDrawable(normalBackground);
            }

            return view;
        }
    }

    /**
     * Finds each child view on the first call to its getter and caches it; a null root makes every
     * getter return null.
     */
    private class CategoryViewHolder {
        private TextView labelView;
        private TextView progressView;
        private ImageView shapeView;
        private View rootView;

        private CategoryViewHolder(View root) {
            this.rootView = root;
        }

        private ImageView getShapeView() {
            if (shapeView == null && rootView != null) {
                shapeView = rootView.findViewById(R.id.category_shape);
            }
            return shapeView;
        }

        private TextView getProgressView() {
            if (progressView == null && rootView != null) {
                progressView = rootView.findViewById(R.id.category_progress);
            }
            return progressView;
        }

        private TextView getLabelView() {
            if (labelView == null && rootView != null) {
                labelView = rootView.findViewById(R.id.category_label);
            }

            return labelView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        playClickSound();

        // getItemIdAtPosition returns the adapter's getItemId, so this is the XML resource id, not
        // the Shape id. The cast loses nothing because getItemId only produces int values.
        int categoryId = (int) adapterView.getItemIdAtPosition(i);

        Intent intent = new Intent(getApplicationContext(), TangGridActivity.class);
        // The title is taken from the adapter by position rather than from the clicked view.
        intent.putExtra("key_category_title_label", adapter.getTitle(i));
        intent.putExtra("key_category_shapes_res_data_id", categoryId);
        intent.putExtra("key_mode_to_play", mode);
        startActivity(intent);
    }

    /**
     * Slots in the two-element array returned by getCompletion.
     */
    private static final int SHAPE_COMPLETE_INDEX = 0;
    private static final int SHAPE_TOTAL_INDEX = 1;

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the grid call getView again, so counts and backgrounds reflect puzzles finished in
        // TangGridActivity.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initSound();
    }

    @Override
    protected void onStop() {
        super.onStop();
        scheduleSoundRelease();
    }

    /**
     * Delay in milliseconds between onStop and releasing the sound player.
     */
    private static final long RELEASE_INTERVAL = 1000;

    /**
     * Cancels any pending release first, so a player kept through a short stop is reused instead
     * of reloaded. A new player is created and loaded only when none exists.
     */
    private void initSound() {
        handler.removeCallbacks(releaseSoundRunnable);

        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(this);
            soundPlayer.load(R.raw.button_common);
        }
    }

    /**
     * When the activity is not finishing, for example when another activity covers it, the release
     * waits RELEASE_INTERVAL so a quick return keeps the sound. When it is finishing, the player
     * is released at once.
     */
    private void scheduleSoundRelease() {
        //If changing orientation, isFinishing return false
        if (!isFinishing()) {
            handler.postDelayed(releaseSoundRunnable, RELEASE_INTERVAL);
        } else {
            if (soundPlayer != null) {
                soundPlayer.release();
                soundPlayer = null;
            }
        }
    }

    /**
     * Plays only when sound is enabled in settings and a player is loaded; a click after release
     * plays nothing.
     */
    private void playClickSound() {
        if (GameSettings.getInstance(getApplicationContext()).isSoundEnabled()) {
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.button_common);
            }
        }
    }
}
