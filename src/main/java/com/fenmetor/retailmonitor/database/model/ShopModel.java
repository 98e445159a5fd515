/*
 * Holds one shop record together with the contract the provider and helper share: the authority,
 * content URI, MIME type, table name and column names. A record moves between three forms. Cursor
 * rows are read through fromCursor and listFromCursor, ContentValues are built by contentValues
 * for inserts, and a Parcel is written by writeToParcel and read by the private Parcel constructor
 * in the same field order. Getters add a few derived values, such as a placeholder phone, a map
 * point and a review check, and getDescriptionText formats these into a string resource.
 */
package com.fenmetor.retailmonitor.database.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.fenmetor.retailmonitor.R;
import com.fenmetor.retailmonitor.utils.DateTimeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class ShopModel implements Serializable, Parcelable, BaseColumns {

    /**
     * Resolves to "com.fenmetor.retailmonitor.content". It must equal the authority the provider is
     * registered under, or resolver calls find no provider.
     */
    public static final String AUTHORITY = "com.fenmetor.retailmonitor".concat(".content");
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String CONTENT_PATH = "lessons";
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd." + AUTHORITY + ".lessons";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

    /**
     * Name of the database table behind the lessons path; the column constants below are the names
     * ShopsProvider uses in its create table statement.
     */
    public static final String TABLE_NAME = "shops";
    public static final String POINT_ID = "shop_id";
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String INROUTE_NUM = "inroute_num";
    public static final String VENDOR = "vendor";
    public static final String DROPOFF_DATE = "dropoff_date";
    public static final String STATUS = "status";
    public static final String SPEND_TIME = "spend_time";
    public static final String DRIVER = "driver";
    public static final String VEHICLE_NUMBER = "vehicle_number";
    public static final String DRIVER_PHONE = "driver_phone";
    public static final String REVIEWED = "is_reviewed";
    public static final String ACTUAL_TIME = "actual_time";

    public static final String IS_READY_TO_ESTIMATE = "is_ready_to_estimate";
    public static final String ACTUAL_TIME_DEPARTURE = "actual_time_departure";

    /**
     * Row id assigned by the database; fromCursor reads it and the Parcel carries it, but
     * contentValues never writes it.
     */
    private long mId;

    private int mPointId;

    private String mAddress;

    private double mLatitude;

    private double mLongitude;

    private int mInrouteNum;

    private String mVendor;
    private String mDropoffDate;

    /**
     * canBeReviewed treats 1 as reviewable, and the helper's distance checks require a nonzero
     * value.
     */
    private int mStatus;
    private int mSpendTime;
    private String mDriver;
    private String mVehicleNumber;
    private String mDriverPhone;

    /**
     * Kept as an integer where 0 means not yet reviewed, which is how canBeReviewed reads it.
     */
    private int mReviewed;

    private String mActualTime;

    /**
     * Stored and parcelled as 1 for true and 0 for false; only 1 reads back as true.
     */
    private boolean isReadyToEstimate;

    private String mActualTimeDeparture;

    public ShopModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the parcel layout; the Parcel constructor must read the same types
        // in the same order, or every later field is misread.
        dest.writeLong(this.mId);
        dest.writeInt(this.mPointId);
        dest.writeString(this.mAddress);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeInt(this.mInrouteNum);
        dest.writeString(this.mVendor);
        dest.writeString(this.mDropoffDate);
        dest.writeInt(this.mStatus);
        dest.writeInt(this.mSpendTime);
        dest.writeString(this.mDriver);
        dest.writeString(this.mVehicleNumber);
        dest.writeString(this.mDriverPhone);
        dest.writeInt(this.mReviewed);
        dest.writeString(this.mActualTime);

        // Written as 1 or 0 and decoded in the Parcel constructor by comparing with 1.
        dest.writeInt(this.isReadyToEstimate ? 1 : 0);
        dest.writeString(this.mActualTimeDeparture);
    }

    /**
     * Used only by CREATOR; it mirrors writeToParcel field for field.
     */
    private ShopModel(Parcel in) {
        this.mId = in.readLong();
        this.mPointId = in.readInt();
        this.mAddress = in.readString();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mInrouteNum = in.readInt();
        this.mVendor = in.readString();
        this.mDropoffDate = in.readString();
        this.mStatus = in.readInt();
        this.mSpendTime = in.readInt();
        this.mDriver = in.readString();
        this.mVehicleNumber = in.readString();
        this.mDriverPhone = in.readString();
        this.mReviewed = in.readInt();
        this.mActualTime = in.readString();
        this.isReadyToEstimate = in.readInt() == 1;
        this.mActualTimeDeparture = in.readString();
    }

    public static final Parcelable.Creator<ShopModel> CREATOR = new Parcelable.Creator<ShopModel>() {
        public ShopModel createFromParcel(Parcel source) {
            return new ShopModel(source);
        }
        public ShopModel[] newArray(int size) {
            return new ShopModel[size];
        }
    };

    /**
     * Reads the row the cursor currently points at; every column must be in the projection,
     * because getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
     */
    public static ShopModel fromCursor(Cursor cursor) {
        ShopModel rvalue = new ShopModel();
        rvalue.mId         = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        rvalue.mPointId    = cursor.getInt(cursor.getColumnIndexOrThrow(POINT_ID));
        rvalue.mAddress    = cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS));
        rvalue.mLatitude   = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE));
        rvalue.mLongitude  = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE));
        rvalue.mInrouteNum = cursor.getInt(cursor.getColumnIndexOrThrow(INROUTE_NUM));
        rvalue.mVendor     = cursor.getString(cursor.getColumnIndexOrThrow(VENDOR));
        rvalue.mDropoffDate= cursor.getString(cursor.getColumnIndexOrThrow(DROPOFF_DATE));
        rvalue.mStatus     = cursor.getInt(cursor.getColumnIndexOrThrow(STATUS));
        rvalue.mSpendTime  = cursor.getInt(cursor.getColumnIndexOrThrow(SPEND_TIME));
        rvalue.mDriver     = cursor.getString(cursor.getColumnIndexOrThrow(DRIVER));
        rvalue.mVehicleNumber = cursor.getString(cursor.getColumnIndexOrThrow(VEHICLE_NUMBER));
        rvalue.mDriverPhone= cursor.getString(cursor.getColumnIndexOrThrow(DRIVER_PHONE));
        rvalue.mReviewed   = cursor.getInt(cursor.getColumnIndexOrThrow(REVIEWED));
        rvalue.mActualTime = cursor.getString(cursor.getColumnIndexOrThrow(ACTUAL_TIME));

        // Any stored value other than 1 reads as false.
        rvalue.isReadyToEstimate = cursor.getInt(cursor.getColumnIndexOrThrow(IS_READY_TO_ESTIMATE)) == 1;

        rvalue.mActualTimeDeparture = cursor.getString(cursor.getColumnIndexOrThrow(ACTUAL_TIME_DEPARTURE));
        return rvalue;
    }

    /**
     * A null cursor gives an empty list, and so does an empty cursor, since isAfterLast is true
     * right after moveToFirst; the cursor is left past its last row and is not closed here.
     */
    public static ArrayList<ShopModel> listFromCursor(Cursor cursor) {
        ArrayList<ShopModel> shops = new ArrayList<ShopModel>();
        if (cursor != null) {
            for(cursor.moveToFirst(); !cursor.isAfterLast();) {
                ShopModel shop = fromCursor(cursor);
                shops.add(shop);
                cursor.moveToNext();
            }
        }
        return shops;
    }

    /**
     * _ID is left out so the database assigns it on insert. Every other field is written, nulls
     * included, so an update using these values overwrites all of those columns.
     */
    public ContentValues contentValues() {
        ContentValues rvalue = new ContentValues();

        rvalue.put(POINT_ID,        mPointId);
        rvalue.put(ADDRESS,         mAddress);
        rvalue.put(LATITUDE,        mLatitude);
        rvalue.put(LONGITUDE,       mLongitude);
        rvalue.put(INROUTE_NUM,     mInrouteNum);
        rvalue.put(VENDOR,          mVendor);
        rvalue.put(DROPOFF_DATE,    mDropoffDate);
        rvalue.put(STATUS,          mStatus);
        rvalue.put(SPEND_TIME,      mSpendTime);
        rvalue.put(DRIVER,          mDriver);
        rvalue.put(VEHICLE_NUMBER,  mVehicleNumber);
        rvalue.put(DRIVER_PHONE,    mDriverPhone);
        rvalue.put(REVIEWED,        mReviewed);
        rvalue.put(ACTUAL_TIME,     mActualTime);

        rvalue.put(IS_READY_TO_ESTIMATE, isReadyToEstimate ? 1 : 0);
        rvalue.put(ACTUAL_TIME_DEPARTURE,   mActualTimeDeparture);

        return rvalue;
    }

    public int getStatus() { return mStatus; }
    public String getDropoffDate() { return mDropoffDate; }
    public String getVendor() { return mVendor; }
    public int getInrouteNum() { return mInrouteNum; }
    public double getLongitude() { return mLongitude; }
    public double getLatitude() { return mLatitude; }
    public String getAddress() { return mAddress; }
    public int getPointId() { return mPointId; }

    public int getSpendTime() {
        return mSpendTime;
    }

    public void setSpendTime(int spendTime) {
        this.mSpendTime = spendTime;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Builds a new GeoPoint from the stored coordinates on each call.
     */
    public GeoPoint getGeoPoint() { return new GeoPoint(getLatitude(), getLongitude()); }

    /* setters */
    public void setAddress(String address) { this.mAddress = address; }
    public void setDropoffDate(String dropoffDate) { this.mDropoffDate = dropoffDate; }
    public void setVendor(String vendor) { this.mVendor = vendor; }
    public void setInrouteNum(int inrouteNum) { this.mInrouteNum = inrouteNum; }
    public void setLongitude(double longitude) { this.mLongitude = longitude; }
    public void setLatitude(double latitude) { this.mLatitude = latitude; }
    public void setPointId(int pointId) { this.mPointId = pointId; }

    public int getReviewed() { return mReviewed; }
    public void setReviewed(int reviewed) { this.mReviewed = reviewed; }

    public long getId() {
        return mId;
    }

    /**
     * True only for status 1 that has not been reviewed; for example status 1 with reviewed 0
     * gives true, while status 2 or reviewed 1 gives false.
     */
    public boolean canBeReviewed() {
        return mStatus == 1 && mReviewed == 0;
    }

    public String getVehicleNumber() {
        return mVehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.mVehicleNumber = vehicleNumber;
    }

    public String getDriver() {
        return mDriver;
    }

    public void setDriver(String driver) {
        this.mDriver = driver;
    }

    public String getDriverPhone() {
        // Null, empty, or the literal text null in any letter case all come back as an underscore,
        // so description text never shows a blank or the word null.
        if (mDriverPhone == null || mDriverPhone.isEmpty() || mDriverPhone.equalsIgnoreCase("null")) {
            return "_";
        }
        return mDriverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.mDriverPhone = driverPhone;
    }

    /**
     * Fills the baloon_description resource with the address, the phone from getDriverPhone and
     * the drop-off date converted by DateTimeUtils; the argument order must match the resource's
     * placeholders.
     */
    public String getDescriptionText(@NonNull Context context) {
        return context.getString(
                R.string.baloon_description,
                getAddress(),
                getDriverPhone(),
                DateTimeUtils.convertStringToDate(getDropoffDate())
        );
    }

    public String getActualTime() {
        return mActualTime;
    }

    public void setActualTime(String actualTime) {
        this.mActualTime = actualTime;
    }

    public boolean isReadyToEstimate() {
        return isReadyToEstimate;
    }

    public void setIsReadyToEstimate(boolean isReadyToEstimate) {
        this.isReadyToEstimate = isReadyToEstimate;
    }

    public String getActualTimeDeparture() {
        return mActualTimeDeparture;
    }

    public void setActualTimeDeparture(String actualTimeDeparture) {
        this.mActualTimeDeparture = actualTimeDeparture;
    }
}
