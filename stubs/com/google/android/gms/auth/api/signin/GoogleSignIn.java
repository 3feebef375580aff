// Stand-in for Google sign-in's com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth:
// its sign-in runs in Google Play services, which this host lacks). Same public methods; the account is
// kept in the library's own Storage as the real one keeps it. Signed out until the user signs in through
// SignInActivity, which requestPermissions starts and which grants the scopes asked for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /** The signed-in account, or null while signed out. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return Storage.getInstance(context).getSavedDefaultGoogleSignInAccount();
    }

    public static GoogleSignInAccount getAccountForScopes(Context context, Scope scope, Scope... scopes) {
        GoogleSignInAccount account = getLastSignedInAccount(context);
        if (account == null) {
            account = GoogleSignInAccount.createDefault();
        }
        account.requestExtraScopes(scope);
        return account.requestExtraScopes(scopes);
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        GoogleSignInAccount account = getLastSignedInAccount(context);
        if (account == null) {
            account = GoogleSignInAccount.createDefault();
        }
        return account.requestExtraScopes(extension.getImpliedScopes().toArray(new Scope[0]));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return hasPermissions(account, extension.getImpliedScopes().toArray(new Scope[0]));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        requestPermissions(activity, requestCode, account, extension.getImpliedScopes().toArray(new Scope[0]));
    }

    /**
     * The account argument is ignored here, and the intent carries only the scope URIs. The real
     * library uses the account to choose which account is asked.
     */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        activity.startActivityForResult(signInIntent(activity, scopes), requestCode);
    }

    public static void requestPermissions(Fragment fragment, int requestCode, GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        requestPermissions(fragment, requestCode, account, extension.getImpliedScopes().toArray(new Scope[0]));
    }

    public static void requestPermissions(Fragment fragment, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        fragment.startActivityForResult(signInIntent(fragment.getActivity(), scopes), requestCode);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account that SignInActivity handed back, or the sign-in-required failure. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any intent without an account, a cancelled sign-in included, fails here with
        // SIGN_IN_REQUIRED. The real method passes on the status the sign-in returned.
        GoogleSignInAccount account = data == null ? null : data.getParcelableExtra(SignInActivity.EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    private static Intent signInIntent(Context context, Scope... scopes) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        return new Intent(context, SignInActivity.class).putStringArrayListExtra(SignInActivity.EXTRA_SCOPES, uris);
    }
}
