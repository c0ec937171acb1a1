/*
 * Settings screen that toggles the sound and timer flags in GameSettings and picks a piece style
 * index from 0 to 4 through a dialog of five icons. After confirmation it wipes stored solutions,
 * help counts and game progress. Button clicks play sounds through a SoundPlayer that exists only
 * between onResume and onPause. Dialog ids 2 and 3 tie the showDialog calls to onCreateDialog.
 */
package zalravik.tangram;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import zalravik.tangram.engine.GameProgressPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.SolutionStore;
import zalravik.tangram.engine.SoundPlayer;
import zalravik.tangram.engine.TangramHelpPrefs;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private Button pieceSelectorButton, soundsButton, timerButton, resetButton;
	private View pieceSelectionView;
	private ImageView pieceIcon1, pieceIcon2, pieceIcon3, pieceIcon4, pieceIcon5;
	private View.OnClickListener pieceClickListener;
	private SoundPlayer soundPlayer;
	
	/**
	 * Labels are set from the stored values before display, and each of the four buttons gets its
	 * own looping scale animation.
	 */
	private void initButtons() {		
		pieceSelectorButton = findViewById(R.id.pieces_selector);
		soundsButton = findViewById(R.id.sounds);
		timerButton = findViewById(R.id.timer);
		resetButton = findViewById(R.id.resetGame);
		
		pieceSelectorButton.setOnClickListener(this);
		soundsButton.setOnClickListener(this);
		timerButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		
		updateSoundsLabel();
		updateTimerLabel();
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn1);
		pieceSelectorButton.startAnimation(anim);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn2);
		soundsButton.startAnimation(anim);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn3);
		timerButton.startAnimation(anim);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn4);
		resetButton.startAnimation(anim);
	}
	
	/**
	 * The player is null after onPause, so clicks that arrive then stay silent.
	 */
	private void playSound(int soundResourceId) {
		if (GameSettings.getInstance(getApplicationContext()).isSoundEnabled() && soundPlayer != null) {
			soundPlayer.play(soundResourceId);
		}
	}
	
	private void updateSoundsLabel() {
		if (GameSettings.getInstance(getApplicationContext()).isSoundEnabled()) {
			soundsButton.setText(R.string.sounds_on);
		} else {
			soundsButton.setText(R.string.sounds_off);
		}
	}
	
	private void updateTimerLabel() {
		if (GameSettings.getInstance(getApplicationContext()).isChallengeOptionOn()) {
			timerButton.setText(R.string.timer_on);
		} else {
			timerButton.setText(R.string.timer_off);
		}
	}
	
	/**
	 * Clears the solution records, help counts and progress, but leaves the sound, timer and piece
	 * settings as they are.
	 */
	private void resetProgress() {
    	// reset progress
    	SolutionStore.getInstance(getApplicationContext()).clearAll();
    	TangramHelpPrefs.getInstance(getApplicationContext()).resetHelp();
    	GameProgressPrefs.getInstance(getApplicationContext()).reset();
	}
	
	@Override
	public void onClick(View view) {
		playSound(R.raw.button_common);
		switch(view.getId()) {
			case R.id.pieces_selector:
				showDialog(2);
				break;
				
			case R.id.sounds:
				// Reads the flag, stores its opposite, then relabels the button so the text
				// matches the stored value.
				boolean isSoundEnabled = GameSettings.getInstance(getApplicationContext()).isSoundEnabled();
				GameSettings.getInstance(getApplicationContext()).setSoundEnabled(!isSoundEnabled);
				updateSoundsLabel();
				break;
				
			case R.id.timer:
				boolean isTimerOn = GameSettings.getInstance(getApplicationContext()).isChallengeOptionOn();
				// GameActivity reads this flag only when it is created, so running levels keep
				// their current timer state.
				GameSettings.getInstance(getApplicationContext()).setChallengeOptionOn(!isTimerOn);
				updateTimerLabel();
				break;
				
			case R.id.resetGame:
				showDialog(3);
				break;
				
			default:
				break;
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		initButtons();
		
		// Inflated once and reused as the body of dialog 2.
		pieceSelectionView = LayoutInflater.from(this).inflate(R.layout.pieces_selection, null);
		pieceIcon1 = pieceSelectionView.findViewById(R.id.pieces_icon_1);
		pieceIcon2 = pieceSelectionView.findViewById(R.id.pieces_icon_2);
		pieceIcon3 = pieceSelectionView.findViewById(R.id.pieces_icon_3);
		pieceIcon4 = pieceSelectionView.findViewById(R.id.pieces_icon_4);
		pieceIcon5 = pieceSelectionView.findViewById(R.id.pieces_icon_5);
		
		// Icon 1 maps to piece style 0, and so on up to icon 5 for style 4. Picking the style
		// already stored only closes the dialog; any other pick stores the new index first. The
		// dialog is dismissed in both cases.
		pieceClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				playSound(R.raw.button_function);
				switch(view.getId()) {
					case R.id.pieces_icon_1:
						if (GameSettings.getInstance(getApplicationContext()).getPiecesSelection()
								== 0) {
							dismissDialog(2);
							break;
						} else {
							GameSettings.getInstance(getApplicationContext()).setPiecesSelection(0);
						}
						dismissDialog(2);
						break;
					
					case R.id.pieces_icon_2:
						if (GameSettings.getInstance(getApplicationContext()).getPiecesSelection() 
								== 1) {
							dismissDialog(2);
							break;
						} else {
							GameSettings.getInstance(getApplicationContext()).setPiecesSelection(1);
						}
						dismissDialog(2);
						break;
						
					case R.id.pieces_icon_3:
						if (GameSettings.getInstance(getApplicationContext()).getPiecesSelection() 
								== 2) {
							dismissDialog(2);
							break;
						} else {
							GameSettings.getInstance(getApplicationContext()).setPiecesSelection(2);
						}
						dismissDialog(2);
						break;
						
					case R.id.pieces_icon_4:
						if (GameSettings.getInstance(getApplicationContext()).getPiecesSelection()
								== 3) {
							dismissDialog(2);
							break;
						} else {
							GameSettings.getInstance(getApplicationContext()).setPiecesSelection(3);
						}
						dismissDialog(2);
						break;
						
					case R.id.pieces_icon_5:
						if (GameSettings.getInstance(getApplicationContext()).getPiecesSelection()
								== 4) {
							dismissDialog(2);
							break;
						} else {
							GameSettings.getInstance(getApplicationContext()).setPiecesSelection(4);
						}
						dismissDialog(2);
						break;
						
					default:
						break;
				}
			}
		};
		
		pieceIcon1.setOnClickListener(pieceClickListener);
		pieceIcon2.setOnClickListener(pieceClickListener);
		pieceIcon3.setOnClickListener(pieceClickListener);
		pieceIcon4.setOnClickListener(pieceClickListener);
		pieceIcon5.setOnClickListener(pieceClickListener);
    }
    
    /**
     * Id 2 builds the piece picker around the inflated icon view; id 3 asks to confirm a reset.
     * Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	AlertDialog.Builder builder;
    	
    	switch(id) {
    		case 2:
    			builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.pieces_selector);
    			builder.setView(pieceSelectionView);
    			dialog = builder.create();
    			break;
    			
    		case 3:
    			builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.reset_progress);
    			builder.setMessage(R.string.reset_progress_warning);
    			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Reset runs right away on OK, with no further prompt.
    					playSound(R.raw.button_common);
						resetProgress();
    				}
    			});
    			builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					playSound(R.raw.button_common);
    					// do nothing
    				}
    			});
    			dialog = builder.create();
    			break;
    	}
    	
    	return dialog;
    }
    
    /**
     * The player is released here and rebuilt in onResume.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	if (soundPlayer != null) {
    		soundPlayer.release();
    		soundPlayer = null;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Loads both click sounds used on this screen: button_common for buttons and dialogs,
    	// button_function for the piece icons.
    	soundPlayer = new SoundPlayer(this);
		soundPlayer.load(R.raw.button_function);
		soundPlayer.load(R.raw.button_common);
    }
}
