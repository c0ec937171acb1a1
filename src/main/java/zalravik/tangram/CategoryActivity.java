/*
 * Main menu with four animated buttons. They lead to the regular or expert category grid (mode 1
 * or 2 in "key_mode_to_play"), to settings, or to a share chooser. Each onCreate counts toward a
 * rate prompt in RateNotifyPrefs until the prompt has been shown. onResume shows the rate dialog
 * once when the prefs allow it, then marks it shown. The click sound uses the same pattern as the
 * category grid: loaded in onStart, with its release scheduled in onStop.
 */
package zalravik.tangram;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import zalravik.tangram.engine.RateNotifyPrefs;
import zalravik.tangram.engine.GameSettings;
import zalravik.tangram.engine.SoundPlayer;

public class CategoryActivity extends Activity implements View.OnClickListener {
    private Button regularButton;
    private Button expertButton;
    private Button shareButton;
    private Button settingsButton;
    private SoundPlayer soundPlayer;
    private Handler handler;
    private Runnable releaseSoundRunnable;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (isFinishing()) {

        }
    }

    @Override
    public void onClick(View view) {
        // The sound plays before the switch, for any clicked view, including ids the switch does
        // not handle.
        playClickSound();

        switch (view.getId()) {
            case R.id.play_regular:
                Intent regularIntent = new Intent(getApplicationContext(), CategoriesActivity.class);
                // CategoriesActivity reads 1 as regular mode.
                regularIntent.putExtra("key_mode_to_play", 1);
                startActivity(regularIntent);
                break;
            case R.id.play_expert:
                Intent expertIntent = new Intent(getApplicationContext(), CategoriesActivity.class);
                // CategoriesActivity reads 2 as expert mode.
                expertIntent.putExtra("key_mode_to_play", 2);
                startActivity(expertIntent);
                break;
            case R.id.settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_extra_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                // Wrapping the send intent in a chooser makes the system ask which app to use each
                // time.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_apps_chooser_title)));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must precede setContentView, as Android rejects feature requests once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_menu);

        regularButton = findViewById(R.id.play_regular);
        expertButton = findViewById(R.id.play_expert);
        settingsButton = findViewById(R.id.settings);
        shareButton = findViewById(R.id.share);

        regularButton.setOnClickListener(this);
        expertButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        handler = new Handler();

        // Each button gets its own animation resource, started once here in onCreate.
        Animation mainMenu1Scale = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn1);
        regularButton.startAnimation(mainMenu1Scale);

        Animation mainMenu2Scale = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn2);
        expertButton.startAnimation(mainMenu2Scale);

        Animation mainMenu3Scale = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn3);
        settingsButton.startAnimation(mainMenu3Scale);

        Animation mainMenu4Scale = AnimationUtils.loadAnimation(this, R.anim.scale_infinite_btn4);
        shareButton.startAnimation(mainMenu4Scale);

        releaseSoundRunnable = new Runnable() {
            @Override
            public void run() {
                if (soundPlayer != null) {
                    soundPlayer.release();
                    soundPlayer = null;
                }
            }
        };

        // The count rises on every onCreate until the prompt is shown, so recreating the activity
        // also counts as a start.
        boolean isRateNotified = RateNotifyPrefs.getInstance(this).isRateNotified();

        if (!isRateNotified) {
            RateNotifyPrefs.getInstance(this).incrementStartGameCount();
        }
    }

    /**
     * Dialog id passed to showDialog and answered by onCreateDialog.
     */
    private static final int RATE_DIALOG = 1;

    /**
     * Activity keeps the dialog returned for an id and reuses it on later showDialog calls. An
     * unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case RATE_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.rate_market_title);
                builder.setMessage(R.string.rate_market_msg);
                // Not cancelable, so the dialog closes only through one of its two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        playClickSound();

                        // Starting the view intent can throw when no app handles it; the catch
                        // shows a toast instead of letting it crash.
                        try {
                            CategoryActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.launch_market_fail,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        playClickSound();
                    }
                });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isRateNotified = RateNotifyPrefs.getInstance(this).isRateNotified();

        if (!isRateNotified) {
            // Checked on each resume, so the prompt can appear when returning from another screen,
            // not only at launch.
            boolean isPromoteRate = RateNotifyPrefs.getInstance(this).shouldShowRatePrompt();

            if (isPromoteRate) {
                showDialog(RATE_DIALOG);

                // Marked right after showDialog, so later resumes skip the prompt and onCreate
                // stops counting starts.
                RateNotifyPrefs.getInstance(this).setRateNotified();
            }
        }
    }

    private static final long RELEASE_INTERVAL = 1000;

    @Override
    protected void onStart() {
        super.onStart();
        initSound();
    }

    @Override
    public void onStop() {
        super.onStop();
        scheduleSoundRelease();
    }

    /**
     * Cancels a pending release so a player kept across a brief stop is reused. A new one is
     * created and loaded only when none exists.
     */
    private void initSound() {
        handler.removeCallbacks(releaseSoundRunnable);

        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(this);
            soundPlayer.load(R.raw.button_common);
        }
    }

    /**
     * A non-finishing stop delays the release by RELEASE_INTERVAL, so returning quickly keeps the
     * loaded sound. A finishing stop releases it immediately.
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
     * Silent when sound is disabled or the player has already been released.
     */
    private void playClickSound() {
        if (GameSettings.getInstance(getApplicationContext()).isSoundEnabled()) {
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.button_common);
            }
        }
    }
}
