package com.pelletix.hemo.history;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the history lists: a logged bleed (type 1), infusion (type 2) or activity (type 5),
 * identified by the id of its bleed, infusion or Activity row.
 */
public class HistoryItem implements Parcelable {

    public static final int TYPE_BLEED = 1;
    public static final int TYPE_INFUSION = 2;
    public static final int TYPE_ACTIVITY = 5;

    private final int id;
    private final int type;
    private final String date;
    private final String title;
    private final String detail;
    private final long value;

    /**
     * @param value the entry's measure: total IU of an infusion, severity level 0..3 of a bleed,
     *              duration in milliseconds of an activity
     */
    public HistoryItem(int id, int type, String date, String title, String detail, long value) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.title = title;
        this.detail = detail;
        this.value = value;
    }

    protected HistoryItem(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        date = in.readString();
        title = in.readString();
        detail = in.readString();
        value = in.readLong();
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** Date text in the form MM/dd/yyyy hh:mm a. */
    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(date);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeLong(value);
    }

    public static final Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };
}
