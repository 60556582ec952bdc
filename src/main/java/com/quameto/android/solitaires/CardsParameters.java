package com.quameto.android.solitaires;

import android.graphics.Point;

import com.quameto.android.freecell.CardGameActivity;

import java.io.File;
import java.util.Locale;

/**
 * The card size for a screen and its cardset files. The size is the largest of the D tables whose
 * cards fit eight across and three down the screen, shifted by the user's size correction.
 */
public class CardsParameters {
	private static final String[] cardsetStyles = { "classic", "legacy", "sharp", "thin", "xxl" };

	/**
	 * The parameters of this device's screen, set when the app starts.
	 */
	public static CardsParameters cardsParameters;

	private int resolutionIndex;
	private final boolean wideScreen;
	private int cardWidth;
	private int cardHeight;
	/**
	 * The file of the user's own card back for the card size in use, as the game reads it.
	 */
	public String customCardsBackFileName;

	public CardsParameters(int screenWidth, int screenHeight, boolean isFreeCellCardset) {
		resolutionIndex = getResolutionIndex(screenWidth, screenHeight);
		wideScreen = screenWidth > screenHeight;
		updateCardsMetrics();
	}

	/**
	 * Takes the card size for the user's size correction, and the name of its custom back file.
	 */
	public void updateCardsMetrics() {
		int correction = loadSizeShiftForOrientation();
		cardWidth = getCardsWidth(correction);
		cardHeight = getCardsHeight(correction);
		customCardsBackFileName = new File(CardGameApplication.getAppContext().getFilesDir(),
				CardGameActivity.PREFIX + cardWidth + "x" + cardHeight + "customBack.png").getPath();
	}

	/**
	 * The largest card the device shows: the card size in use.
	 */
	public void getMaxCardDimensionForDevice(Point out) {
		out.set(cardWidth, cardHeight);
	}

	/**
	 * The resolution index, which the size corrections shift.
	 */
	public int getSizeIndexByResolution() {
		return resolutionIndex;
	}

	public int getCardsetSizes() {
		return D.cardWidthForResolution.length;
	}

	/**
	 * Landscape and portrait keep their own size correction.
	 */
	public String getCorrectionPrefKey() {
		return wideScreen ? "cardsCorrection" : "cardsVCorrection";
	}

	public int loadSizeShiftForOrientation() {
		return Integer.parseInt(CardGameApplication.getAppPrefs().getString(getCorrectionPrefKey(), "0"));
	}

	public boolean isWideScreen() {
		return wideScreen;
	}

	public int getResolutionIndex(int screenW, int screenH) {
		int index = 0;
		for (int i = 0; i < D.cardWidthForResolution.length; i++)
			if (D.cardWidthForResolution[i] * 8 <= screenW && D.cardHeightForResolution[i] * 3 <= screenH)
				index = i;
		return index;
	}

	public int getCorrectedIndex(int corr) {
		return Math.max(0, Math.min(D.cardWidthForResolution.length - 1, resolutionIndex + corr));
	}

	public int getCardsWidth(int corr) {
		return D.cardWidthForResolution[getCorrectedIndex(corr)];
	}

	public int getCardsHeight(int corr) {
		return D.cardHeightForResolution[getCorrectedIndex(corr)];
	}

	/**
	 * Sheets wider than 90 are laid out 8 by 7 and get an "n" suffix, e.g. cardset120x180n.png;
	 * 60x90 gives cardset60x90.png.
	 */
	public String getCardsetFileName(int corr) {
		int w = getCardsWidth(corr);
		return String.format(Locale.US, "cardset%dx%d%s.png", w, getCardsHeight(corr), w > 90 ? "n" : "");
	}

	/**
	 * Style 1 at 60x90 gives http://cardsets.example/cardset/legacy/cards60x90.png; sheets wider
	 * than 90 come from files.example.
	 */
	public String getCardsetFileURL(int corr, int cardsetStyle) {
		int w = getCardsWidth(corr);
		return String.format(Locale.US, "http://%s/cardset/%s/cards%dx%d.png", w > 90 ? "files.example" : "cardsets.example",
				cardsetStyles[cardsetStyle], w, getCardsHeight(corr));
	}
}
