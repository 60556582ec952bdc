/*
 * Main settings menu: loads the preference layout, hides the shop entry when the G+ feature flag
 * is off, and opens a sub-screen, the high score table or the shop when a known key is tapped.
 * Each launched screen receives the game context extras copied by putOtherExtras. The PREFIX extra
 * defaults to EMPTY, so later screens always get a non-null prefix. The public constants are the
 * intent extra keys shared with those screens.
 */
package com.quameto.android.solitaires;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

public class ThemedPreferences_ad extends PreferenceActivity {
  public static final String CGA_RUN = "CGARun";
  public static final String EMPTY = "EMPTY";
  public static final String BACKS_PRESENT = "BACKS_PRESENT";
  public static final String SCREEN_WIDTH = "SCREEN_WIDTH";
  public static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
  public static final String PREFIX = "PREFIX";
  public static final String CARDSET_NAME = "CARDSET_NAME";
  public static final String LAYOUT = "Layout";
  public static final String PREF_ID = "prefId";
  public static final String DEF_COLOR = "defColor";
  public static final String CARDS_SIZE = "CARDS_SIZE";
  public static final String IS_FREECELL = "IS_FREECELL";
  public static final String URL = "URL";
  String _prefix;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, hence before super.onCreate and
    // setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    _prefix = getIntent().getStringExtra(PREFIX);
    if (_prefix == null) {
      _prefix = EMPTY;
    }
    addPreferencesFromResource(R.xml.themedprefs_ad);
    // The custom list layout has no system title bar, so its title TextView shows the activity
    // title instead.
    this.setContentView(R.layout.list);
    TextView title = (TextView) this.findViewById(R.id.title);
    title.setText(this.getTitle());
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    CardAppConfig.FeaturesConfig featuresConfig = CardGameApplication.appConfig.getFeaturesConfig();
    boolean gPlusEnabled = featuresConfig.gPlusEnabled;
    // With the flag off, the shop entry is removed from the ps_main screen, so its click branch
    // below cannot fire.
    if (!gPlusEnabled) {
      PreferenceScreen mPS = (PreferenceScreen) findPreference("ps_main");
      Preference shop = findPreference("shop");
      mPS.removePreference(shop);
    }
  }

  /**
   * Copies the game context into the next screen's intent, defaulting to 480 by 320 when no size
   * was passed.
   */
  private void putOtherExtras(Intent intent) {
    Intent thisIntent = getIntent();
    intent.putExtra(PREFIX, _prefix);
    intent.putExtra(CGA_RUN, thisIntent.getBooleanExtra(CGA_RUN, false));
    intent.putExtra(
        SCREEN_WIDTH, thisIntent.getIntExtra(SCREEN_WIDTH, 480));
    intent.putExtra(
        SCREEN_HEIGHT, thisIntent.getIntExtra(SCREEN_HEIGHT, 320));
    intent.putExtra(IS_FREECELL, thisIntent.getBooleanExtra(IS_FREECELL, false));
    intent.putExtra(BACKS_PRESENT,thisIntent.getBooleanExtra(BACKS_PRESENT, false));

    // An instance of the target already in the task is reused and the activities above it are
    // cleared, instead of a new copy being stacked.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }
  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference p) {
    // True means the tap was handled here. False, including for keys that have no branch or are
    // null, leaves the default preference behaviour in place.
    boolean retval = false;
    String key = p.getKey();

    if (key != null) {
      // The four sub-screen keys all open ThemedPreferencesExecutor and differ only in the
      // preference XML passed under LAYOUT.
      if (key.equals("ps_opt")) {
        Intent intent = new Intent(this, ThemedPreferencesExecutor.class);
        intent.putExtra(LAYOUT, R.xml.pref_opts);
        putOtherExtras(intent);
        this.startActivity(intent);
        retval = true;
      } else if (key.equals("ps_app")) {
        Intent intent = new Intent(this, ThemedPreferencesExecutor.class);
        intent.putExtra(LAYOUT, R.xml.pref_app);
        putOtherExtras(intent);
        this.startActivity(intent);
        retval = true;
      } else if (key.equals("ps_other")) {
        Intent intent = new Intent(this, ThemedPreferencesExecutor.class);
        intent.putExtra(LAYOUT, R.xml.pref_other);
        putOtherExtras(intent);
        this.startActivity(intent);
        retval = true;
      } else if (key.equals("backupmenu")) {
        Intent intent = new Intent(this, ThemedPreferencesExecutor.class);
        intent.putExtra(LAYOUT, R.xml.pref_backup);
        putOtherExtras(intent);
        this.startActivity(intent);
        retval = true;
      } else if (key.equals("hiscore")) {
        Intent i = new Intent(this, HighScoreTable.class);
        putOtherExtras(i);
        this.startActivity(i);
        retval = true;
      } else if (key.equals("shop")) {
        Intent i = new Intent(this, ShopActivity.class);
        putOtherExtras(i);
        this.startActivity(i);
        retval = true;
      }
    }
    return retval;
  }

  @Override
  protected void onPause() {
    super.onPause();
    this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void finalize() {}

  @Override
  protected void onResume() {
    super.onResume();
    // Fades this screen in when it returns to the foreground, matching the fade used in onPause.
    this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
}
