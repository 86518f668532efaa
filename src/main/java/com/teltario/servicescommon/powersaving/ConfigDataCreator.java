/*
 * Rebuilds ConfigData from a Parcel through its Parcel constructor and allocates ConfigData
 * arrays, serving as ConfigData.CREATOR.
 */
package com.teltario.servicescommon.powersaving;

import android.os.Parcel;
import android.os.Parcelable;

final class ConfigDataCreator implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ConfigData(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConfigData[size];
    }
    
}
