package com.syrelor.meridian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Six nullable string slots, parcelled as one string array. The slot order in writeToParcel and in
 * the Parcel constructor must match.
 */
public class StringRecord  implements Parcelable{
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;
    private String sixth;

    public StringRecord() {

    }

    private StringRecord(Parcel incomingParcel) {
        // Parcel.readStringArray throws if this length differs from the written length. Adding a
        // field means changing both array sizes to match.
        String[] data = new String[6];
        incomingParcel.readStringArray(data);
        first = data[0];
        second = data[1];
        third = data[2];
        fourth = data[3];
        fifth = data[4];
        sixth = data[5];
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public String getFourth() {
        return fourth;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    /**
     * The record holds no file descriptors, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getFifth() {
        return fifth;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }

    public String getSixth() {
        return sixth;
    }

    public void setSixth(String sixth) {
        this.sixth = sixth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] data = new String[6];
        data[0] = first;
        data[1] = second;
        data[2] = third;
        data[3] = fourth;
        data[4] = fifth;
        data[5] = sixth;
        dest.writeStringArray(data);
    }

    public static final Parcelable.Creator<StringRecord> CREATOR = new Parcelable.Creator<StringRecord>() {
        public StringRecord createFromParcel(Parcel incomingParcel) {
            return new StringRecord(incomingParcel);
        }

        public StringRecord[] newArray(int size) {
            return new StringRecord[size];
        }
    };
}
