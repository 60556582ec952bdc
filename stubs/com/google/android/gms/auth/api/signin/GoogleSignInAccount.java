package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's account: sign-in services are not rebuilt here.
 */
public class GoogleSignInAccount {
}
