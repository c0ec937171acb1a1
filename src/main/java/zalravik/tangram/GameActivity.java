/*
 * Runs one tangram puzzle session. It reads the mode, the category resource, the start index and
 * the title from the launching intent, gets that category's shape list from the application object
 * and hands the current shape to the TangramView. The view then drives play through listener
 * callbacks: level loaded or reset, preview, snapshot, completion started and ended, flip state
 * and sound requests. The activity answers by toggling buttons, running a one-second timer on a
 * Handler, saving the finished layout to SolutionStore and counting finishes for interstitial ads.
 * The timer and sound player stop in onPause and restart in onResume.
 */
package zalravik.tangram;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import zalravik.tangram.engine.FlipPersistPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.PieceShape;
import zalravik.tangram.engine.RateNotifyPrefs;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.SoundPlayer;
import zalravik.tangram.engine.TangramHelpPrefs;
import zalravik.tangram.geometry.FlipShape;
import zalravik.tangram.geometry.ParallelogramPiece;
import zalravik.tangram.geometry.TrianglePiece;
import zalravik.tangram.layout.Shape;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class GameActivity extends Activity implements View.OnClickListener, TangramView.FlippableListener, TangramView.GameProgressListener, TangramView.PuzzleHelperListener, TangramView.SoundEffectListener, TangramView.ViewSetupListener {

	/**
	 * Null between onPause and onResume, so every play goes through onSoundRequested, which checks
	 * for null.
	 */
	private SoundPlayer soundPlayer;

	private int shapesResId;
	private ArrayList<Shape> shapes;
	/**
	 * Always shapes.get(shapeIndex); the next-level click updates both together.
	 */
	private Shape currentShape;
	private TangramView tangramView;
	private ImageButton nextLevelButton, retryButton, flipButton, checkButton, solutionButton;
	private AdView adView;
	private InterstitialAd interstitialAd;
	
	/**
	 * timerEnabled is read once in onCreate, so a change in settings only takes effect for a newly
	 * created activity. awaitingResult is true from onLevelReset until onCompletionStarted, and
	 * onResume restarts the timer only while it is true.
	 */
	private boolean timerEnabled, awaitingResult;
	private TextView timerText, solutionTimesLeftText;
	/**
	 * Both post to the main thread; timerHandler carries only timerTask, so
	 * removeCallbacks(timerTask) stops the whole timer.
	 */
	private Handler timerHandler, uiHandler;
	private Runnable timerTask;
	/**
	 * mode 1 means regular, any other value means expert. elapsedSeconds is incremented right
	 * after each display, so while the timer shows 00:05 it already holds 6, which is why saving
	 * subtracts one.
	 */
	private int shapeIndex, mode, elapsedSeconds;
	private TextView levelInfoText;
	private String categoryTitle;
	private Animation flipAnimation;
	private TangramApp app;
	
	/**
	 * Stores the finished piece layout for this shape in regular or expert mode. The stored
	 * record's time field holds the recorded time. A new result replaces the saved one when
	 * there is no saved record, the saved time is 0, or this run was timed and the saved time is
	 * larger than the shown time, elapsedSeconds - 1. An untimed finish (elapsedSeconds 0) never
	 * replaces a record that has a time.
	 */
	private void saveShapeResult(Shape shape, ArrayList<zalravik.tangram.geometry.Shape> shapeChildren) {
		// If either argument is null, nothing is read or saved.
		if (shape != null && shapeChildren != null) { // null check
			PieceShape savedShape;
			if (isRegularMode()) {
				savedShape = SolutionStore.getInstance(getApplicationContext()).getRegularShape(shape.getId());
			} else {
				savedShape = SolutionStore.getInstance(getApplicationContext()).getExpertShape(shape.getId());
			}
			
			// compare
			if (savedShape == null || savedShape.getTime() == 0 || (elapsedSeconds != 0 && savedShape.getTime() > elapsedSeconds - 1)) {
				// Only a scaled shape is stored. Each coordinate is divided by the scale to undo
				// it: a left of 300 at scale 1.5 is stored as 200. Rotations are stored as they
				// are.
				if (shape.isScaled()) {
					// take the scale
					float scale = shape.getScale();
					
					// generate savedShape
					PieceShape pieceShapes = new PieceShape();
					int shapeId = shape.getId();
					// add the scaled coordinates
					for (zalravik.tangram.geometry.Shape child : shapeChildren) {
						// Each piece has a fixed slot: large triangles go to 1 or 2 by their
						// mirrored flag, the medium triangle to 3, small triangles to 4 or 5, the
						// square to 6 and the flip shape to 7 with its flip state. A child
						// matching none of these is skipped, and its slot keeps the value of a new
						// PieceShape.
						if (child instanceof TrianglePiece) {
							TrianglePiece triangle = (TrianglePiece) child;
							if (triangle.isLarge()) {
								if (triangle.isMirrored()) {
									pieceShapes.setX1(triangle.getLeft() / scale);
									pieceShapes.setY1(triangle.getTop() / scale);
									pieceShapes.setAngle1(triangle.getRotation());
								} else {
									pieceShapes.setX2(triangle.getLeft() / scale);
									pieceShapes.setY2(triangle.getTop() / scale);
									pieceShapes.setAngle2(triangle.getRotation());
								}
							} else if (triangle.isMedium()) {
								pieceShapes.setX3(triangle.getLeft() / scale);
								pieceShapes.setY3(triangle.getTop() / scale);
								pieceShapes.setAngle3(triangle.getRotation());
							} else if (triangle.isSmall()) {
								if (triangle.isMirrored()) {
									pieceShapes.setX4(triangle.getLeft() / scale);
									pieceShapes.setY4(triangle.getTop() / scale);
									pieceShapes.setAngle4(triangle.getRotation());
								} else {
									pieceShapes.setX5(triangle.getLeft() / scale);
									pieceShapes.setY5(triangle.getTop() / scale);
									pieceShapes.setAngle5(triangle.getRotation());
								}
							}
						} else if (child instanceof ParallelogramPiece) {
							pieceShapes.setX6(child.getLeft() / scale);
							pieceShapes.setY6(child.getTop() / scale);
							pieceShapes.setAngle6(child.getRotation());
						} else if (child instanceof FlipShape) {
							pieceShapes.setX7(child.getLeft() / scale);
							pieceShapes.setY7(child.getTop() / scale);
							pieceShapes.setAngle7(child.getRotation());
							pieceShapes.setMirrored(child.isFlipped());
						}
					}
					
					// Stores the last value the timer displayed, or 0 for an untimed run.
					pieceShapes.setTime((elapsedSeconds == 0) ? 0 : (elapsedSeconds - 1));
					
					// Writes to the same mode's table that the lookup above read from, so regular
					// and expert records stay apart.
					if (isRegularMode()) {
						SolutionStore.getInstance(this).saveRegularShape(shapeId, pieceShapes);
					} else {
						SolutionStore.getInstance(this).saveExpertShape(shapeId, pieceShapes);
					}					
				}
			}
			
		}
	}
	
	/**
	 * Next and retry are shown together after a finish or a level load and hidden together while a
	 * level is in play.
	 */
	private void setNavButtonsVisible(boolean visible) {
		if (visible) {
			nextLevelButton.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.VISIBLE);
		} else {
			nextLevelButton.setVisibility(View.GONE);
			retryButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The "title: n/total" line is visible only during play; it is hidden when the navigation
	 * buttons show.
	 */
	private void setLevelInfoVisible(boolean visible) {
		if (visible) {
			levelInfoText.setVisibility(View.VISIBLE);
		} else {
			levelInfoText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Example: 125 gives "02:05". Minutes are not capped at 59, so 6000 gives "100:00".
	 */
	private static String formatTime(int secondCount) {
		int minutes = secondCount / 60;
		int seconds = secondCount % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}
	
	/**
	 * The check and solution buttons may be absent from the mode's layout, hence the null checks.
	 * For the solution button, a count of zero or less for the current shape overrides an enable
	 * request.
	 */
	private void setCheckButtonsEnabled(boolean enabled) {
		if (checkButton != null) {
			checkButton.setEnabled(enabled);
		}
		if (solutionButton != null) {
			// no solutions left for this shape: keep the solution button disabled
			if (TangramHelpPrefs.getInstance(this).getSolutionCount(currentShape.getId()) <= 0) {
				solutionButton.setEnabled(false);
			} else {
				solutionButton.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Called once from onCreate and again after each interstitial closes, so a loaded ad is
	 * usually waiting for the next finish.
	 */
	private void loadInterstitialAd() {
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
	    interstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Reads the finish count that onCompletionStarted increments. It shows an ad at counts 15, 20,
	 * 25 and so on (above 10 and divisible by 5). If the ad has not loaded yet, that finish shows
	 * none.
	 */
	private void maybeShowInterstitialAd() {
		int counter = RateNotifyPrefs.getInstance(this).getLevelFinishCount();
		if (counter > 10 && counter % 5 == 0 && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}
	
	/**
	 * Needs mode, currentShape, shapes, shapeIndex and categoryTitle already set, and the content
	 * view inflated, because it reads all of them. Example label: shapeIndex 2 in a list of 20
	 * gives "title: 3/20".
	 */
	private void initViews() {
		tangramView = findViewById(R.id.tangram_view);
		flipButton = findViewById(R.id.flip_btn);
		nextLevelButton = findViewById(R.id.next_level_btn);
		retryButton = findViewById(R.id.retry_btn);
		checkButton = findViewById(R.id.check_btn);
		solutionButton = findViewById(R.id.solution_btn);
		solutionTimesLeftText = findViewById(R.id.solution_times_left);
		levelInfoText = findViewById(R.id.game_level_info);
		timerText = findViewById(R.id.timer);
		
		tangramView.setPlayMode(mode);
		tangramView.setFirstBackgroundShape(currentShape);
		tangramView.setOnFlippableListener(this);
		tangramView.setOnGameProgressListener(this);
		tangramView.setOnSoundEffectListener(this);
		tangramView.setOnPuzzleHelperListener(this);
		tangramView.setOnViewSetupListener(this);
		
		flipButton.setOnClickListener(this);
		// Stays disabled until the view reports a flippable selection through onFlippableChanged.
		flipButton.setEnabled(false); // initially can't be fliped
		nextLevelButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		
		if (checkButton != null) {
			checkButton.setOnClickListener(this);
		}
		if (solutionButton != null) {
			solutionButton.setOnClickListener(this);
		}
		if (solutionTimesLeftText != null) {
			solutionTimesLeftText.setTextColor(GameSettings.getInstance(this).getBackgroundColor());
		}
		levelInfoText.setTextColor(GameSettings.getInstance(this).getBackgroundColor());
		if (categoryTitle != null && shapes != null) {
			levelInfoText.setText(categoryTitle + ": " + (shapeIndex + 1) + "/" + shapes.size());
		}
		
		timerText.setTextColor(GameSettings.getInstance(this).getBackgroundColor());
		
		updateSolutionCount();
	}
	
	/**
	 * Builds a fresh player on every resume and loads the four sounds this screen plays.
	 */
	private void initSoundPlayer() {
		soundPlayer = new SoundPlayer(this);
        soundPlayer.load(R.raw.button_function);
        soundPlayer.load(R.raw.pieces_selected);
        soundPlayer.load(R.raw.pieces_unselected);
        soundPlayer.load(R.raw.level_finished);
	}
	
	private void releaseSoundPlayer() {
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
	}
	
	private void updateSolutionCount() {
		if (solutionTimesLeftText != null) {
			solutionTimesLeftText.setText(String.valueOf(TangramHelpPrefs.getInstance(this).getSolutionCount(currentShape.getId())));
		}
	}
	
	/**
	 * Matches the intent default of 1 when no mode extra is passed.
	 */
	private boolean isRegularMode() {
		return (mode == 1);
	}
	
	/**
	 * Runs after onCompletionStarted has saved the result and counted the finish, so the ad check
	 * sees the new count.
	 */
	@Override
	public void onCompletionEnded() {
		setNavButtonsVisible(true);
		setLevelInfoVisible(false);
		maybeShowInterstitialAd();
	}

	/**
	 * Every sound, button clicks included, passes here, so the sound setting and the released
	 * player are both respected.
	 */
	@Override
	public void onSoundRequested(int soundResourceId) {
		if (GameSettings.getInstance(this).isSoundEnabled() && soundPlayer != null) {
			soundPlayer.play(soundResourceId);
		}
	}

	/**
	 * Stops the timer first so elapsedSeconds is fixed before saveShapeResult reads it. Clearing
	 * awaitingResult keeps onResume from restarting the timer for a finished level.
	 */
	@Override
	public void onCompletionStarted(Shape shape, ArrayList<zalravik.tangram.geometry.Shape> shapeChildren) {
		if (timerEnabled) {
			timerHandler.removeCallbacks(timerTask);
		}
		saveShapeResult(shape, shapeChildren);
		RateNotifyPrefs.getInstance(this).incrementLevelFinishCount();
		setCheckButtonsEnabled(false);
		awaitingResult = false;
	}

	/**
	 * The pulse animation is used only until the player has pressed flip once, which
	 * FlipPersistPrefs records.
	 */
	@Override
	public void onFlippableChanged(boolean flippable) {
		flipButton.setEnabled(flippable);
		
		if (!FlipPersistPrefs.getInstance(this).isFlipPersisted()) {
			if (flippable) {
				flipButton.startAnimation(flipAnimation);
			} else {
				flipButton.clearAnimation();
			}
		}
	}
	
	@Override
	public void onPreviewStarted() {
		setCheckButtonsEnabled(false);
	}
	
	/**
	 * The timer text is updated through uiHandler.post rather than directly; a seconds value of 0
	 * leaves the text empty.
	 */
	@Override
	public void onLevelLoaded(final int seconds) {
		setCheckButtonsEnabled(false);
		setNavButtonsVisible(true);
		setLevelInfoVisible(false);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (timerEnabled) {
					timerText.setVisibility(View.VISIBLE);
					timerText.setText((seconds == 0) ? "" : GameActivity.formatTime(seconds));
				} else {
					timerText.setVisibility(View.GONE);
				}
					
			}
		});
	}
	
	@Override
	public void onPreviewEnded() {
		setCheckButtonsEnabled(true);
	}
	
	@Override
	public void onSnapshotTaken() {
		setCheckButtonsEnabled(false);
	}
	
	@Override
	public void onSnapshotRestored() {
		setCheckButtonsEnabled(true);
	}

	/**
	 * Restarts the count at zero. Its first tick shows 00:00, and the help buttons become usable
	 * again.
	 */
	@Override
	public void onLevelReset() {
		setCheckButtonsEnabled(true);
		setNavButtonsVisible(false);
		setLevelInfoVisible(true);
		elapsedSeconds = 0;
		
		if (timerEnabled) {
			timerText.setVisibility(View.VISIBLE);
			timerHandler.post(timerTask);
		} else {
			timerText.setVisibility(View.GONE);
		}
		
		awaitingResult = true;
	}
	
	/**
	 * The click sound plays before any action, including the dialog paths.
	 */
	@Override
	public void onClick(View view) {
		onSoundRequested(R.raw.button_function);
		switch (view.getId()) {
		case R.id.flip_btn:
			if (!FlipPersistPrefs.getInstance(this).isFlipPersisted()) {
				FlipPersistPrefs.getInstance(this).setFlipPersisted();
				flipButton.clearAnimation();
			}
			tangramView.flipSelectedPiece();
			break;
			
		case R.id.check_btn:
			// The first tap only sets the flag and opens dialog 1, whose OK starts the preview.
			// Because the flag is set before the dialog opens, the explanation appears once.
			if (TangramHelpPrefs.getInstance(getApplicationContext()).isFullSizeShapeKnown()) {
				tangramView.startPreview();
			} else {
				TangramHelpPrefs.getInstance(getApplicationContext()).setFullSizeShapeKnown();
				showDialog(1);
			}
			break;
			
		case R.id.solution_btn:
			// The first tap sets the flag and opens dialog 2, which consumes a solution only on
			// OK. Later taps consume one directly. The button is already disabled when the count
			// is zero or less.
			if (TangramHelpPrefs.getInstance(getApplicationContext()).isSolutionKnown()) {
				// consume one and process
				TangramHelpPrefs.getInstance(this).consumeSolution(currentShape.getId());
				updateSolutionCount();
				
				// do it
				tangramView.takeSnapshot();
			} else {
				TangramHelpPrefs.getInstance(getApplicationContext()).setSolutionKnown();
				showDialog(2);
			}
			break;
		
		case R.id.next_level_btn:
			// Wraps around: after the last shape it goes back to the first.
			if (shapeIndex == (shapes.size() - 1)) {
				shapeIndex = 0;
			} else {
				shapeIndex++;
			}
			
			levelInfoText.setText(categoryTitle + ": " + (shapeIndex + 1) + "/" + shapes.size());
			currentShape = shapes.get(shapeIndex);
			tangramView.loadLevel(currentShape);
			break;
			
		case R.id.retry_btn:
			tangramView.resetLevel();
			break;
			
		default:
			break;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // take intent params
        mode = getIntent().getIntExtra("key_mode_to_play", 1);
		shapesResId = getIntent().getIntExtra("key_category_shapes_res_data_id", 0);
		shapeIndex = getIntent().getIntExtra("key_shape_position_in_category", 0);
		categoryTitle = getIntent().getStringExtra("key_category_title_label");		
		
        if (mode == 1) { // regular
        	setContentView(R.layout.game_regular);
        } else {
        	setContentView(R.layout.game_expert);
        }
        
        app = (TangramApp) getApplication();
		
		shapes = app.getShapes(shapesResId);
		// shapeIndex must lie within the list, or get throws and the activity fails to start.
		currentShape = shapes.get(shapeIndex);
		
		initViews();
		
		// add banner
		adView = findViewById(R.id.adView);
		
		// init timer handler
		timerHandler = new Handler();
		// Each run shows the current count, then increments it and reposts itself one second
		// later, so it keeps going until removeCallbacks is called.
		timerTask = new Runnable() {
			@Override
			public void run() {
				timerText.setText(formatTime(elapsedSeconds));
				elapsedSeconds++;
				timerHandler.postDelayed(this, 1000);
			}
		};
		timerEnabled = GameSettings.getInstance(getApplicationContext()).isChallengeOptionOn();
				
		uiHandler = new Handler();
		flipAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_infinite);
		flipAnimation.setFillAfter(false); // to avoid scale up in the end of the "infinite"
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
    	adView.loadAd(adRequest);
    	
    	// add interstitial
    	interstitialAd = new InterstitialAd(this);
    	interstitialAd.setAdUnitId(getString(R.string.admob_unit_id));
    	
    	// Reloads only when an ad is closed.
    	interstitialAd.setAdListener(new AdListener() {
    		@Override
    		public void onAdClosed() {
    		    // Load the next interstitial.
    		    loadInterstitialAd();
    		}
    	});
    	
    	loadInterstitialAd();
    }
    
	/**
	 * Ids 1 and 2 match the showDialog calls in onClick. Both dialogs cannot be cancelled, so only
	 * their buttons close them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		
		switch(id) {
			case 1:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.check_full_size_shape_title);
				builder.setMessage(R.string.check_full_size_shape_msg);
				builder.setCancelable(false);
				builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onSoundRequested(R.raw.button_function);
						tangramView.startPreview();
					}
				});
				dialog = builder.create();
				break;
				
			case 2:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.show_solution_title);
				builder.setMessage(R.string.show_solution_msg);
				builder.setCancelable(false);
				builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same as the direct solution-button path: use up one solution, refresh
						// the count label, then show the solution snapshot.
						onSoundRequested(R.raw.button_function);
						// consume one and process
						TangramHelpPrefs.getInstance(getApplicationContext()).consumeSolution(currentShape.getId());
						updateSolutionCount();
						
						tangramView.takeSnapshot();
					}
				});
				builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining leaves the solution count unchanged.
						onSoundRequested(R.raw.button_function);
						// do nothing
					}
				});
				dialog = builder.create();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
    @Override
    protected void onDestroy() {
    	adView.destroy();
    	tangramView.stopAnimations();
    	super.onDestroy();
    }
    
    /**
     * Stops the timer without clearing elapsedSeconds, so a resumed level keeps counting from
     * where it stopped.
     */
    @Override
    protected void onPause() {
    	adView.pause();
    	// remove timers if any
    	if (timerEnabled) {
    		timerHandler.removeCallbacks(timerTask);
    	}
    	releaseSoundPlayer();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	adView.resume();
    	// return timers if any
    	if (timerEnabled && awaitingResult) {
    		timerHandler.post(timerTask);
    	}
    	initSoundPlayer();
    }
}
