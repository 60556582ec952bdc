/*
 * Shows one of several preference screens, chosen by the "settings" argument, and reacts to
 * clicks, dialogs and stored-value changes. onCreatePreferences loads the XML, sets enabled states
 * from the power-save flag, then renames shared "__all" keys to game-specific "freecell" keys and
 * drops entries this build does not support. Clicks open pickers for card sets, backgrounds and
 * card backs, or start backup and restore through the system document picker; each result returns
 * to onActivityResult by request code. Backup serializes the whole preference map to a file, and
 * restore reads it back through a class allowlist into the shared editor. While resumed, the
 * fragment listens for preference changes and marks the affected app state as modified.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.freecell.BackgroundSettings;
import com.quameto.android.freecell.R;
import com.quameto.android.freecell.Startup_ad;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

    /**
     * Maps the "settings" argument to the preference XML to load; a key missing from it loads no
     * resource at all.
     */
    private static final Map<String, Integer> xmlMap;

    /**
     * Allowlist for restore: resolveClass in loadSharedPreferencesFromFile rejects any serialized
     * class whose name is not listed here, so only a map of these boxed and string types can be
     * read back.
     */
    private static final Set<String> BACKUP_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float")));

    static {
        Map<String, Integer> aMap = new HashMap<>(4);
        aMap.put("gameplay", R.xml.pref_game_options);
        aMap.put("appearance", R.xml.pref_appearance);
        aMap.put("other", R.xml.pref_other_options);

        aMap.put("backup", R.xml.pref_backup_restore);
        aMap.put("advanced", R.xml.pref_advanced);
        xmlMap = Collections.unmodifiableMap(aMap);
    }

    private CardGameApplication.SolitairePreferences prefs;
    private Editor editor;
    /**
     * Scratch lists filled by processCardsSizePreference and trimmed by removeCardSizes; they stay
     * parallel, so the label at index i always belongs to the value at index i.
     */
    ArrayList<String> entries;
    ArrayList<String> values;
    /**
     * Screen that every lookup, removal and re-add of preferences goes through; set once the XML
     * has been loaded.
     */
    private PreferenceGroup rootPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        CardGameApplication.ensureGlobalsInitialized(getActivity());
        Bundle arguments = getArguments();
        String key = arguments.getString("settings");

        // An unknown or missing "settings" value gives a null id, and no XML is added.
        Integer xmlId = xmlMap.get(key);
        if (xmlId != null) {
            addPreferencesFromResource(xmlId);
        }
        // Any failure here, such as a host that is not an AppCompatPreferenceActivity or has no
        // action bar, is swallowed, so the screen still builds without the up arrow.
        try {
            ((AppCompatPreferenceActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Throwable ignore) {
        }

        prefs = CardGameApplication.getAppPrefs();
        editor = CardGameApplication.getAppPrefsEditor();
        rootPreference = getPreferenceScreen();

        // Must run before processParentPreference, because it looks up "__allstatusLineColor" by
        // its unrenamed key; after renaming that key is "freecellstatusLineColor" and the lookup
        // would find nothing.
        initPrefsStates();
        processParentPreference();

        String scrollTo = getArguments().getString("scrollTo");
        if (null != scrollTo && !scrollTo.isEmpty()) {
            scrollToPreference(scrollTo);
            // Removed after one use so a later onCreatePreferences with the same arguments, for
            // example after recreation, does not jump to the entry again.
            getArguments().remove("scrollTo");
        }
    }

    /**
     * With needCheckEnabled, a disabled entry gets the power-save summary; enabling it again
     * leaves whatever summary it had, unlike the overload below.
     */
    private void setEnabledPreference(String preferenceKey, boolean enabled, boolean needCheckEnabled) {
        Preference pref = rootPreference.findPreference(preferenceKey);
        if (pref != null) {
            pref.setEnabled(enabled);
            if (needCheckEnabled)
                if (!enabled) {
                    pref.setSummary(R.string.pref_disabledByPowerSave);
                }
        }
    }

    /**
     * Always sets a summary: the given one when enabled, the power-save one when disabled, so
     * toggling power save back and forth restores the normal text.
     */
    private void setEnabledPreference(String preferenceKey, boolean enabled, int summaryId) {
        Preference pref = rootPreference.findPreference(preferenceKey);
        if (pref != null) {
            pref.setEnabled(enabled);
            pref.setSummary(enabled ? summaryId : R.string.pref_disabledByPowerSave);
        }
    }

    /**
     * Power save on disables these five entries; the two handled in
     * updateOtherPowerSaveDependedPrefs are also refreshed live from onSharedPreferenceChanged.
     */
    private void initPrefsStates() {
        boolean powSaverEnabled = prefs.getBoolean("powSave", false);

        setEnabledPreference("backgrSet", !powSaverEnabled, true);
        setEnabledPreference("newAnimationPref", !powSaverEnabled, true);
        setEnabledPreference("freecellsuperMoves", !powSaverEnabled, true);
        setEnabledPreference("statusLine", !powSaverEnabled, true);
        setEnabledPreference("__allstatusLineColor", !powSaverEnabled, true);

        updateOtherPowerSaveDependedPrefs(powSaverEnabled);
    }

    private void updateOtherPowerSaveDependedPrefs(boolean powSaverEnabled) {
        setEnabledPreference("noDim", !powSaverEnabled, R.string.pref_noDimSum);
        setEnabledPreference("soundOn", !powSaverEnabled, R.string.pref_SoundSum);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The result of the base call is ignored; this method reports true only for the keys it
        // handles itself.
        super.onPreferenceTreeClick(preference);
        String key = preference.getKey();
        if (key == null) {
            return false;
        }

        switch (key) {
            case "backup":
                proceedBackupPrefs();
                break;
            case "restore":
                proceedRestorePrefs();
                break;
            case "cardset": {
                // Notifies the ad receiver about an appearance change before leaving for the
                // picker.
                AdEventReceiver.getInstance(getActivity()).onChangedAppearance();

                Intent intent = new Intent(CardGameApplication.getAppContext(), CardsetGrid.class);
                putScreenExtras(intent);
                // CLEAR_TOP with REORDER_TO_FRONT reuses an existing picker instance rather than
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            }
            case "backgrSel": {
                AdEventReceiver.getInstance(getActivity()).onChangedAppearance();
                Intent intent = new Intent(CardGameApplication.getAppContext(), BackgroundSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            }
            case "defaults":
                showResetDialog();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The game prefix and the screen size, which the card set and card back pickers read.
     */
    private void putScreenExtras(Intent intent) {
        intent.putExtra("PREFIX", "freecell");
        intent.putExtra("SCREEN_WIDTH", getResources().getDisplayMetrics().widthPixels);
        intent.putExtra("SCREEN_HEIGHT", getResources().getDisplayMetrics().heightPixels);
    }

    private void showResetDialog() {
        new MyAlertDialogBuilder(getActivity())
                .setTitle(R.string.pref_reset_to_defaults)
                .setMessage(R.string.defaults_message).setPositiveButton(R.string.yes, (dialog, which) -> clearSettings())
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .show();
    }

    private void clearSettings() {
        // clear followed by apply wipes every key in the app preferences before the files are
        // deleted and the app restarts.
        editor.clear();
        editor.apply();
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        // Deletes every file in the app files directory; the solitaire statistics are marked
        // uninitialized just before so they are rebuilt, not read from stale state.
        Utils.deleteSilently(CardGameApplication.getAppContext().getFilesDir().listFiles());
        restart();
    }

    public void restart() {
        Intent i = new Intent(getActivity(), Startup_ad.class);
        // NEW_TASK is set because the start screen is launched before this activity's task is
        // closed by finishAffinity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = getActivity();
        activity.startActivity(i);
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so the app comes back through Startup_ad.
        activity.finishAffinity();
    }


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only ColorPreference gets a custom dialog; all other dialog preferences fall through to
        // the base implementation.
        ColorPreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof ColorPreference) {
            dialogFragment = ColorPreferenceDialogFragmentCompat
                    .newInstance(preference.getKey(), ((ColorPreference) preference).getDefaultValue());
        }

        // If it was one of our custom Preferences, show its dialog
        if (dialogFragment != null) {
            // The target fragment lets the dialog reach this fragment's preference manager to read
            // and write the color.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(),
                    "android.support.v14.preference.PreferenceFragment.DIALOG");
        }
        // Could not be handled here. Pass up the chain.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Each size is looked up as its string value, e.g. -2 as "-2"; the same index is removed from
     * both lists so they stay aligned. A size is removed only when checkAndReportIf returns false
     * for a negative index.
     */
    private void removeCardSizes(int... sizes) {
        for (int size : sizes) {
            int index = values.indexOf(Integer.toString(size));
            if (!AdWhirlUtil.NonFatalError.checkAndReportIf(index < 0)) {
                entries.remove(index);
                values.remove(index);
            }
        }
    }

    private void processCardsSizePreference() {
        // Returns quietly when the current screen has no "cardsCorrection" entry.
        SpinnerPreference pref = (SpinnerPreference) rootPreference.findPreference("cardsCorrection");
        if (pref != null) {
            Resources res = getResources();
            entries = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.cardSizeStrings)));
            values = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.cardSizeValues)));
            CardsParameters cardsParameters = CardsParameters.cardsParameters;
            int sizeIndex = cardsParameters.getSizeIndexByResolution();

            // Trims size options the device can't use. With sizeIndex 3, 3 < 4 removes -2 and 3 <
            // 2 fails so -1 stays; with 8 card set sizes and sizeIndex 6, 6 > 5 removes +1; +2 is
            // kept only on wide screens.
            if (sizeIndex < -2 + 6) removeCardSizes(-2);
            if (sizeIndex < 2) removeCardSizes(-1);
            if (sizeIndex > cardsParameters.getCardsetSizes() - 3) removeCardSizes(1);
            if (!cardsParameters.isWideScreen()) removeCardSizes(2);

            pref.setEntries(entries.toArray(new String[0]));
            pref.setEntryValues(values.toArray(new String[0]));
            // The entry is re-keyed to the correction key for the current orientation, and its
            // shown value is read from that key with "0" as default.
            String newKey = cardsParameters.getCorrectionPrefKey();
            pref.setKey(newKey);
            pref.onSetInitialValue(false, prefs.getString(newKey, "0"));
        }
    }

    /**
     * Replaces every "__all" with "freecell", e.g. "__allborderColor" becomes
     * "freecellborderColor"; keys without that prefix come back unchanged.
     */
    String processKeyPrefix(String key) {
        if (key.startsWith("__all")) {
            return key.replace("__all", "freecell");
        }

        return key;
    }

    private void processParentPreference() {
        // Walks the top-level entries only. A dropped entry lowers count while index stays put,
        // because the next entry shifts into its slot; a kept or renamed entry advances index.
        int count = rootPreference.getPreferenceCount();
        int index = 0;
        while (index < count) {
            Preference pref = rootPreference.getPreference(index);
            String key = pref.getKey();
            String newKey = null;

            // A missing key is treated as empty so the startsWith and equals checks below need no
            // null guards.
            if (key == null) {
                key = "";
            }

            // keys starting with "__all" get the "freecell" prefix and are re-added,
            // any other key starting with '_' is removed
            if (key.startsWith("_")) {
                newKey = processKeyPrefix(key);

                // Any '_' key that still starts with '_' after prefix replacement had no "__all"
                // prefix and is dropped.
                if (newKey.startsWith("_")) {
                    key = null;
                }
                if ("freecellsmartTapMode".equals(newKey) && !BuildConfig.IsSmartModeSupported) {
                    key = null;
                }
            } else if (key.equals("cardsBack") && !BuildConfig.IsCardBackPresent
                    || key.equals("squeezing") && !BuildConfig.IsSqueezingPiles) {
                key = null;
            } else if (key.equals("twoRowsLayout") && !D.spiderGame
                    || key.equals("grayOutPiles") && !BuildConfig.IsGrayingOutPiles
                    || key.equals("fineDealDisabled") && !BuildConfig.IsFineDealSupported) {
                key = null;
            }

            // Both dropped entries and renamed ones are removed; renamed ones are added back below
            // under their new key.
            if (null == key || null != newKey) {
                rootPreference.removePreference(pref);
            }

            if (null != key) {
                String dependency = pref.getDependency();
                // A dependency on an "__all" key is renamed the same way, so it still points at
                // the renamed parent.
                if (dependency != null && dependency.startsWith("__all")) {
                    dependency = dependency.replace("__all", "freecell");
                    pref.setDependency(dependency);
                }

                if (null != newKey) {
                    pref.setKey(newKey);
                    rootPreference.addPreference(pref);
                }

                ++index;
            } else {
                --count;
            }
        }
        // These run after renaming, since they look up entries by final keys such as
        // "freecellsmartTapMode".
        processCardsSizePreference();
        processCardsBackPreference();
        processMoveModePreference();
    }

    private void processMoveModePreference() {
        // Smart tap is enabled only when the stored moving mode parses to a number above 0, e.g.
        // "0" disables it; no summary is changed here.
        setEnabledPreference("freecellsmartTapMode",
                Integer.parseInt(prefs.getString("cardsMovingMode", getString(R.string.default_moving_mode))) > 0,
                false);
    }

    private void processCardsBackPreference() {
        SpinnerPreference cardsBackPref = (SpinnerPreference) rootPreference.findPreference("cardsBack");
        if (null == cardsBackPref) {
            return;
        }
        // Card back choices go to processCardsBackSet with the old and new positions.
        cardsBackPref.setOnItemClickListener(this::processCardsBackSet);
    }

    /**
     * Builds a content URI for a fixed file in an external storage folder; it only serves as the
     * initial location for the document pickers.
     */
    private Uri calcBackupUri() {
        File externalDir = new File(Environment.getExternalStorageDirectory(), "/Quameto_Backups/");
        File prefsFile = new File(externalDir, "freecell.prf");
        return FileProvider.getUriForFile(CardGameApplication.getAppContext(),
                "com.quameto.android.freecell.fileprovider", prefsFile);
    }

    private void proceedRestorePrefs() {
        openFile(calcBackupUri());
    }

    private void writeFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 6 marks a backup target; onActivityResult then writes to the URI the user
        // chose.
        intent.setType("application/bin");
        intent.putExtra(Intent.EXTRA_TITLE, "freecell.prf");

        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when your app creates the document.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        Utils.safeStartActivityWrapper(() -> startActivityForResult(intent, 6));
    }

    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");


        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        // Request code 5 marks a restore source; onActivityResult then reads from the chosen URI.
        startActivityForResult(intent, 5);
    }

    private void proceedBackupPrefs() {
        // The unique ID lives in its own preferences file; copying it into the main preferences
        // puts it in the backup, and restore requires it to be there.
        SharedPreferences uniqueIDPrefs = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        // store the unique id in the backed up prefs, so it can be restored too
        editor.putString("PREF_UNIQUE_ID", uniqueIDPrefs.getString("PREF_UNIQUE_ID", ""));
        editor.apply();

        Uri prefsUri = calcBackupUri();
        // Only opens the picker; the file is written later in onActivityResult with request code
        // 6.
        writeFile(prefsUri);
    }

    private boolean saveSharedPreferencesToFile(Uri uri) {
        boolean res = false;
        ObjectOutputStream output = null;

        try {
            // Writes the whole preference map with Java serialization, so restore must read it
            // with ObjectInputStream.
            output = new ObjectOutputStream(CardGameApplication.getAppContext().getContentResolver().openOutputStream(uri));
            output.writeObject(prefs.getRawPrefs().getAll());
            // res is set before flushing and closing; an IOException there turns it back to false.
            res = true;
        } catch (IOException ignored) {
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                res = false;
            }
        }

        return res;
    }

    @SuppressWarnings({"unchecked"})
    private boolean loadSharedPreferencesFromFile(Uri uri) {
        boolean res = false;
        ObjectInputStream input = null;
        InputStream is = null;
        CardGameApplication.getAppPrefsEditor();

        // The display name of the chosen document is read first so files with another name are
        // rejected before any bytes are deserialized.
        Cursor cursor = CardGameApplication.getAppContext().getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        String name = cursor.getString(nameIndex);
        cursor.close();

        // A name such as "freecell.prf (1)" still passes, since only the start of the name is
        // checked.
        if (name.isEmpty() || !name.startsWith("freecell.prf")) {
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.wrongFileSelected);
            return false;
        }

        try {
            is = CardGameApplication.getAppContext().getContentResolver().openInputStream(uri);
            input = new ObjectInputStream(is) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Fails the read on any class outside BACKUP_CLASSES, which ends in the catch
                    // below with res still false.
                    if (!BACKUP_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Dynamic proxies are never accepted in a backup.
                    throw new InvalidClassException("Proxy classes are not expected in preferences backup");
                }
            };
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            // A map without the unique ID is treated as not being a backup, and nothing is
            // changed.
            if (entries.containsKey("PREF_UNIQUE_ID")) {
                // Clearing first makes the restored map replace the current preferences, not merge
                // with them.
                editor.clear();
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    String key = entry.getKey();
                    Object v = entry.getValue();
                    // Boolean "LCards" and strings whose key starts with "GameState_" are not
                    // restored; values of any other type, such as string sets, are skipped.
                    if (v instanceof Boolean && !key.equals("LCards"))
                        editor.putBoolean(key, (Boolean) v);
                    else if (v instanceof Float)
                        editor.putFloat(key, (Float) v);
                    else if (v instanceof Integer)
                        editor.putInt(key, (Integer) v);
                    else if (v instanceof Long)
                        editor.putLong(key, (Long) v);
                    else if (v instanceof String && !key.startsWith("GameState_"))
                        editor.putString(key, (String) v);
                }

                // All puts and the clear are applied together in one apply call.
                editor.apply();
                res = true;
            } else {
                res = false;
            }
        } catch (ClassNotFoundException | IOException ignored) {
        } finally {
            try {
                // Closing the object stream also closes the underlying stream; the raw stream is
                // closed directly only when the object stream was never built.
                if (input != null) {
                    input.close();
                } else if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes are handled only while the screen is
        // visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // keep the switch in sync with the stored value
        SwitchPreference pref = (SwitchPreference) findPreference("extractColorsFromBackground");
        if (pref != null) {
            pref.setChecked(prefs.getBoolean("extractColorsFromBackground", false));
        }
    }

    @Override
    public void onPause() {
        // Unregistered before the base pause so no callbacks arrive for a paused screen.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String prefKey) {
        // Every change, even one with a null key, marks state 64 before anything else.
        CardGameApplication.setModifiedState(64);
        if (null == prefKey) return;

        switch (prefKey) {
            case "twoRowsLayout":
                // Falls through: a two-row layout change also runs the card size handling below.
                CardGameApplication.setModifiedState(1);
            case "cardsCorrection":
            case "cardsVCorrection": {
                // The returned option number indexes the analytics size labels.
                int optionNumber = CardsParameters.cardsParameters.loadSizeShiftForOrientation();
                Utils.logAppItemSelected("Cards Size selected", AnalyticsUtils.cardsSizes.get(optionNumber));

                CardGameApplication.setModifiedState(4);
                CardsParameters.cardsParameters.updateCardsMetrics();
                // Metrics are updated before the card set is reloaded, so the reload uses the new
                // size.
                CardsetProvider.updateCurrentCardset(getActivity(), null);
                break;
            }
            case "freecellborderColor":
                RuntimeColoring.runtimeColoring.initColors();
                break;
            case "powSave":
                // Falls through: after refreshing the dependent entries, power save also reapplies
                // the color theme.
                updateOtherPowerSaveDependedPrefs(sharedPreferences.getBoolean("powSave", false));
            case "extractColorsFromBackground":
            case "backgrSet": {
                Utils.applyNewColorTheme();
                break;
            }
            case "cardsMovingMode":
                processMoveModePreference();
                break;

            case "freecellreviewRequestEnable": {
                DrivenReviewsModel drivenReviews = DrivenReviewsModel.drivenReviewsModel;
                // A review request is reported only when none is visible and one is allowed.
                if (!drivenReviews.getReviewRequestVisibility()) {
                    if (drivenReviews.isReviewRequestAllowed()) {
                        drivenReviews.reportUserAction(getActivity(), 2);
                    }
                }
                break;
            }
            case "freecellleftHanded":
                // Falls through: left-handed mode also marks state 32.
                CardGameApplication.setModifiedState(1024);
            case "squeezing":
            case "grayOutPiles":
                CardGameApplication.setModifiedState(32);
                break;
            case "freecellscoringOn":
            case "freecelltimedGame":
            case "freecellmaxTime":
                // A toast says the change can't be applied now; it is skipped under tests.
                if (!AdWhirlUtil.isRunningTest()) {
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.cantApply);
                }
                break;
            case "keybMode":
                CardGameApplication.setModifiedState(128);
                break;
            case "enlargeMenuButton":
            case "menuCl":
            case "menuFullScreenSlide":
            case "menuExperimentsButton":
            case "forceMenuButtonL":
                CardGameApplication.setModifiedState(1024);
                break;

            case "volDown4AD": {
                // Mirrors the value into the ad library preferences; does nothing when no editor
                // is available.
                SharedPreferences.Editor eds = AdWhirlManager.getPrefsEditor();
                if (eds == null)
                    break;
                eds.putBoolean("volDown4AD", prefs.getBoolean("volDown4AD", true));
                eds.apply();
                break;
            }
            case "newAnimationPref": {
                String selected = sharedPreferences.getString("newAnimationPref", "2");
                // The stored string, default "2", is parsed as an index into the analytics
                // animation labels; the case then falls through to default.
                Utils.logAppItemSelected("Animation selected", AnalyticsUtils.animations.get(Integer.parseInt(selected)));
            }
            default:
                break;
        }
    }

    private void processCardsBackSet(int oldSetting, int newSetting) {
        Utils.logAppItemSelected("Cards back type selected", AnalyticsUtils.cardBacksType.get(newSetting));
        // Choosing random (1) again when it is already set does nothing further.
        if (oldSetting == newSetting && newSetting == 1) {
            return;
        }

        switch (newSetting) {
            case 1:
                // Random backs need no picker; marking state 16 makes the card back refresh.
                editor.putBoolean("rndCardBack", true);
                CardGameApplication.setModifiedState(16);
                break;
            case 2:
                editor.putBoolean("rndCardBack", false);
                // Request code 2 returns the chosen image, which onActivityResult sends to the
                // crop screen.
                Intent selectImageintent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                selectImageintent.setType("image/*");
                selectImageintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Utils.safeStartActivityWrapper(() -> startActivityForResult(selectImageintent, 2));
                break;
            case 0:
                editor.putBoolean("rndCardBack", false);
                Intent intent = new Intent(getActivity(), Grid.class);
                putScreenExtras(intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;

        }
        // Applied after the switch, so the pickers start before the new flag is saved.
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2:
                Point point = new Point();
                CardsParameters cardsParameters = CardsParameters.cardsParameters;
                // Fills point with the largest card size for this device, which sets both the crop
                // output and its aspect.
                cardsParameters.getMaxCardDimensionForDevice(point);
                int cardWidth = point.x;
                int cardHeight = point.y;
                String fileName = cardsParameters.customCardsBackFileName;
                Uri selectedImageUri = null;
                if (data != null) {
                    selectedImageUri = data.getData();
                }
                if (selectedImageUri == null) {
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.externalIntentError);
                    return;
                }
                Intent cropImage = new Intent(getActivity(), CropImage.class);
                cropImage.putExtra("imageUri", selectedImageUri);
                cropImage.putExtra("outputX", cardWidth);
                // Aspect and output use the same numbers, e.g. a 200x300 card gives output 200x300
                // and aspect 200:300, so the crop frame has the card's shape.
                cropImage.putExtra("aspectX", cardWidth);
                cropImage.putExtra("outputY", cardHeight);
                cropImage.putExtra("aspectY", cardHeight);
                cropImage.putExtra("quality", 100);
                cropImage.putExtra("scaleUpIfNeeded", true);
                cropImage.putExtra("scale", true);
                cropImage.putExtra("return-data", false);
                cropImage.putExtra("output", fileName);
                // Request code 4 returns here when cropping ends, and marks the card back for
                // refresh.
                startActivityForResult(cropImage, 4);
                break;

            case 4:
                CardGameApplication.setModifiedState(16);
                break;

            case 5:
                // On success, the restored unique ID is copied back into its own preferences file,
                // reversing what proceedBackupPrefs did; a restore without that key skips the
                // copy.
                if (loadSharedPreferencesFromFile(data.getData())) {
                    Toast.makeText(getActivity(), R.string.RestoredOK, Toast.LENGTH_LONG).show();
                    if (!prefs.contains("PREF_UNIQUE_ID")) {
                        break;
                    }
                    SharedPreferences uniqueIDPrefs = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
                    uniqueIDPrefs.edit().putString("PREF_UNIQUE_ID", prefs.getString("PREF_UNIQUE_ID", "")).apply();
                } else {
                    Toast.makeText(CardGameApplication.getAppContext(), R.string.RestoreError, Toast.LENGTH_LONG).show();
                }
                // Reached after a failed restore too, marking the statistics uninitialized and
                // state 449 either way.
                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                CardGameApplication.setModifiedState(449);
                break;

            case 6:
                if (saveSharedPreferencesToFile(data.getData())) {
                    Toast.makeText(getActivity(), R.string.BackedUpOK, Toast.LENGTH_LONG).show();
                    // After a successful backup the restore entry is enabled, if this screen shows
                    // it.
                    Preference showRestore = findPreference("restore");
                    if (showRestore != null)
                        showRestore.setEnabled(true);
                } else {
                    Toast.makeText(getActivity(), R.string.BackUpError, Toast.LENGTH_LONG).show();
                }
        }
    }
}
