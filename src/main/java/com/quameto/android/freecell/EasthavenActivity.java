package com.quameto.android.freecell;

/**
 * The Easthaven game screen: StubActivity loads EasthavenGame by this class's name.
 */
public class EasthavenActivity extends StubActivity {
}
