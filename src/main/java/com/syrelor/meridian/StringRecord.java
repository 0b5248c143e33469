/*
 * A plain data holder whose six string fields are set and read through getters and setters.
 * Records cross Android Parcels via CREATOR: writeToParcel packs the fields into a six-slot array,
 * and the private constructor unpacks it slot by slot.
 */
package com.syrelor.meridian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact's name, address lines and phone, each nullable, parcelled as one string array. The
 * order in writeToParcel and in the Parcel constructor must match.
 */
public class StringRecord  implements Parcelable{
    private String name;
    private String addressStreet;
    private String addressCity;
    private String addressCountry;
    private String phoneNumber;
    private String phoneType;

    public StringRecord() {

    }

    private StringRecord(Parcel incomingParcel) {
        // readStringArray into a caller-sized array throws when the stored length differs, so this
        // size must equal the one written.
        String[] data = new String[6];
        incomingParcel.readStringArray(data);
        name = data[0];
        addressStreet = data[1];
        addressCity = data[2];
        addressCountry = data[3];
        phoneNumber = data[4];
        phoneType = data[5];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Slots 0 to 5 hold name, street, city, country, phone number and phone type; adding a
        // field means widening both arrays and both index lists.
        String[] data = new String[6];
        data[0] = name;
        data[1] = addressStreet;
        data[2] = addressCity;
        data[3] = addressCountry;
        data[4] = phoneNumber;
        data[5] = phoneType;
        dest.writeStringArray(data);
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild records from a Parcel.
     */
    public static final Parcelable.Creator<StringRecord> CREATOR = new Parcelable.Creator<StringRecord>() {
        public StringRecord createFromParcel(Parcel incomingParcel) {
            return new StringRecord(incomingParcel);
        }

        public StringRecord[] newArray(int size) {
            return new StringRecord[size];
        }
    };
}
