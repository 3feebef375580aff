// Stand-in for Google's sign-in and consent page (play-services-auth's SignInHubActivity, which needs
// Google Play services): the user signs in to a local Google account and grants the scopes asked for, or
// cancels. The account is stored where GoogleSignIn reads it; the caller gets RESULT_OK or RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SignInActivity extends Activity {

    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String EMAIL = "user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Sign in with Google")
                .setMessage("Sign in as " + EMAIL + " and allow access to your Google Fit activity data?")
                .setPositiveButton("Allow", (dialog, which) -> signIn())
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void signIn() {
        Set<Scope> granted = new HashSet<>();
        GoogleSignInAccount previous = GoogleSignIn.getLastSignedInAccount(this);
        if (previous != null) {
            granted.addAll(previous.getGrantedScopes());
        }
        ArrayList<String> asked = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        if (asked != null) {
            for (String uri : asked) {
                granted.add(new Scope(uri));
            }
        }
        long expires = System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, EMAIL, "User", "User", null, null,
                expires, "1", granted);
        Storage.getInstance(this).saveDefaultGoogleSignInAccount(account,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        finish();
    }
}
