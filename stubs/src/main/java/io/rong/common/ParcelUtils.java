// Stand-in for the IM library's parcel helpers (io.rong.common.ParcelUtils). Values are plain
// Parcel entries, so they match what the SDK's beans write with writeString/writeInt/writeList.
package io.rong.common;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static void writeToParcel(Parcel out, String value) {
        out.writeString(value);
    }

    public static void writeToParcel(Parcel out, Integer value) {
        out.writeInt(value == null ? 0 : value);
    }

    public static void writeToParcel(Parcel out, List<?> list) {
        out.writeList(list);
    }

    public static String readFromParcel(Parcel in) {
        return in.readString();
    }

    public static Integer readIntFromParcel(Parcel in) {
        return in.readInt();
    }

    /** Reads a list written by writeToParcel(Parcel, List); null if a null list was written. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> readListFromParcel(Parcel in, Class<T> type) {
        return (ArrayList<T>) in.readArrayList(type.getClassLoader());
    }
}
