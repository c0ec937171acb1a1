/*
 * Shows a grid of thumbnails for one category's shapes, each the stored solved arrangement of the
 * seven pieces for the current mode or else the shape's filled outline, with an optional solve
 * time. onCreate reads mode and category from the intent, loads shapes through TangramApp's cache,
 * wires ShapeAdapter and, in mode 1, may run a one-time transfer for the category. Tapping a cell
 * starts GameActivity with the same extras plus the tapped position. onResume redraws the grid so
 * new solutions appear, and onStart/onStop load the click sound and release it later.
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

import zalravik.tangram.engine.GameDataTransferPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.ScreenScaler;
import zalravik.tangram.engine.SoundPlayer;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.geometry.FlipShape;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.Point;
import zalravik.tangram.geometry.Shape;
import zalravik.tangram.geometry.TrianglePiece;
import zalravik.tangram.layout.ShapeComponent;

import java.util.ArrayList;

public class TangGridActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Caches a grid cell's child views so each is looked up with findViewById at most once per
	 * holder.
	 */
	private class GridItemHolder {
		
		View itemView;
		ImageView shapeView;
		TextView timeView;
		
		private GridItemHolder(View convertView) {
			itemView = convertView;
		}
		
		private ImageView getShapeView() {
			if(shapeView == null) {
				shapeView = itemView.findViewById(R.id.single_shape);
			}
			return shapeView;
		}
		
		private TextView getTimeView() {
			if(timeView == null) {
				timeView = itemView.findViewById(R.id.timeTaken);
			}
			return timeView;
		}
	}
	
	private class ShapeAdapter extends BaseAdapter {
		
		/**
		 * Thumbnail size is the background's intrinsic width minus padding on both sides, rounded;
		 * e.g. width 200 at density 2 gives padding 10, boardSize 180 and scale ≈ 0.457.
		 */
		private float padding = 5 * ScreenScaler.getInstance().getDensity();
		private Drawable background = getResources().getDrawable(R.drawable.mini_bg);
		private int boardSize = ((int)(background.getIntrinsicWidth() - 2 * padding + 0.5f));
		private float scale = boardSize / 394.0f;
		
		/**
		 * One board serves every cell: arrangeAndDraw moves its pieces in place, so each cell
		 * overwrites the layout left by the one before.
		 */
		private TangramBoard board = new TangramBoard(getApplicationContext(), scale);
		private Paint paint = new Paint();
		private SolutionStore solutionStore;
		
		private ShapeAdapter() {
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			
			solutionStore = SolutionStore.getInstance(getApplicationContext());
		}
		
		@Override
		public int getCount() {
			return shapes.size();
		}

		@Override
		public Object getItem(int position) {
			return shapes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shapes.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			zalravik.tangram.layout.Shape shape = shapes.get(position);
			int shapeId = shape.getId();
			float localScale = scale;
			
			if(shape.isScaled()) {
				// The extra factor applies only to the outline drawing below; solved arrangements
				// use the plain scale.
				localScale /= shape.getScale();
			}
			
			// A fresh bitmap is built on every getView call; nothing is cached between calls.
			Bitmap bitmap = Bitmap.createBitmap(boardSize, boardSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			boolean hasSolution = false;
			int timeTaken = 0;
			// Only mode 1 and mode 2 look up stored solutions; any other mode always draws the
			// outline.
			boolean hasRegularSolution = (mode == 1) && solutionStore.hasRegularShape(shapeId);
			boolean hasExpertSolution = (mode == 2) && solutionStore.hasExpertShape(shapeId);

			if(hasRegularSolution || hasExpertSolution) {
				hasSolution = true;
				PieceShape solution = (mode == 1) ? solutionStore.getRegularShape(shapeId) : solutionStore.getExpertShape(shapeId);
				timeTaken = arrangeAndDraw(canvas, scale, board, solution, boardSize);
			}

			if(!hasSolution) {
				float left = shape.getLeft();
				float top = shape.getTop();
				float right = shape.getRight();
				float bottom = shape.getBottom();
				int compCnt = shape.getComponentCount();
				ArrayList<ShapeComponent> comps = shape.getComponents();
				Path[] paths = new Path[compCnt];

				// Centres the shape's bounding box on the thumbnail; e.g. boardSize 180, left 0,
				// right 200, localScale 0.5 gives offsetX = 90 − 50 = 40. boardSize/2 is integer
				// division.
				float offsetX = boardSize/2 - (left + right) * localScale / 2;
				float offsetY = boardSize/2 - (bottom + top) * localScale / 2;
				
				for (int i = 0; i < compCnt; i++) {
					paths[i] = new Path();
					Path path = paths[i];
					Point[] points = comps.get(i).copyPoints();
					int max = points.length;
					for (int k = 0; k < max; k++) {
						float x = (points[k].x * localScale) + offsetX;
						float y = (points[k].y * localScale) + offsetY;

						if (k == 0) {
							path.moveTo(x, y);
						} else if (k < points.length) {
							path.lineTo(x, y);
						}
					}
					// Closing joins the last vertex back to the first so each component fills as a
					// polygon.
					path.close();
				}

				for (Path path : paths) {
					canvas.drawPath(path, paint);
				}
			}

			GridItemHolder holder;
			// New cells are inflated and tagged with a holder; recycled cells reuse the holder
			// from their tag.
			if(convertView == null) {
				convertView = LayoutInflater.from(TangGridActivity.this).inflate(R.layout.tangrams_grid_item, parent, false);
				holder = new GridItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder)convertView.getTag();
			}
			
			holder.getShapeView().setImageBitmap(bitmap);
			holder.getShapeView().setBackgroundDrawable(background);

			// A zero time counts as no time, and the text is cleared so a recycled cell drops its
			// old value.
			if(timerEnabled && (timeTaken != 0))
				holder.getTimeView().setText(formatTime(timeTaken));
			else 
				holder.getTimeView().setText("");
			
			return convertView;
		}
		
		/**
		 * Each piece is moved from its current left/top to the stored position and turned by the
		 * gap to the stored angle, so the result does not depend on where the previous cell left
		 * it. Returns the stored solve time.
		 */
		private int arrangeAndDraw(Canvas canvas, float scale, TangramBoard board, PieceShape solvedShape, float boardSize) {
			ArrayList<Shape> pieces = board.getPieces();
			for (Shape s : pieces) {
				if(s instanceof TrianglePiece) {
					TrianglePiece tp = (TrianglePiece)s;
					float diff;
					if(tp.isLarge()) {
						// isMirrored decides which of the two same-size triangles takes which
						// stored slot.
						if(tp.isMirrored()) {
							diff = solvedShape.getAngle1() - tp.getRotation();
							tp.translate((solvedShape.getX1()*scale)-tp.getLeft(), (solvedShape.getY1()*scale)-tp.getTop());
							tp.rotate(diff);
						} else {
							diff = solvedShape.getAngle2() - tp.getRotation();
							tp.translate((solvedShape.getX2()*scale)-tp.getLeft(), (solvedShape.getY2()*scale)-tp.getTop());
							tp.rotate(diff);
						}
					} else if(tp.isMedium()) {
						diff = solvedShape.getAngle3() - tp.getRotation();
						tp.translate((solvedShape.getX3()*scale)-tp.getLeft(), (solvedShape.getY3()*scale)-tp.getTop());
						tp.rotate(diff);
					} else if(tp.isSmall()) {
						if(tp.isMirrored()) {
							diff = solvedShape.getAngle4() - tp.getRotation();
							tp.translate((solvedShape.getX4()*scale)-tp.getLeft(), (solvedShape.getY4()*scale)-tp.getTop());
							tp.rotate(diff);
						} else {
							diff = solvedShape.getAngle5() - tp.getRotation();
							tp.translate((solvedShape.getX5()*scale)-tp.getLeft(), (solvedShape.getY5()*scale)-tp.getTop());
							tp.rotate(diff);
						}
					}
				} else if(s instanceof ParallelogramPiece) {
					float diff = solvedShape.getAngle6() - s.getRotation();
					s.translate((solvedShape.getX6()*scale)-s.getLeft(), (solvedShape.getY6()*scale)-s.getTop());
					s.rotate(diff);
				} else if(s instanceof FlipShape) {
					float nx = solvedShape.getX7() * scale;
					float ny = solvedShape.getY7() * scale;
					float na = solvedShape.getAngle7();
					boolean mirrored = solvedShape.isMirrored();
					
					// The flip piece is unflipped before moving and rotating, then flipped again
					// only when the stored arrangement is mirrored.
					if(s.isFlipped()) {
						s.flip();
					}
					
					float diff = na - s.getRotation();
					s.translate(nx-s.getLeft(), ny-s.getTop());
					s.rotate(diff);
					
					if(s.isFlipped() != mirrored) {
						s.flip();
					}
				}
			}

			float centerX = boardSize/2.0f;
			float centerY = boardSize/2.0f;
			// Starting bounds at ±Integer.MAX_VALUE lets the first vertex replace them.
			float totalLeft = Integer.MAX_VALUE;
			float totalRight = -Integer.MAX_VALUE;
			float totalTop = Integer.MAX_VALUE;
			float totalBottom = -Integer.MAX_VALUE;
			
			for(Shape s : pieces) {
				Point[] tempVert = s.getVertices();
				for(Point p : tempVert) {
					if(p.x < totalLeft) {
						totalLeft = p.x;
					}

					if(p.x > totalRight) {
						totalRight = p.x;
					}
					
					if(p.y < totalTop) {
						totalTop = p.y;
					}

					if(p.y > totalBottom) {
						totalBottom = p.y;
					}
				}
			}

			// Moves the arrangement's box centre onto the thumbnail centre; e.g. a box from 20 to
			// 120 on a 180 board gives dx = 90 − 70 = 20.
			float dx = centerX - ((totalLeft + totalRight) / 2);
			float dy = centerY - ((totalTop + totalBottom) / 2);
			for(Shape s : pieces) {
				s.translate(dx, dy);
			}

			board.drawOverlays(canvas);
			return solvedShape.getTime();
		}
	}
	
	private int mode;
	private ArrayList<zalravik.tangram.layout.Shape> shapes;
	private int categoryId = 0;

	private boolean timerEnabled;
	private ShapeAdapter adapter;
	private String categoryTitle;
	private TangramApp app;
	private SoundPlayer soundPlayer;
	private Handler handler;
	private Runnable releaseSoundRunnable;
	
	private GridView gridView;
	private void initSound() {
		// Cancels a pending release so a player kept through a short stop is reused.
		handler.removeCallbacks(releaseSoundRunnable);
		if(soundPlayer == null) {
			soundPlayer = new SoundPlayer(this);
			soundPlayer.load(R.raw.button_common);
		}
	}
	
	private static String formatTime(int origSecs) {
		// e.g. 125 s gives "02:05"; minutes are not capped, so 6000 s gives "100:00".
		int mins = origSecs/60;
		int secs = origSecs%60;
		return String.format("%02d:%02d", mins, secs);
	}
	
	private void scheduleSoundRelease() {
		// While not finishing, release waits 1000 ms so a quick restart keeps the loaded sound;
		// when finishing, it is released at once.
		if(!isFinishing()) {
			handler.postDelayed(releaseSoundRunnable, 1000);
		} else {
			if(soundPlayer != null) {
				soundPlayer.release();
				soundPlayer = null;
			}
		}
	}
	
	private void playClickSound() {
		GameSettings gs = GameSettings.getInstance(getApplicationContext());
		if(gs.isSoundEnabled()) {
			// No sound plays while the player is released.
			if(soundPlayer != null) {
				soundPlayer.play(R.raw.button_common);
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     // Window features must be requested before setContentView.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.tangram_grid);
	     
	     app = (TangramApp)getApplication();
	     Intent intent = getIntent();
	     mode = intent.getIntExtra("key_mode_to_play", 1);
	     categoryTitle = intent.getStringExtra("key_category_title_label");
	     categoryId = intent.getIntExtra("key_category_shapes_res_data_id", 0);
	     // Without a category extra the activity finishes before shapes or adapter are set.
	     if(categoryId == 0) {
	    	 finish();
	    	 return;
	     }
	     
	     shapes = app.getShapes(categoryId);
	     if(mode == 1) {
			 GameDataTransferPrefs gdtPrefs = GameDataTransferPrefs.getInstance(this);
			 // The transfer runs once per category; marking it prevents repeats on later launches.
			 if(gdtPrefs.isInitialized() && (gdtPrefs.isCategoryTransferred(categoryId) == false)) {
				 gdtPrefs.transferCategory(categoryId);
				 gdtPrefs.markCategoryTransferred(categoryId);
			 }	     
	     }
	     
	     gridView = findViewById(R.id.tangsGrid);
	     adapter = new ShapeAdapter();
	     gridView.setAdapter(adapter);
	     gridView.setOnItemClickListener(this);
	     
	     GameSettings gs = GameSettings.getInstance(this);
	     // Read once at creation; a change to the setting shows only when the activity is created
	     // again.
	     timerEnabled = gs.isChallengeOptionOn();
	     
	     handler = new Handler();
	     releaseSoundRunnable = new Runnable() {
				@Override
				public void run() {
					if(soundPlayer != null) {
						soundPlayer.release();
						soundPlayer = null;
					}
				}
			};
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		playClickSound();
		
		Intent gameIntent = new Intent(getApplicationContext(), GameActivity.class);
		
		gameIntent.putExtra("key_mode_to_play", mode);
		gameIntent.putExtra("key_category_shapes_res_data_id", categoryId);
		gameIntent.putExtra("key_shape_position_in_category", position);
		gameIntent.putExtra("key_category_title_label", categoryTitle);

		startActivity(gameIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds every thumbnail so solutions saved in GameActivity appear on return.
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
}
