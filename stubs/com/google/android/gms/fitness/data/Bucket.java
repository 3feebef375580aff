// Stand-in for Google Fit's com.google.android.gms.fitness.data.Bucket (play-services-fitness is not
// served here): the aggregated data sets of one time bucket of a read.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class Bucket {

    private final List<DataSet> dataSets;

    Bucket(List<DataSet> dataSets) {
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
