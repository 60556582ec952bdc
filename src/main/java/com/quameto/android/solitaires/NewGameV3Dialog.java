/*
 * Runs a bottom-anchored new-game panel whose activity hosts a NewGameV3ViewModel, which is kept
 * weakly across activity instances so an inflated panel can be reused. The view model inflates the
 * root layout asynchronously, routes every click from buttons bound through MaterialButtonViewById
 * to one handler, and inflates the options page lazily, trimming its controls by the D flags.
 * Choices live in static fields and a shared InitialGameState; they are loaded from preferences
 * once, until starting or replaying a game clears prefsLoaded. Starting a game stores the choices
 * and finishes with a result code, unless a rating-loss warning is shown first.
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.ColorUtils;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.quameto.android.freecell.R;

import java.lang.ref.WeakReference;

public class NewGameV3Dialog extends ActivityX {
    /**
     * Holds the view model only weakly, so a later activity can reuse the inflated panel while it
     * is still reachable; once it has been collected, onCreate builds and inflates a new one.
     */
    private static WeakReference<NewGameV3ViewModel> dialogCache = new WeakReference<>(null);

    /**
     * Strong reference for this activity's lifetime, which keeps the cached view model alive while
     * the activity exists.
     */
    private NewGameV3ViewModel dialog;
    /**
     * Non-null only between the first and second back press when no game is in progress;
     * onBackPressed uses it as the "armed" flag.
     */
    private Toast toast;
    /**
     * Static, so every view model instance edits and stores the same game options.
     */
    private static final InitialGameState initialGameState = new InitialGameState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reusing a cached view model only attaches it: its root view already exists, so
        // attachActivity shows it at once. A new one must attach first and then inflate, and
        // initStateForRoot runs from the inflation callback.
        dialog = dialogCache.get();
        if (dialog != null) {
            dialog.attachActivity(this);
        } else {
            dialog = new NewGameV3ViewModel();
            dialogCache = new WeakReference<>(dialog);
            dialog.attachActivity(this);
            dialog.inflateAsync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With prefsLoaded set, this calls storeParams with forExit true, which returns before
        // writing anything.
        dialog.savePersistentState();
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        dialog.detachActivity(this);
        super.onDestroy();
    }

    @Override
    @SuppressLint("ShowToast")
    public void onBackPressed() {
        // With a game in progress, back closes the panel and returns to it; otherwise there is
        // nothing behind the panel, so leaving the app takes two presses.
        if (CardGameApplication.getSolitaireStat().isGameInProgress()) {
            super.onBackPressed();
        } else {
            if (toast == null) {
                toast = Toast.makeText(CardGameApplication.getAppContext(), getText(R.string.pressBackSecondTime), Toast.LENGTH_LONG);
                toast.show();

                // Disarms the second press after 4000 ms by clearing the toast field. The check
                // skips a toast already consumed by the second press, or one shown since.
                Toast shown = toast;
                getHandler().postDelayed(()->{
                    if (toast == shown) {
                        toast.cancel();
                        toast = null;
                    }
                }, 4000);
            } else {
                toast.cancel();
                toast = null;
                // Second press while armed sends the whole task to the background instead of
                // finishing, so the panel is still there on return.
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Root layout type that animates its own size changes, so the panel slides and stretches into
     * place instead of jumping.
     */
    public static class AnimatableLayout extends LinearLayout {
        /**
         * Every animation in this file goes through here with a 300 ms duration.
         */
        static void go(ViewPropertyAnimator animator) {
            animator.setDuration(300).start();
        }

        public AnimatableLayout(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public AnimatableLayout(Context context, AttributeSet attributeSet, int style) {
            super(context, attributeSet, style);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Repeat layouts with unchanged size must not restart the animation.
            if (width == oldWidth && height == oldHeight) {
                return;
            }

            // Width 0 means the view has not been measured yet. Without hardware acceleration the
            // change is applied without animation.
            if (width != 0 && isHardwareAccelerated()) {
                ViewPropertyAnimator animator = null;

                // Growth in height starts the layout shifted down by the difference and slides it
                // up to rest. On first layout oldHeight is 0, so the panel rises from a full
                // height below.
                if (height > oldHeight) {
                    setTranslationY(height - oldHeight);
                    animator = animate().translationY(0);
                }

                if (oldWidth != width) {
                    // Starts at the old width's scale and eases to 1, clamped to 0.8–1.25. For
                    // example, 400 to 500 gives 0.8; 600 to 400 gives 1.5, clamped to 1.25; and
                    // the first layout (oldWidth 0) gives 0, clamped to 0.8.
                    setScaleX(Math.min(1.25f, Math.max(0.8f, (float)oldWidth/width)));

                    // Both effects share one animator when height and width change together, so
                    // they run in step.
                    if (animator == null) {
                        animator = animate();
                    }

                    animator.scaleX(1.0f);
                }

                if (animator != null) {
                    go(animator);
                }
            }
        }

        /**
         * Runs its action whether the animation finishes or is cancelled, so cleanup such as
         * hiding a group and resetting translation is not skipped.
         */
        static class OnAnimationEndListener implements Animator.AnimatorListener {
            private final Runnable action;

            OnAnimationEndListener(Runnable action) {
                this.action = action;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                action.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                action.run();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }
    }

    /**
     * Owns the panel's views and option state for as long as it stays cached, and is reattached to
     * each new activity. Static fields keep option values and colours for the life of the process,
     * independent of which instance is cached.
     */
    static class NewGameV3ViewModel extends ViewModelX<AnimatableLayout> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        /**
         * Guards loadPrefs: set after loading, and cleared when a game is started or replayed so
         * the next panel rereads what was stored.
         */
        private static boolean prefsLoaded;
        /**
         * Background colour read from the inflated layout, used when the options are collapsed.
         */
        private static int collapsedBackground;
        /**
         * Overlay colour composited over the collapsed colour, used when the options are expanded.
         */
        private static int expandedBackground;
        /**
         * Current score passed in the intent as "curScore"; handleRestartButton refuses a replay
         * when it is positive after Vegas scoring.
         */
        private static int scores;
        private static int pickerColorNormal;
        private static int pickerColorError;
        /**
         * Vegas state of the loaded settings, combined with the "freecellscoringOn" preference;
         * gates the replay refusal.
         */
        private static boolean _isLastGameScoringVegas;
        /**
         * Holds the view id of the selected preset-mode button, not an enum; storeParams and
         * loadPrefs translate it to and from PresetMode.
         */
        private static int presetMode = R.id.radioByDifficulty;
        /**
         * Zero-based index into _difficultyLevels and the seek bar progress; stored as this plus
         * one.
         */
        private static int _difficultyLevel = 3;
        private static String[] _difficultyLevels;
        /**
         * Every inflation uses this themed context, so the layouts pick up SolitaireNewGameTheme
         * no matter which activity is attached.
         */
        private final Context themedContext = new ContextThemeWrapper(CardGameApplication.getAppContext(), R.style.SolitaireNewGameTheme);

        /**
         * Non-null only while the options page is being inflated; it doubles as an "inflation
         * pending" flag.
         */
        private AsyncLayoutInflater asyncInflater;
        private AnimatableLayout rootLayout;
        private final ViewById<ScrollView> scrollable = new ViewById<>(R.id.scrollable);
        private final ViewById<FrameLayout> presetPicker = new ViewById<>(R.id.pickerFrame);
        private final MaterialButtonViewById buttonReplay = new MaterialButtonViewById(R.id.buttonReplay);
        private final MaterialButtonViewById buttonGameOptions = new MaterialButtonViewById(R.id.buttonGameOptions);
        private final MaterialButtonViewById buttonGameDeal = new MaterialButtonViewById(R.id.buttonGameDeal);
        private final MaterialButtonViewById buttonReviewAction = new MaterialButtonViewById(R.id.button_review_action);
        private final MaterialButtonViewById buttonReviewClose = new MaterialButtonViewById(R.id.button_review_close);
        private final ViewById<View> dealGroup = new ViewById<>(R.id.dealGroup);
        private final ViewById<View> reviewGroup = new ViewById<>(R.id.reviewGroup);
        private final ViewById<View> warningGroup = new ViewById<>(R.id.warningGroup);
        private final ViewById<TextView> warningText = new ViewById<>(R.id.warningText);
        private final MaterialButtonViewById confirmDeal = new MaterialButtonViewById(R.id.confirmDeal);
        private final MaterialButtonViewById undoDeal = new MaterialButtonViewById(R.id.cancelDeal);
        private final ViewById<MaterialButtonToggleGroup> radiosShuffleType = new ViewById<>(R.id.radiosShuffleType);
        /**
         * Not final: filterControlsBySolitaireType sets these rows to null when the game type
         * hides them, and later code checks for null before touching them.
         */
        private ViewById<MaterialButtonToggleGroup> radiosDealBy = new ViewById<>(R.id.radiosDealBy);
        private ViewById<MaterialButtonToggleGroup> radiosScoringType = new ViewById<>(R.id.radiosScoringType);
        private final MaterialButtonViewById radioCard1 = new MaterialButtonViewById(R.id.radioCard1);
        private final MaterialButtonViewById radioCard2 = new MaterialButtonViewById(R.id.radioCard2);
        private final MaterialButtonViewById radioCard3 = new MaterialButtonViewById(R.id.radioCard3);
        private final MaterialButtonViewById radioCard4 = new MaterialButtonViewById(R.id.radioCard4);
        private final MaterialButtonViewById radioVegas = new MaterialButtonViewById(R.id.radioVegas);
        private final MaterialButtonViewById radioStandard = new MaterialButtonViewById(R.id.radioStandard);
        private final MaterialButtonViewById radioRandomPreset = new MaterialButtonViewById(R.id.radioRandomPreset);
        private final MaterialButtonViewById radioPresetByNumber = new MaterialButtonViewById(R.id.radioPresetByNumber);
        private MaterialButtonViewById radioByDifficulty = new MaterialButtonViewById(R.id.radioByDifficulty);
        private final MaterialButtonViewById radioIncremental = new MaterialButtonViewById(R.id.radioIncremental);
        private ViewById<SeekBar> seekBarDifficulty = new ViewById<>(R.id.seekBarDifficulty);
        private ViewById<TextView> textDifficulty = new ViewById<>(R.id.textDifficulty);
        private ViewById<TextView> textDealBy = new ViewById<>(R.id.textDealBy);
        private final ViewById<TextView> textPresets = new ViewById<>(R.id.textPresets);
        private final ViewById<TextView> textSelectedPreset = new ViewById<>(R.id.textSelectedPreset);
        private ViewById<TextView> textGameType = new ViewById<>(R.id.textGameType);
        private final ViewById<EditText> picker = new ViewById<>(R.id.editPreset);

        /**
         * The inflated options page; null until the first expansion finishes inflating.
         */
        private FlexboxLayout extendedOptions;

        @Override
        public void finishActivityWithResult(int result) {
            super.finishActivityWithResult(result);
            // Suppresses the activity's exit transition so the panel's own animations are the only
            // motion.
            getAttachedActivity().overridePendingTransition(0, 0);
        }

        /**
         * Binding means each ViewById looks up its view under root and keeps it; later get() calls
         * without a parent rely on this having run first.
         */
        private void initBindings(View root, ViewById<?> ... views) {
            for (ViewById<?> id: views) {
                id.get(root);
            }
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.buttonReplay) {
                handleRestartButton();
            } else if (id == R.id.buttonGameDeal) {
                handleNewGameButton(true);
            } else if (id == R.id.buttonGameOptions) {
                onGameOptionsClick();
            } else if (id == R.id.radioCard1) {
                updateDealBy(1);
            } else if (id == R.id.radioCard2) {
                updateDealBy(2);
            } else if (id == R.id.radioCard3) {
                updateDealBy(3);
            } else if (id == R.id.radioCard4) {
                updateDealBy(4);
            } else if (id == R.id.radioStandard) {
                // Switching back to standard scoring re-applies the picker state for the
                // remembered preset mode, which Vegas had hidden.
                updateScoringAsCustom(false);
                updatePresetValueControlsForMode(presetMode);
            } else if (id == R.id.radioVegas) {
                updateScoringAsCustom(true);
                // Passing the difficulty mode here only forces the preset picker closed with its
                // value applied; presetMode itself is left unchanged.
                updatePresetValueControlsForMode(R.id.radioByDifficulty);
            } else if (id == R.id.radioRandomPreset ||
                    id == R.id.radioByDifficulty ||
                    id == R.id.radioPresetByNumber ||
                    id == R.id.radioIncremental) {
                selectPresetMode(id);
            } else if (id == R.id.confirmDeal) {
                // Ticking the checkbox stores "noRatingWarning", which makes handleNewGameButton
                // skip this warning from now on.
                AppCompatCheckBox doNotShowWarning = warningGroup.get().findViewById(R.id.checkDisableWarning);
                if (doNotShowWarning.isChecked()) {
                    CardGameApplication.getAppPrefsEditor().putBoolean("noRatingWarning", true).apply();
                }

                // false skips the abandonment check, since the user has just confirmed the
                // warning.
                handleNewGameButton(false);
            } else if (id == R.id.cancelDeal) {
                // Declining the warning closes the panel and keeps the current game.
                finishActivityWithResult(Activity.RESULT_CANCELED);
            } else if (id == R.id.button_review_action) {
                final DrivenReviewsModel drivenReviewsModel = DrivenReviewsModel.drivenReviewsModel;

                // The numeric action codes are passed to DrivenReviewsModel as they are; both
                // review buttons close the panel afterwards.
                drivenReviewsModel.reportUserAction(getAttachedActivity(), 1);
                drivenReviewsModel.launchReviewAction(getAttachedActivity());
                hideReviewPanel();
            } else if (id == R.id.button_review_close) {
                DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 2);
                hideReviewPanel();
            }
        }

        private void onGameOptionsClick() {
            // Toggles: a hidden scroll area means this click expands the options.
            final boolean expand = scrollable.get().getVisibility() == View.GONE;
            if (expand) {
                showExtendedOptions(true);
            } else {
                final int h = scrollable.get().getHeight();
                // A zero height has nothing to animate, so the section is hidden at once and the
                // case is reported as a non-fatal error.
                if (AdWhirlUtil.NonFatalError.checkAndReportIf(h == 0)) {
                    showExtendedOptions(false);
                } else {
                    // Slides the whole panel down by the options height, then hides the options
                    // and resets the translation. The panel is now shorter, so it lands in place
                    // while the deal row fades in from half opacity.
                    AnimatableLayout.go(rootLayout.animate().translationY(h).setListener(new AnimatableLayout.OnAnimationEndListener(() -> {
                        showExtendedOptions(false);
                        dealGroup.get().setAlpha(0.5f);
                        AnimatableLayout.go(dealGroup.get().animate().alpha(1.0f));
                        rootLayout.setTranslationY(0);
                        // The view's ViewPropertyAnimator is reused, so the listener must be
                        // cleared; otherwise later animate() calls, including those from
                        // onSizeChanged, would run this collapse again.
                        rootLayout.animate().setListener(null);
                    })));
                }
            }

            // Remembered so the next panel opens in the same state; initStateForRoot reads this
            // preference with a default of true.
            CardGameApplication.getAppPrefsEditor().putBoolean("freecelloptionsSectionExpanded", expand).apply();
        }

        /**
         * Same slide-then-hide sequence as collapsing the options, applied to the review group.
         */
        private void hideReviewPanel() {
            int h = reviewGroup.get().getHeight();
            AnimatableLayout.go(rootLayout.animate().translationY(h).setListener(new AnimatableLayout.OnAnimationEndListener(() -> {
                reviewGroup.get().setVisibility(View.GONE);
                dealGroup.get().setAlpha(0.5f);
                AnimatableLayout.go(dealGroup.get().animate().alpha(1.0f));
                rootLayout.setTranslationY(0);
                rootLayout.animate().setListener(null);
            })));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress inside updateDifficultyLevel calls back here with the same value, and
            // the equality check there ends that loop.
            updateDifficultyLevel(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        private MaterialButtonViewById getPresetButtonByMode() {
            // Maps the stored button id back to its binding; any unrecognised id falls back to the
            // random-preset button.
            return presetMode == R.id.radioByDifficulty ? radioByDifficulty :
                   presetMode == R.id.radioPresetByNumber ? radioPresetByNumber :
                   presetMode == R.id.radioIncremental ? radioIncremental : radioRandomPreset;
        }

        private void updatePresetValueControlsForMode(int newMode) {
            // Modes that use a typed preset number need the picker. If it was already open and the
            // user taps the same mode again, the tap closes it and applies the value.
            if (newMode == R.id.radioPresetByNumber || newMode == R.id.radioIncremental) {
                boolean shown = showPresetPicker();
                if (!shown && presetMode == newMode) {
                    hidePresetPickerWithApply();
                }
            } else {
                hidePresetPickerWithApply();
            }
        }

        private void selectPresetMode(int newMode) {
            // Must run before presetMode is updated, because the re-tap check compares newMode
            // with the previous mode.
            updatePresetValueControlsForMode(newMode);
            presetMode = newMode;
            updatePresetModeControls();
        }

        private void updatePresetModeControls() {
            // radioByDifficulty is null when the game type removes the difficulty controls, and
            // then those controls are skipped.
            if (radioByDifficulty != null) {
                final int visibility = presetMode == R.id.radioByDifficulty ? View.VISIBLE : View.GONE;
                seekBarDifficulty.get().setVisibility(visibility);
                textDifficulty.get().setVisibility(visibility);

                if (visibility == View.VISIBLE) {
                    final ScrollView scrollView = scrollable.get();
                    // The first post waits for the layout that follows the visibility change, so
                    // fullScroll sees the new content; the nested post focuses the seek bar after
                    // the scroll.
                    scrollView.post(() -> {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        scrollView.post(seekBarDifficulty.get()::requestFocus);
                    });
                }
            }

            checkSinglePresetButton(getPresetButtonByMode());

            // The chosen preset number is shown only for the number and incremental modes, and
            // never under Vegas scoring.
            final boolean hasSelectedPresetMode = !initialGameState.isVegas && isCustomPresetMode();
            textSelectedPreset.get().setVisibility(hasSelectedPresetMode ? View.VISIBLE : View.GONE);
            if (hasSelectedPresetMode) {
                updateSelectedPreset();
            }
        }

        /**
         * Buttons are matched by identity, so exactly the selected one ends up checked. Null
         * entries, such as a removed difficulty button, are skipped.
         */
        private void checkSingleButtonInGroup(MaterialButtonViewById selectedButton, MaterialButtonViewById ... group) {
            for (ViewById id: group) {
                if (id == selectedButton) {
                    selectedButton.get().setChecked(true);
                } else if (id != null) {
                    ((MaterialButton) id.get()).setChecked(false);
                }
            }
        }

        private void checkSinglePresetButton(MaterialButtonViewById button) {
            checkSingleButtonInGroup(
                    button,
                    radioRandomPreset,
                    radioPresetByNumber,
                    radioByDifficulty,
                    radioIncremental
            );
        }

        /**
         * Stores the count first, so the refresh below derives the checked button from state.
         */
        private void updateDealBy(int dealBy) {
            initialGameState.dealBy = dealBy;
            updateDealBy();
        }

        private void updateDealBy() {
            // Counts of 2, 3 and 4 map to their buttons; any other value, including an unset 0,
            // checks the one-card button.
            checkSingleButtonInGroup(
                    initialGameState.dealBy == 2 ? radioCard2 :
                    initialGameState.dealBy == 3 ? radioCard3 :
                    initialGameState.dealBy == 4 ? radioCard4 : radioCard1,

                    radioCard1, radioCard2, radioCard3, radioCard4);
        }

        private void updateScoringAsCustom(boolean isVegasMode) {
            // One flag drives both modes, because the same button serves as Vegas scoring or, in
            // pyramid, the "simple" mode; the checked button follows either flag.
            initialGameState.isVegas = isVegasMode;
            initialGameState.pyramidSimple = isVegasMode;
            updatePresetOptionsByScoring();
        }

        private void updatePresetOptionsByScoring() {
            checkSingleButtonInGroup(
                    initialGameState.isVegas || initialGameState.pyramidSimple ? radioVegas : radioStandard,
                    radioStandard, radioVegas
            );

            // Only when D.klondikeGame is set does scoring also lock the preset controls;
            // otherwise only the scoring buttons are updated.
            if (!D.klondikeGame) {
                return;
            }

            // Vegas only shows random as checked and leaves presetMode untouched, so the user's
            // real choice comes back when scoring returns to standard.
            if (initialGameState.isVegas && presetMode != R.id.radioRandomPreset) { // force to common suggest mode
                updatePresetModeControls();
                checkSinglePresetButton(radioRandomPreset);
            }

            final boolean shouldEnable = !initialGameState.isVegas;
            // Enabled state is changed only when it differs, using textPresets as the reference
            // for the whole group.
            if (textPresets.get().isEnabled() != shouldEnable) {
                textPresets.get().setEnabled(shouldEnable);
                radioRandomPreset.get().setEnabled(shouldEnable);
                radioByDifficulty.get().setEnabled(shouldEnable);
                radioPresetByNumber.get().setEnabled(shouldEnable);
                radioIncremental.get().setEnabled(shouldEnable);
                seekBarDifficulty.get().setEnabled(shouldEnable);
                textDifficulty.get().setEnabled(shouldEnable);
            }

            // Restores the check on the remembered mode that the Vegas branch had visually
            // replaced with random.
            if (shouldEnable && presetMode != R.id.radioRandomPreset) {
                // return to last selected configuration
                checkSinglePresetButton(getPresetButtonByMode());
            }
        }

        private void updateDifficultyLevel(int difficultyLevel) {
            // Early return stops the loop through setProgress and onProgressChanged, and skips
            // redundant redraws.
            if (_difficultyLevel == difficultyLevel) {
                return;
            }

            _difficultyLevel = difficultyLevel;
            updateDifficultyLevel();
        }

        private void updateDifficultyLevel() {
            // Label and seek bar share the zero-based index; the seek bar maximum is the array
            // length minus one, so each position has a label.
            textDifficulty.get().setText(_difficultyLevels[_difficultyLevel]);
            seekBarDifficulty.get().setProgress(_difficultyLevel);
        }

        /**
         * A fixed width equal to the widest label keeps the slider from shifting as the label text
         * changes length.
         */
        private void stretchTextDifficultyView() {
            // determine suitable size
            textDifficulty.get().setSingleLine();
            int maxWidth = getMaxStringWidth(textDifficulty.get(), _difficultyLevels);
            textDifficulty.get().setWidth(maxWidth);
        }

        private int getMaxStringWidth(TextView textView, String[] strings) {
            int maxWidth = 0;
            // A Paint set to the view's typeface and size measures each label as it will be drawn.
            // The result is the widest text bounds plus horizontal padding, so an empty array
            // yields only the padding.
            Paint paint = new Paint();
            Rect bounds = new Rect();

            paint.setTypeface(textView.getTypeface());
            final float textSize = textView.getTextSize();
            paint.setTextSize(textSize);

            for (String word : strings) {
                paint.getTextBounds(word, 0, word.length(), bounds);
                maxWidth = Math.max(maxWidth, bounds.width());
            }

            return maxWidth + textView.getPaddingLeft() + textView.getPaddingRight();
        }

        @SuppressLint("SetTextI18n")
        private void updateSelectedPreset() {
            // While the picker is open it already shows the number, so the label is hidden to
            // avoid showing it twice.
            if (presetPicker.get().getVisibility() == View.VISIBLE) {
                textSelectedPreset.get().setVisibility(View.GONE);
            } else {
                textSelectedPreset.get().setVisibility(View.VISIBLE);
                // Label text is the preset string resource followed directly by the current seed.
                textSelectedPreset.get().setText(CardGameApplication.getAppContext().getString(R.string.preset) + initialGameState.seed);
            }
        }

        private void initExtendedOptions() {
            // A pending inflation makes repeated expand clicks do nothing; the callback clears the
            // flag, and showExtendedOptions stops calling here once extendedOptions is set.
            if (asyncInflater != null) {
                return;
            }

            asyncInflater = new AsyncLayoutInflater(themedContext);
            asyncInflater.inflate(R.layout.boeing_new_game, scrollable.get(), (view, resid, parent) -> {
                // Filtering runs before binding, so removed rows are already null and
                // initOptionsPage's null checks skip them.
                filterControlsBySolitaireType(extendedOptions = (FlexboxLayout) view);
                asyncInflater = null;

                scrollable.get().addView(extendedOptions);
                initOptionsPage(extendedOptions);
                onExtendedOptionsReady();
            });
        }

        private void onExtendedOptionsReady() {
            // After the page is ready or re-shown, the number picker reopens for number mode
            // unless Vegas scoring is active.
            if (presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas) {
                showPresetPicker();
            }

            if (presetMode == R.id.radioByDifficulty) {
                updatePresetModeControls();
            }
        }

        private void showExtendedOptions(boolean show) {
            if (show) {
                scrollable.get().setBackgroundColor(expandedBackground);
                dealGroup.get().setBackgroundColor(expandedBackground);
                buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_less);
                scrollable.get().setVisibility(View.VISIBLE);

                // The first expansion inflates the page asynchronously and runs
                // onExtendedOptionsReady from the callback; later expansions run it directly.
                if (extendedOptions == null) {
                    initExtendedOptions();
                } else {
                    onExtendedOptionsReady();
                }
            } else {
                scrollable.get().setBackgroundColor(collapsedBackground);
                dealGroup.get().setBackgroundColor(collapsedBackground);
                buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_more);
                scrollable.get().setVisibility(View.GONE);
            }

            ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) buttonGameOptions.get().getLayoutParams();
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) buttonGameDeal.get().getLayoutParams();
            // The options and deal buttons get a top margin equal to the options button's bottom
            // margin, unless the options are collapsed and the replay button is showing.
            int marginTop = show || buttonReplay.get().getVisibility() != View.VISIBLE ? lp1.bottomMargin : 0;
            lp1.topMargin = marginTop;
            lp2.topMargin = marginTop;
        }

        private void initOptionsPage(View opts) {
            // Each bind-then-refresh pair must run in this order, because the update methods read
            // views only through get().
            if (radiosDealBy != null) {
                initBindings(radiosDealBy.get(opts), radioCard1, radioCard2, radioCard3, radioCard4);
                updateDealBy();
            }

            initBindings(opts, textPresets, textSelectedPreset);

            initBindings(radiosShuffleType.get(opts),
                    radioRandomPreset, radioPresetByNumber, radioIncremental
            );

            if (radioByDifficulty != null) {
                // The difficulty button lives inside the shuffle-type group, so it is looked up
                // there rather than on the page.
                radioByDifficulty.get(radiosShuffleType.get());
                initBindings(opts, textDifficulty, seekBarDifficulty);
                stretchTextDifficultyView();
                updateDifficultyLevel();
            }

            // Binds the picker and sets its text before updatePresetModeControls, which reads the
            // picker frame's visibility.
            updatePresetPicker(presetPicker.get(opts));
            updatePresetModeControls();

            if (radiosScoringType != null) {
                initBindings(radiosScoringType.get(opts), radioStandard, radioVegas);
                updatePresetOptionsByScoring();
            }
        }

        @SuppressLint("InflateParams")
        private void inflateAsync() {
            // Inflated without a parent, so the root is free to be placed in whichever activity is
            // attached when the callback runs.
            final AsyncLayoutInflater inflater = new AsyncLayoutInflater(themedContext);
            inflater.inflate(R.layout.activity_new_game, null, (view, resid, parent) -> {
                setRootView(rootLayout = (AnimatableLayout) view);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        AnimatableLayout.LayoutParams.WRAP_CONTENT,
                        AnimatableLayout.LayoutParams.WRAP_CONTENT);
                // Wrap-content size, pinned to the bottom centre of the activity's content frame.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                rootLayout.setLayoutParams(params);

                // Colours are stored statically and computed only on the first inflation in the
                // process.
                if (expandedBackground == 0) {
                    collapsedBackground = ((ColorDrawable) rootLayout.findViewById(R.id.reservedSpace).getBackground()).getColor();
                    expandedBackground = getColorCompat(R.color.cardOverlayColor);
                    // Expanded colour is the translucent overlay composited over the collapsed
                    // background, so it matches what the overlay looks like when drawn on top.
                    expandedBackground = ColorUtils.compositeColors(expandedBackground, collapsedBackground);
                    pickerColorNormal = getColorCompat(R.color.colorAccent);
                    pickerColorError = getColorCompat(R.color.colorAccentPink);
                }

                initStateForRoot();
            });
        }

        @Override
        public void attachActivity(Activity activity) {
            super.attachActivity(activity);
            final Intent intent = activity.getIntent();
            // Read on every attach, because a reused view model serves a new intent with its own
            // score.
            scores = intent.getIntExtra("curScore", 0);

            // An existing root means inflation already finished, so the panel is shown now;
            // otherwise the inflation callback does it.
            if ((rootLayout = getRootView()) != null) {
                initStateForRoot();
            }
        }

        @Override
        public void detachActivity(Activity activity) {
            super.detachActivity(activity);
            // Removes the outside-tap listener, which captures the root view and this view model.
            activity.getWindow().getDecorView().setOnTouchListener(null);
        }

        private void initStateForRoot() {
            initBindings(rootLayout,
                    buttonReplay, buttonGameDeal, buttonGameOptions, buttonReviewAction, buttonReviewClose,
                    scrollable, reviewGroup, dealGroup, warningGroup);

            // Resets what a previous use may have left: the warning is hidden and the deal row is
            // shown.
            dealGroup.get().setVisibility(View.VISIBLE);
            warningGroup.get().setVisibility(View.GONE);
            // Replay is offered only when a stored "freecellseed" preference exists.
            buttonReplay.get().setVisibility(CardGameApplication.getAppPrefs().contains("freecellseed") ? View.VISIBLE : View.GONE);
            processRatingsAndReviewBlock();

            if (!prefsLoaded) {
                loadPrefs();
            }

            // Expanded by default, and always expanded in number mode so the picker is reachable.
            final boolean shouldExpanded = CardGameApplication.getAppPrefs().getBoolean("freecelloptionsSectionExpanded", true)
                    || presetMode == R.id.radioPresetByNumber;
            showExtendedOptions(shouldExpanded);

            // detach the cached root view from its previous parent before showing it in the current activity
            final Activity activity = getAttachedActivity();
            if (activity != null) {
                // A cached root may still belong to the previous activity's window, and
                // setContentView would fail on a view that already has a parent.
                ViewGroup parent = (ViewGroup) rootLayout.getParent();
                if (parent != null) {
                    parent.removeView(rootLayout);
                }

                activity.setContentView(rootLayout);
                handleOutsideClicksToFinish(activity);
            }
        }

        private void processRatingsAndReviewBlock() {
            // A pending review request becomes visible only when there is no ad manager or more
            // than 60 seconds have passed since the last ad.
            if (CardGameApplication.getInterstitialAdManager() == null ||
                    CardGameApplication.getInterstitialAdManager().getSecFromLastAdShown() > 60) {

                DrivenReviewsModel dr = DrivenReviewsModel.drivenReviewsModel;
                if (dr.isReviewRequestPending()) {
                    dr.setReviewRequestVisibility(true);
                }
            }

            DrivenReviewsModel dr = DrivenReviewsModel.drivenReviewsModel;
            // A visible request that is no longer allowed is hidden and reported with action code
            // 3.
            if (dr.getReviewRequestVisibility() && !dr.isReviewRequestAllowed()) {
                dr.setReviewRequestVisibility(false);
                dr.reportUserAction(getAttachedActivity(), 3);
            }

            reviewGroup.get().setVisibility(dr.getReviewRequestVisibility() ? View.VISIBLE : View.GONE);
        }

        private void handleOutsideClicksToFinish(Activity activity) {
            // Outside taps dismiss the panel only when there is a game behind it to return to.
            if (!CardGameApplication.getSolitaireStat().isGameInProgress()) {
                return;
            }

            try {
                final View root = rootLayout;
                activity.getWindow().getDecorView().setOnTouchListener((v, e) -> {
                    // Acts only on the finger lifting; other actions return false so they pass
                    // through.
                    if (e.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // compare against the bounds of the view in parent coords
                    int x = (int) e.getX(), y = (int) e.getY();
                    if (x < root.getLeft() || x > root.getRight() ||
                        y < root.getTop() || y > root.getBottom()) {

                        // A tap outside the panel's bounds cancels the panel. performClick is
                        // called on the root to report the click for accessibility.
                        finishActivityWithResult(Activity.RESULT_CANCELED);
                        root.performClick();
                        return true;
                    }

                    return false;
                });
            } catch (Throwable t) {
                // Any failure while installing the listener is reported as non-fatal, and the
                // panel simply lacks tap-outside dismissal.
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
        }

        private void filterControlsBySolitaireType(ViewGroup vg) {
            // Under D.spideretteGame the deal-by row is kept and relabelled; unless D.klondikeGame
            // or D.gladiatorGame is set, the row is removed and its bindings are set to null.
            if (D.spideretteGame) {
                textDealBy.get(vg).setText(R.string.suits);
            } else if (!D.klondikeGame && !D.gladiatorGame) {
                textDealBy.removeSelf(vg); textDealBy = null;
                radiosDealBy.removeSelf(vg); radiosDealBy = null;
            }

            // The scoring row stays only for D.klondikeGame or D.pyramidGame; under the pyramid
            // flag its title and Vegas button get other labels.
            if (D.klondikeGame || D.pyramidGame) {
                if (D.pyramidGame) {
                    textGameType.get(vg).setText(R.string.gameMode);
                    radioVegas.get(radiosScoringType.get(vg))
                            .setText(R.string.simple);
                }
            } else {
                radiosScoringType.removeSelf(vg); textGameType.removeSelf(vg);
                radiosScoringType = null; textGameType = null;
            }

            // Without any of these three flags, the difficulty controls are removed. presetMode is
            // forced to random so no removed button is ever selected.
            if (!D.klondikeGame && !D.pyramidGame && !D.freecellGame) {
                // difficulty and suggest
                seekBarDifficulty.removeSelf(vg); textDifficulty.removeSelf(vg);
                radioByDifficulty.removeSelf(radiosShuffleType.get(vg));
                seekBarDifficulty = null; textDifficulty = null; radioByDifficulty = null;
                presetMode = R.id.radioRandomPreset;
            } else {
                _difficultyLevels = CardGameApplication.getAppContext().getResources().getStringArray(R.array.gameLevelV3Strings);
                // Maximum is length minus one, so progress 0..max indexes the labels directly.
                seekBarDifficulty.get(vg).setMax(_difficultyLevels.length - 1);
                seekBarDifficulty.get().setOnSeekBarChangeListener(this);
            }
        }

        private void scrollOptionsDown() {
            final ScrollView scrollView = scrollable.get();
            scrollView.post(() -> {
                scrollView.fullScroll(View.FOCUS_DOWN);
                // Same double post as the difficulty scroll. The keyboard is hidden without
                // clearing focus, because the picker takes focus next.
                scrollView.post(() -> {
                    hideKeyboardForPicker(false);
                    picker.get().requestFocus();
                });
            });
        }

        private void updatePresetPicker(FrameLayout frame) {
            initBindings(frame, picker);
            // Filter restricts typing to integers and colours the text by whether it lies within
            // 1..200000.
            picker.get().setFilters(new InputFilter[] { new MinMaxInputFilter() });

            Button button = frame.findViewById(R.id.presetUp);
            button.setOnClickListener(view -> changePickerInDirection(1));
            // AutoRepeatTouchListener is attached to the up and down buttons alongside the click
            // listener that steps the value.
            button.setOnTouchListener(new AutoRepeatTouchListener());

            button = frame.findViewById(R.id.presetDown);
            button.setOnClickListener(view -> changePickerInDirection(-1));
            button.setOnTouchListener(new AutoRepeatTouchListener());

            setPickerToCurrentPreset();
        }

        private void changePickerInDirection(int direction) {
            // An invalid text is first reset to the current seed, then stepped.
            long newValue = getNewPickerValueIfValid() + direction;

            // Range wraps in both directions: stepping down from 1 gives 200000, and stepping up
            // from 200000 gives 1.
            if (newValue < 1) {
                newValue = 200_000;
            } else if (newValue > 200_000) {
                newValue = 1;
            }

            picker.get().setText(String.valueOf(newValue));
            hideKeyboardForPicker();
        }

        private boolean showPresetPicker() {
            // Returns true only when the picker was hidden and is now shown; callers treat false
            // as a second tap on an already open picker.
            final boolean show = presetPicker.get().getVisibility() != View.VISIBLE;

            if (show) {
                presetPicker.get().setVisibility(View.VISIBLE);
                updateSelectedPreset();
            }

            // Scrolls even when the picker was already open, so it stays in view and focused.
            scrollOptionsDown();
            return show;
        }

        private void hidePresetPickerWithApply() {
            // Applies the typed value to the seed only when actually closing the picker, so hiding
            // a closed picker cannot overwrite the seed.
            if (presetPicker.get().getVisibility() != View.GONE) {
                presetPicker.get().setVisibility(View.GONE);
                hideKeyboardForPicker();
                initialGameState.seed = getNewPickerValueIfValid();
                updateSelectedPreset();
            }
        }

        private void hideKeyboardForPicker(boolean clearFocus) {
            // Any failure to reach the input method service is ignored; focus handling below still
            // runs.
            try {
                ((InputMethodManager) CardGameApplication.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(picker.get().getWindowToken(), 0);
            } catch (Exception e) {
                // ignore
            }
            
            if (clearFocus) {
                picker.get().clearFocus();
            }
        }

        private void hideKeyboardForPicker() {
            hideKeyboardForPicker(true);
        }

        class MinMaxInputFilter implements InputFilter {
            @Override
            public CharSequence filter(CharSequence source, int sstart, int send, Spanned dest, int dstart, int dend) {
                // Builds the text as it would be after the edit. For example, dest "12" with "5"
                // inserted at position 2 gives "125".
                String start = dest.toString(),
                        insert = source.toString();

                try {
                    // A non-number, including empty text, rejects the edit by returning the
                    // replaced span unchanged, so the field can never be emptied; its colour stays.
                    int value = Integer.parseInt(start.substring(0, dstart) + insert.substring(sstart, send) + start.substring(dend));
                    // Out-of-range numbers such as "0" or "300000" are still accepted but shown in
                    // the error colour. A number too long for int fails to parse and the edit is
                    // rejected.
                    picker.get().setTextColor(pickerColorError);
                    if (value >= 1 && value <= 200_000) {
                        picker.get().setTextColor(pickerColorNormal);
                    }
                } catch (Throwable e) {
                    return start.substring(dstart, dend);
                }

                // Returning null accepts the edit unchanged.
                return null;
            }
        }

        private void setPickerToCurrentPreset() {
            picker.get().setText(String.valueOf(initialGameState.seed));
        }

        private long getNewPickerValueIfValid() {
            try {
                // A value is valid when it parses and lies within 1..200000. Otherwise the field
                // is reset to the current seed and that seed is returned, so callers never receive
                // an out-of-range number.
                int result = Integer.parseInt(picker.get().getText().toString());
                if (result >= 1 && result <= 200_000) {
                    return result;
                }
            } catch (Throwable e) {
                // ignore
            }

            setPickerToCurrentPreset();
            return initialGameState.seed;
        }

        private void loadPrefs() {
            // Copies the stored options into the shared state and static fields, then mirrors them
            // into the picker if it has been bound.
            initialGameState.loadParams();

            // The stored level is one-based and the index is zero-based: stored 3 becomes index 2.
            _difficultyLevel = initialGameState.difficultyLevel - 1;
            if (!D.pyramidGame) {
                // The "simple" flag only has meaning when D.pyramidGame is set; otherwise it is
                // cleared.
                initialGameState.pyramidSimple = false;
            }

            switch (initialGameState.presetMode) {
                case CUSTOM: presetMode = R.id.radioPresetByNumber; break;
                case RANDOM: presetMode = R.id.radioRandomPreset; break;
                case DIFFICULTY: presetMode = R.id.radioByDifficulty; break;
                case INCREMENTAL: presetMode = R.id.radioIncremental; break;
                default:
                    // An unknown stored mode is reported as non-fatal and falls back to random.
                    AdWhirlUtil.NonFatalError.collectReport("unexpected preset mode: " + initialGameState.presetMode);
                    presetMode = R.id.radioRandomPreset;
                    break;
            }

            // Vegas stays on only if the stored state and the "freecellscoringOn" preference
            // (default true) both say so.
            _isLastGameScoringVegas = initialGameState.isVegas &
                    CardGameApplication.getAppPrefs().getBoolean("freecellscoringOn", true);
            initialGameState.isVegas = _isLastGameScoringVegas;

            // Casting to int keeps only the low 32 bits of the seed; values already inside the int
            // range are unchanged.
            initialGameState.seed = (int)initialGameState.seed;
            prefsLoaded = true;
            if (presetPicker.get() != null) {
                setPickerToCurrentPreset();
                updateSelectedPreset();
            }
        }

        private void storeParams(boolean updateSeed, boolean forExit) {
            // With forExit true this returns before storing anything.
            if (forExit) { // cancel in exit or handle replay
                return;
            }

            // Translates the selected button id back to PresetMode; an unknown id is reported as
            // non-fatal and stored as random.
            if (presetMode == R.id.radioPresetByNumber) {
                initialGameState.presetMode = PresetMode.CUSTOM;
            } else if (presetMode == R.id.radioRandomPreset) {
                initialGameState.presetMode = PresetMode.RANDOM;
            } else if (presetMode == R.id.radioByDifficulty) {
                initialGameState.presetMode = PresetMode.DIFFICULTY;
            } else if (presetMode == R.id.radioIncremental) {
                initialGameState.presetMode = PresetMode.INCREMENTAL;
            } else {
                AdWhirlUtil.NonFatalError.collectReport("unexpected preset control: " + presetMode);
                initialGameState.presetMode = PresetMode.RANDOM;
            }

            // Converts the zero-based index back to the stored one-based level.
            initialGameState.difficultyLevel = _difficultyLevel + 1;
            initialGameState.storeParams(updateSeed);
        }

        private void handleNewGameButton(boolean suggestAbandonCurrent) {
            // A warning is considered only when a game is in progress, the caller asks for the
            // abandonment check, and the user has not opted out.
            if (CardGameApplication.getSolitaireStat().isGameInProgress() && suggestAbandonCurrent &&
                !CardGameApplication.getAppPrefs().getBoolean("noRatingWarning", false)) {

                float delta = CardGameApplication.getSolitaireStat().getDeltaIfLost();
                // A zero rating change if lost means abandoning costs nothing, so the warning is
                // skipped.
                if (delta != 0) {
                    initBindings(warningGroup.get(), warningText, confirmDeal, undoDeal);

                    TextView warningText = warningGroup.get().findViewById(R.id.warningText);
                    // Changes of at least 0.001 below zero add the expected-change sentence, with
                    // delta substituted into the format; smaller losses show only the plain
                    // warning.
                    if (delta <= -0.001f) {
                        String warning = CardGameApplication.getAppContext().getString(R.string.warningUnsolved) +
                                CardGameApplication.getAppContext().getString(R.string.expectedRatingChange);
                        warning = String.format(warning, delta);
                        if (CardsParameters.cardsParameters.isWideScreen()) {
                            // On wide screens the markup break becomes a space, so the message
                            // stays on fewer lines.
                            warning = warning.replace("<sub> </sub><br/>", " ");
                        }

                        warningText.setText(Utils.fromHtmlCompat(warning), TextView.BufferType.SPANNABLE);
                    } else {
                        warningText.setText(R.string.warningUnsolved);
                    }

                    // Wide screens anchor both buttons below the warning text; narrow screens
                    // anchor them below the opt-out checkbox.
                    int bottomAnchor = CardsParameters.cardsParameters.isWideScreen() ? R.id.warningText : R.id.checkDisableWarning;
                    ((RelativeLayout.LayoutParams)undoDeal.get().getLayoutParams()).addRule(RelativeLayout.BELOW, bottomAnchor);
                    ((RelativeLayout.LayoutParams)confirmDeal.get().getLayoutParams()).addRule(RelativeLayout.BELOW, bottomAnchor);

                    warningGroup.get().setVisibility(View.VISIBLE);
                    reviewGroup.get().setVisibility(View.GONE);
                    dealGroup.get().setVisibility(View.GONE);
                    // Warning replaces both the review and deal rows and fades in; confirmDeal or
                    // cancelDeal continues from here.
                    warningGroup.get().setAlpha(0); // fading in
                    AnimatableLayout.go(warningGroup.get().animate().alpha(1));
                    return;
                }
            }

            if (presetPicker.get() != null) {
                // Closing the picker applies any typed preset number before the options are
                // stored.
                hidePresetPickerWithApply();
            }

            // The seed is written only for number and incremental modes under standard scoring.
            boolean updateSeed = isCustomPresetMode() && !initialGameState.isVegas;
            storeParams(updateSeed, false);
            // Cleared so the next panel reloads from what was just stored instead of keeping these
            // static values.
            prefsLoaded = false;

            // Number mode without Vegas returns 15085, the same code the replay button sends;
            // every other start returns 15086.
            int intentId = presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas ?
                    15085 : 15086;
            finishActivityWithResult(intentId);
        }

        private boolean isCustomPresetMode() {
            return presetMode == R.id.radioPresetByNumber || presetMode == R.id.radioIncremental;
        }

        private void handleRestartButton() {
            // After a Vegas game with a positive score the replay is refused with a centred toast;
            // otherwise prefsLoaded is cleared and the activity finishes with 15085.
            if (_isLastGameScoringVegas && scores > 0) {
                Toast toast = Toast.makeText(CardGameApplication.getAppContext(), CardGameApplication.getAppContext().getText(R.string.disabledForVegas), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            } else {
                prefsLoaded = false;
                storeParams(false, true);
                finishActivityWithResult(15085);
            }
        }

        void savePersistentState() {
            // Skipped before the first load, so defaults are never saved over stored options.
            if (prefsLoaded) {
                storeParams(false, true);
            }
        }

        /**
         * On first lookup the button also gets this view model as its click listener, so every
         * bound button ends up in onClick.
         */
        class MaterialButtonViewById extends ViewById<MaterialButton> {
            MaterialButtonViewById(int resId) {
                super(resId);
            }

            @Override
            public MaterialButton get(View parent) {
                // Once bound, later lookups return the kept button even for a different parent,
                // which is what lets a reused root keep its buttons.
                if (object == null) {
                    (object = super.get(parent))
                            .setOnClickListener(NewGameV3ViewModel.this);
                }

                return object;
            }
        }
    }
}
