// Stand-in for Google Fit's com.google.android.gms.fitness.result.DataReadResponse
// (play-services-fitness is not served here): the answer of a history read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.Collections;
import java.util.List;

public final class DataReadResponse {

    private final List<Bucket> buckets;
    private final List<DataSet> dataSets;

    public DataReadResponse(List<Bucket> buckets, List<DataSet> dataSets) {
        this.buckets = Collections.unmodifiableList(buckets);
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    /** Filled for aggregated (bucketed) reads. */
    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** Filled for plain reads. */
    public List<DataSet> getDataSets() {
        return dataSets;
    }

    @Override
    public String toString() {
        return "DataReadResponse{buckets=" + buckets.size() + ", dataSets=" + dataSets.size() + "}";
    }
}
