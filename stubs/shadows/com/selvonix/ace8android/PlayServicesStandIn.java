/*
 * Stand-in for Google Play services on the device (the sign-in service is not rebuilt here), as
 * Robolectric shadows: Play services report themselves available; a sign-in activity's result
 * that names an account (AccountManager.KEY_ACCOUNT_NAME) signs that account in, and it stays the
 * last signed-in account; an account's OAuth token is a plain text the Drive stand-in takes. The
 * Maps renderer is not rebuilt either: the map fragment shows its own placeholder, and its map
 * keeps the listener the app sets, so that longPress acts as a long press on the map.
 */
package com.selvonix.ace8android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class PlayServicesStandIn {

    /** The account signed in last, or null. */
    private static String signedInEmail;
    private static GoogleMap.OnMapLongClickListener mapLongClickListener;

    private PlayServicesStandIn() {
    }

    /** Signs out: no account is signed in when a run starts. */
    public static void reset() {
        signedInEmail = null;
        mapLongClickListener = null;
    }

    /** A long press on the open map at this point. */
    public static void longPress(double latitude, double longitude) {
        mapLongClickListener.onMapLongClick(new LatLng(latitude, longitude));
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        /** The check that Play services' own API clients (the location settings at start) make. */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleSignIn.class)
    public static class SignIn {
        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return signedInEmail == null ? null : GoogleSignInAccount.createDefault();
        }

        @Implementation
        protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email == null) {
                return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
            }
            signedInEmail = email;
            return Tasks.forResult(GoogleSignInAccount.createDefault());
        }
    }

    @Implements(GoogleSignInAccount.class)
    public static class SignedInAccount {
        @Implementation
        protected String getEmail() {
            return signedInEmail;
        }

        @Implementation
        protected Account getAccount() {
            return new Account(signedInEmail, "com.google");
        }
    }

    @Implements(GoogleAccountCredential.class)
    public static class Credential {
        @RealObject
        private GoogleAccountCredential credential;

        @Implementation
        protected String getToken() {
            return "stand-in-token:" + credential.getSelectedAccountName();
        }
    }

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            GoogleMap map = Shadow.newInstance(GoogleMap.class, new Class<?>[] {IGoogleMapDelegate.class},
                    new Object[] {null});
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class Map {
        @Implementation
        protected void __constructor__(IGoogleMapDelegate delegate) {
        }

        @Implementation
        protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
            mapLongClickListener = listener;
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            return null;
        }

        @Implementation
        protected void setMapType(int type) {
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
        }

        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class Camera {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
            return null;
        }
    }
}
