// Stand-in for Google Fit's com.google.android.gms.fitness.Fitness (play-services-fitness and the Fit
// server are not served here): hands out clients that work on a local store on this device.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Fitness {

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context, account);
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(context, account);
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient(context, account);
    }

    /** Null when the account holds a Fit scope; otherwise the sign-in-required failure. */
    static Exception checkSignedIn(GoogleSignInAccount account) {
        if (account != null) {
            for (Scope s : account.getGrantedScopes()) {
                if (s.getScopeUri().startsWith("https://www.googleapis.com/auth/fitness")) {
                    return null;
                }
            }
        }
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Fit access not granted to this account"));
    }
}
