/*
 * Intent aimed at LocationSelectActivity that carries the ResultReceiver and the starting Location
 * under the "receiver" and "location" keys that activity reads. The result constants name codes
 * the activity sends, 1 meaning a chosen location.
 */
package com.selvonix.ace8android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class LocationSourceIntent extends Intent {

    public static Parcelable.Creator CREATOR;

    public static final int SELECT_LOCATION_REQUEST = 100;

    public static final int LOCATION_RESULT_OK = 1;
    public static final int LOCATION_RESULT_CANCELED = 0;
    public static final int LOCATION_RESULT_FAIL = -1;


    public LocationSourceIntent(Context packageContext, ResultReceiver resultReceiver, Location location) {
        super(packageContext, LocationSelectActivity.class);

        this.putExtra("receiver", resultReceiver);
        this.putExtra("location", location);
    }
}
