/*
 * Holds one office's id, caption and server address and carries it between Android components as a
 * Parcelable; toString gives the caption, so an adapter that lists Office objects prints their
 * captions.
 */
package pl.VALDATRO.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An office from the office directory; the spinner shows its caption.
 */
public class Office implements Parcelable {

    public int Id;
    public String Caption;
    public String Url;

    public Office(String caption, String url, int id) {
        Caption = caption;
        Url = url;
        Id = id;
    }

    @Override
    public String toString() {
        return Caption;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is caption, url, id, and createFromParcel must read them back in exactly
        // this order.
        dest.writeString(Caption);
        dest.writeString(Url);
        dest.writeInt(Id);
    }

    public static final Creator<Office> CREATOR = new Creator<Office>() {
        @Override
        public Office createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the two readString calls fill caption
            // then url, and readInt fills id, matching writeToParcel.
            return new Office(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };
}
