package com.quameto.android.solitaires;

import android.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class SolitaireStubFragment extends Fragment {
}
