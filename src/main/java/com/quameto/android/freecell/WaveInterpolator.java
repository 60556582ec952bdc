/*
 * Maps progress to one full sine wave between 0 and 1, starting and ending at 0.5.
 */
package com.quameto.android.freecell;

import android.view.animation.Interpolator;

public class WaveInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float t) {
	     return (float) (0.5 + 0.5 * Math.sin(2 * Math.PI * t ));
	}
}
