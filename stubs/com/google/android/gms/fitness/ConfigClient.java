// Stand-in for Google Fit's com.google.android.gms.fitness.ConfigClient (play-services-fitness and
// the Fit server are not served here): turning Fit off revokes the app's Fit access by signing the
// stored Google account out on this device.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {

    private final Context context;
    private final GoogleSignInAccount account;

    ConfigClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Void> disableFit() {
        Exception denied = Fitness.checkSignedIn(account);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        Storage.getInstance(context).clear();
        return Tasks.forResult(null);
    }
}
