// Stand-in for Google Fit's com.google.android.gms.fitness.HistoryClient (play-services-fitness and
// the Fit server are not served here): reads and deletes data in the local Fit store.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.LocalFitStore;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {

    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /** Aggregated reads answer with buckets (only those holding data), one data set per source. */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        Exception denied = Fitness.checkSignedIn(account);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        try {
            LocalFitStore store = LocalFitStore.get(context);
            long start = request.getStartTime(TimeUnit.MILLISECONDS);
            long end = request.getEndTime(TimeUnit.MILLISECONDS);
            long bucket = request.getBucketDuration(TimeUnit.MILLISECONDS);
            List<Bucket> buckets = new ArrayList<>();
            for (DataSource source : request.getAggregatedDataSources()) {
                buckets.addAll(store.aggregate(source, start, end, bucket));
            }
            return Tasks.forResult(new DataReadResponse(buckets, new ArrayList<DataSet>()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Writes a data set (such as a tracker's steps) to the store. */
    public Task<Void> insertData(DataSet dataSet) {
        Exception denied = Fitness.checkSignedIn(account);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        try {
            LocalFitStore.get(context).insertData(dataSet);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Deletes the requested data types in the interval and the sessions named in the request. */
    public Task<Void> deleteData(DataDeleteRequest request) {
        Exception denied = Fitness.checkSignedIn(account);
        if (denied != null) {
            return Tasks.forException(denied);
        }
        try {
            LocalFitStore.get(context).delete(request.getStartTime(TimeUnit.MILLISECONDS),
                    request.getEndTime(TimeUnit.MILLISECONDS), request.getDataTypes(), request.getSessions());
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
