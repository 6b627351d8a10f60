/*
 * Parcelable hotspot with an id, integer coordinates, offsets, original float coordinates and a
 * list of HotdotDetail entries. Coordinates arrive as strings through setX and setY and are parsed
 * to int, while _x, _y and the offsets are set directly. The CREATOR rebuilds instances through
 * the private Parcel constructor, which must mirror writeToParcel field by field.
 */
package com.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 热点信息
 *
 */
public class HotDot implements Parcelable {

    // id
    private String id;
    // 坐标x
    private int x;
    // 坐标y
    private int y;
    // 偏移量
    private int changX;
    private int changY;
    // 原始坐标X
    private float _x;
    // 原始坐标Y
    private float _y;
    // 热点详情信息
    private ArrayList<HotdotDetail> details;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public float get_x() {
        return _x;
    }

    public void set_x(float _x) {
        this._x = _x;
    }

    public float get_y() {
        return _y;
    }

    public void set_y(float _y) {
        this._y = _y;
    }

    public int getX() {
        return x;
    }

    /**
     * Parses with Integer.parseInt, so "12" gives 12, while "12.5", an empty string or null throws
     * NumberFormatException and leaves x unchanged.
     */
    public void setX(String x) {
        this.x = Integer.parseInt(x);
    }

    public int getY() {
        return y;
    }

    public void setY(String y) {
        this.y = Integer.parseInt(y);
    }

    public int getChangX() {
        return changX;
    }

    public void setChangX(int changX) {
        this.changX = changX;
    }

    public int getChangY() {
        return changY;
    }

    public void setChangY(int changY) {
        this.changY = changY;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public ArrayList<HotdotDetail> getDetails() {
        return details;
    }

    public void setDetails(ArrayList<HotdotDetail> details) {
        this.details = details;
    }

    /**
     * Used by Parcel readers to rebuild HotDot objects; newArray only allocates, so its slots
     * start null.
     */
    public static final Parcelable.Creator<HotDot> CREATOR = new Creator<HotDot>() {

        public HotDot[] newArray(int size) {
            return new HotDot[size];
        }

        public HotDot createFromParcel(Parcel source) {
            return new HotDot(source);
        }
    };

    /**
     * Writes id, x, y, _x, _y, the offsets and the details in this order. The private constructor
     * must read the same fields in the same order.
     */
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(id);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeFloat(_x);
        dest.writeFloat(_y);
        dest.writeInt(changX);
        dest.writeInt(changY);
        // The list goes through Java serialization, which works because ArrayList and HotdotDetail
        // are both Serializable; a detail type that stopped being Serializable would fail here.
        dest.writeSerializable(details);
    }

    @SuppressWarnings("unchecked")
    private HotDot(Parcel src) {
        id = src.readString();
        x = src.readInt();
        y = src.readInt();
        _x = src.readFloat();
        _y = src.readFloat();
        changX = src.readInt();
        changY = src.readInt();
        details = (ArrayList<HotdotDetail>) src.readSerializable();
    }

    public HotDot() {

    }

}
