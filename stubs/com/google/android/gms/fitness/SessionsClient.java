// Stand-in for Google Fit's com.google.android.gms.fitness.SessionsClient (play-services-fitness and
// the Fit server are not served here): keeps and reads sessions in the local Fit store.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.LocalFitStore;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionsClient {

    private final Context context;
    private final GoogleSignInAccount account;

    SessionsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Sessions go to the LocalFitStore on this device; the real client stores them with Google
     * Fit.
     */
    public Task<Void> insertSession(SessionInsertRequest request) {
        Exception denied = Fitness.checkSignedIn(account);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        try {
            LocalFitStore.get(context).insertSession(request.getSession(), request.getDataSets());
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        Exception denied = Fitness.checkSignedIn(account);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        try {
            List<Session> sessions = LocalFitStore.get(context).readSessions(
                    request.getStartTime(TimeUnit.MILLISECONDS), request.getEndTime(TimeUnit.MILLISECONDS),
                    request.getSessionName());
            return Tasks.forResult(new SessionReadResponse(sessions));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
