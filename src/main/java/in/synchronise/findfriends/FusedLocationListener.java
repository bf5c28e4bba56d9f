/*
 * Produces one location per getLocation() call by racing a raw GPS LocationManager listener
 * against a fused getCurrentLocation request. Whichever side first delivers a fix whose timestamp
 * differs from the one remembered when the call began reports it to the listener and stops the
 * other side. If neither wins within 15 s, a Timer stops both, and checkLocationResult then runs
 * startLastLocation. That is a second fused request with its own 20 s guard, ending in
 * getLastLocation with accuracy and age checks. The latest fixes, their baseline times and the
 * already-reported flag are shared across the main looper, Task callbacks and the Timer thread
 * under locationLock.
 */
package in.synchronise.findfriends;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class FusedLocationListener {

    /**
     * Callers receive exactly one of these per round in the normal flow: a location, or a failure
     * once every fallback has given up.
     */
    public interface LocationListenerInterface {
        void onReceiveLocation(Location location);

        void onFailedGetLocation();
    }

    private LocationManager locationManager;
    private final LocationListenerInterface mListener;

    /**
     * Recreated on every getLocation(), so cancelling it affects only the current round's fused
     * request.
     */
    private CancellationTokenSource cancellationToken;

    private final Context mContext;
    private Timer stopLocationTimer = new Timer();

    /**
     * Latest fix from each side, kept across rounds so getLocation() can record their times as the
     * baseline for "new".
     */
    private volatile Location gpsLocation, networkLocation;
    /**
     * finishGps and finishNetwork mark each side as done for the round; checkGetLocation is true
     * once a location has been reported in the round, or the round has been left to the fallback.
     */
    private volatile boolean finishGps, finishNetwork, checkGetLocation;
    private final Object locationLock = new Object();

    /**
     * Timestamps of the previous round's fixes; a fix with the same getTime() counts as not new
     * and is not reported again.
     */
    private volatile long gpsTime = 0, networkTime = 0;

    private volatile Location lastLocation;

    private final String tag;

    // Location freshness thresholds
    private static final long MAX_LOCATION_AGE_MS = 2 * 60 * 1000; // 2 minutes - maximum age before we force new location
    /**
     * Used by the Timer in getLocation(); it is longer than the 9 s fused request duration, so the
     * fused side normally answers first.
     */
    private static final long LOCATION_TIMEOUT_MS = 15_000; // Location request timeout
    /**
     * Longer than the 10 s duration of the fallback request, so the fallback's own success or
     * failure normally arrives before this fires.
     */
    private static final long LAST_LOCATION_TIMEOUT_MS = 20_000; // Hard timeout for startLastLocation fallback
    private static final float MAX_ACCEPTABLE_ACCURACY_METERS = 500.0f; // Reject locations worse than this

    public FusedLocationListener(Context context, LocationListenerInterface listener) {
        this(context, listener, "Unknown");
    }

    public FusedLocationListener(Context context, LocationListenerInterface listener, String tag) {
        this.mContext = context;
        this.mListener = listener;
        this.tag = tag;
        MainActivity.print("FusedLocationListener created with tag: " + tag);
    }

    /**
     * Runs from the network callbacks and from the Timer. It does nothing until both sides are
     * finished and nothing has been reported, and it acts once per round, as it sets
     * checkGetLocation itself. In that state a new fix is unlikely to remain, because winners set
     * checkGetLocation, so it usually ends in startLastLocation. Example: no
     * permission means no request starts; at 15 s the Timer finishes both sides and this calls
     * startLastLocation, which reports a failure.
     */
    private void checkLocationResult() {
        MainActivity.print("FusedLocationListener: checkLocationResult - finishGps=" + finishGps + ", finishNetwork=" + finishNetwork + ", checkGetLocation=" + checkGetLocation);
        synchronized (locationLock) {
            if (checkGetLocation || !finishGps || !finishNetwork) {
                MainActivity.print("FusedLocationListener: checkLocationResult - conditions not met, skipping");
                return;
            }
            checkGetLocation = true;
            if (gpsLocation != null && gpsTime != gpsLocation.getTime()) {
                MainActivity.print("FusedLocationListener: Using GPS location");
                mListener.onReceiveLocation(gpsLocation);
            } else if (networkLocation != null && networkTime != networkLocation.getTime()) {
                MainActivity.print("FusedLocationListener: Using Network location");
                mListener.onReceiveLocation(networkLocation);
            } else {
                MainActivity.print("FusedLocationListener: No new GPS/Network location, calling startLastLocation");
                startLastLocation();
            }
        }
    }

    /**
     * Fallback to getLastLocation() when getCurrentLocation() fails, returns null or times out.
     * getLastLocation() returns a cached location (which may be stale but is better than nothing).
     */
    private void fallbackToLastLocation(FusedLocationProviderClient fusedLocationProviderClient) {
        // getLastLocation may also throw synchronously; that case still ends in
        // onFailedGetLocation, so the caller always hears back.
        try {
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(this::handleLastLocationResult)
                    .addOnFailureListener(this::handleLastLocationFailure);
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onFailedGetLocation();
        }
    }

    /**
     * Validate location quality before accepting it.
     * Rejects locations that are too old or have poor accuracy.
     */
    private boolean isLocationAcceptable(Location location, long maxAgeMs) {
        if (location == null) return false;

        // Check accuracy
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCEPTABLE_ACCURACY_METERS) {
            MainActivity.print("Location rejected - accuracy too poor: " + location.getAccuracy() + "m (max: " + MAX_ACCEPTABLE_ACCURACY_METERS + "m)");
            return false;
        }

        // Check age
        if (maxAgeMs > 0) {
            long locationAge;
            // The monotonic elapsed-realtime clock is preferred because wall-clock changes would
            // distort the age. Example: a fix stamped 150,000,000,000 ns earlier gives 150,000 ms,
            // which exceeds the 120,000 ms limit, so it is rejected.
            if (location.getElapsedRealtimeNanos() > 0) {
                locationAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
            } else {
                locationAge = System.currentTimeMillis() - location.getTime();
            }
            if (locationAge > maxAgeMs) {
                MainActivity.print("Location rejected - too old: " + locationAge / 1000 + "s (max: " + maxAgeMs / 1000 + "s)");
                return false;
            }
        }

        return true;
    }

    void handleLastLocationResult(Location lastLocation) {
        if (lastLocation != null) {
            MainActivity.print("lastLocation: " + lastLocation.toString() +
                ", accuracy: " + (lastLocation.hasAccuracy() ? lastLocation.getAccuracy() + "m" : "unknown"));
            // Validate location quality
            if (isLocationAcceptable(lastLocation, MAX_LOCATION_AGE_MS)) {
                synchronized (locationLock) {
                    this.lastLocation = lastLocation;
                }
                mListener.onReceiveLocation(lastLocation);
            } else {
                mListener.onFailedGetLocation();
            }
        } else {
            MainActivity.print("lastLocation is null");
            mListener.onFailedGetLocation();
        }
    }

    void handleLastLocationFailure(Exception e) {
        MainActivity.print("getLastLocation failed: " + e);
        mListener.onFailedGetLocation();
    }

    /**
     * Called when the hard timeout fires. If getCurrentLocation() still hasn't called back,
     * cancel it and fall back to getLastLocation().
     */
    private void handleLastLocationTimeout(final AtomicBoolean handled, final CancellationTokenSource cancelSource, final FusedLocationProviderClient fusedLocationProviderClient) {
        // The posted timeout is never removed on success, so when it fires after a callback has
        // won, this guard makes it return without effect.
        if (!handled.compareAndSet(false, true)) return;
        MainActivity.print("startLastLocation: Hard timeout reached, cancelling and falling back");
        cancelSource.cancel();
        fallbackToLastLocation(fusedLocationProviderClient);
    }

    /**
     * Called when getCurrentLocation() returns a location successfully.
     * Uses AtomicBoolean CAS to ensure only one of success/failure/timeout callbacks fires.
     */
    void handleCurrentLocation(final AtomicBoolean handled, final FusedLocationProviderClient fusedLocationProviderClient, final Location currentLocation) {
        if (!handled.compareAndSet(false, true)) return;
        if (currentLocation != null) {
            MainActivity.print("Got current location, age: " +
                ((System.currentTimeMillis() - currentLocation.getTime()) / 1000) + "s");
            synchronized (locationLock) {
                lastLocation = currentLocation;
            }
            mListener.onReceiveLocation(currentLocation);
        } else {
            MainActivity.print("getCurrentLocation returned null, trying getLastLocation");
            // A null result is treated like a failure and takes the same getLastLocation fallback.
            fallbackToLastLocation(fusedLocationProviderClient);
        }
    }

    void handleCurrentLocationFailure(final AtomicBoolean handled, final FusedLocationProviderClient fusedLocationProviderClient, final Exception e) {
        if (!handled.compareAndSet(false, true)) return;
        MainActivity.print("getCurrentLocation failed: " + e.getMessage());
        // Fallback to lastLocation
        fallbackToLastLocation(fusedLocationProviderClient);
    }

    /**
     * Runs as the fused request's success listener. A non-null fix with a new timestamp wins the
     * round: it is reported, the 15 s timer is cancelled and GPS is stopped. Whatever the outcome,
     * the network side is then marked finished and checkLocationResult runs. It skips after a win,
     * and otherwise it waits for GPS to finish or falls back.
     */
    void handleNetworkLocation(Location loc) {
        MainActivity.print("FusedLocationListener[" + tag + "]: Network location success, loc=" + (loc != null ? loc.toString() : "null"));
        try {
            if (loc != null) {
                synchronized (locationLock) {
                    networkLocation = loc;
                    MainActivity.print("networkLocation " + networkLocation.toString());
                    // The test and set of checkGetLocation happen under locationLock, so a GPS fix
                    // arriving at the same moment cannot also be reported.
                    if (!checkGetLocation && networkTime != networkLocation.getTime()) {
                        checkGetLocation = true;
                        mListener.onReceiveLocation(loc);
                        try {
                            stopLocationTimer.cancel();
                        } catch (Exception e) {
                        }
                        stopGps();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopNetwork();
        checkLocationResult();
    }

    /**
     * On failure the network side simply counts as finished; the round then depends on GPS or the
     * timer.
     */
    void handleNetworkFailure(Exception e) {
        MainActivity.print("FusedLocationListener[" + tag + "]: Network location FAILED: " + e.getMessage());
        stopNetwork();
        checkLocationResult();
    }

    /**
     * Requests a fresh location via getCurrentLocation(), with a hard timeout.
     * Falls back to getLastLocation if getCurrentLocation fails, returns null or times out.
     */
    private void startLastLocation() {
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // A fresh cancellation source and a fresh AtomicBoolean are created for each call,
                // so timeout and callbacks from an earlier fallback cannot affect this one.
                final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);

                // Use CancellationTokenSource to enable cancellation
                final CancellationTokenSource cancelSource = new CancellationTokenSource();
                // CAS guard: only one of timeout/success/failure callbacks should proceed
                final AtomicBoolean handled = new AtomicBoolean(false);

                // Hard timeout: if neither callback fires within 20s, cancel and fall back
                Handler timeoutHandler = new Handler(Looper.getMainLooper());
                // The timeout runs on the main looper, not the Timer thread; losing the race just
                // means the CAS fails.
                timeoutHandler.postDelayed(() -> handleLastLocationTimeout(handled, cancelSource, fusedLocationProviderClient), LAST_LOCATION_TIMEOUT_MS);

                MainActivity.print("Requesting fresh current location...");

                // Accepts a cached fix up to 60 s old and waits at most 10 s, at high accuracy.
                fusedLocationProviderClient.getCurrentLocation(
                    new com.google.android.gms.location.CurrentLocationRequest.Builder()
                        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                        .setMaxUpdateAgeMillis(60_000)
                        .setDurationMillis(10_000)
                        .build(),
                    cancelSource.getToken()
                ).addOnSuccessListener(location -> handleCurrentLocation(handled, fusedLocationProviderClient, location))
                 .addOnFailureListener(e -> handleCurrentLocationFailure(handled, fusedLocationProviderClient, e));
            } else {
                // Without fine or coarse permission no request is made and failure is reported
                // immediately.
                mListener.onFailedGetLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onFailedGetLocation();
        }
    }

    /**
     * Get location using getCurrentLocation() API for a fresh GPS/Network location.
     */
    private void startNetwork() {
        // Relies on cancellationToken being set by getLocation() first. If it is still null, the
        // resulting exception is caught and the network side is marked finished.
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
                CurrentLocationRequest.Builder builder = new CurrentLocationRequest.Builder();
                builder.setDurationMillis(9_000);
                builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
                // Permission-level granularity means a coarse-only grant yields a coarse fix
                // instead of an error.
                builder.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL);
                // Force fresh location - don't accept cached locations older than 30 seconds
                builder.setMaxUpdateAgeMillis(30_000);

                // If neither permission is granted, nothing is requested here, and the network
                // side finishes only when the 15 s timer fires.
                fusedLocationProviderClient
                    .getCurrentLocation(builder.build(), cancellationToken.getToken())
                    .addOnSuccessListener(this::handleNetworkLocation)
                    .addOnFailureListener(this::handleNetworkFailure);
            }
        } catch (Exception e) {
            MainActivity.print("FusedLocationListener: startNetwork exception: " + e);
            stopNetwork();
        }
    }

    private void startGps() {
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // With the GPS provider disabled nothing is registered, so the GPS side finishes
                // only when the timer fires or the network side wins.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // gps status enabled
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener, mContext.getMainLooper());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopGps();
        }
    }

    private void stopNetwork() {
        finishNetwork = true;
        if(cancellationToken != null)
            cancellationToken.cancel();
    }

    /**
     * Clearing locationManager makes repeated calls harmless, since the timer, both winners and
     * cleanup may all call this.
     */
    private synchronized void stopGps() {
        finishGps = true;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    /**
     * Stops the 15 s race only; a startLastLocation request already in flight still runs to its
     * own callbacks.
     */
    public void cleanup() {
        try {
            stopLocationTimer.cancel();
        } catch (Exception e) {
        }
        stopGps();
        stopNetwork();
    }

    /**
     * The baseline times must be captured and checkGetLocation cleared before either request
     * starts, because callbacks compare against them as soon as they arrive.
     */
    public void getLocation() {
        MainActivity.print("FusedLocationListener[" + tag + "]: getLocation() called");
        synchronized (locationLock) {
            if (gpsLocation != null)
                gpsTime = gpsLocation.getTime();
            if (networkLocation != null)
                networkTime = networkLocation.getTime();
            checkGetLocation = false;
        }
        // Cancel any previous location request to avoid stale callbacks
        if (cancellationToken != null) {
            try {
                cancellationToken.cancel();
            } catch (Exception e) {
            }
        }
        // Must be assigned before startNetwork(), which reads it to build the request.
        cancellationToken = new CancellationTokenSource();
        // The finish flags are reset here so a new round starts with both sides pending.
        finishGps = false;
        finishNetwork = false;
        MainActivity.print("FusedLocationListener: Starting GPS and Network location requests");
        startGps();
        startNetwork();
        // Schedule timeout for GPS/Network location (cancel previous timer first)
        try {
            stopLocationTimer.cancel();
        } catch (Exception e) {
        }
        // A cancelled java.util.Timer cannot schedule again, so a new one is built each round. Its
        // task runs on the Timer's own thread.
        stopLocationTimer = new Timer();
        stopLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopGps();
                stopNetwork();
                checkLocationResult();
            }
        }, LOCATION_TIMEOUT_MS);
    }

    /**
     * Unlike stopGps, this keeps locationManager and leaves the finish flags and the timer
     * untouched, so the pending 15 s timeout still runs checkLocationResult later.
     */
    public void pause() {
        MainActivity.print(tag + ": FusedLocationListener.pause() called");
        // Cancel network location request immediately to prevent stale callbacks
        if (cancellationToken != null) {
            try {
                cancellationToken.cancel();
            } catch (Exception e) {
            }
        }
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The raw GPS side of the race; it handles one callback per round.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                MainActivity.print("gpsLocation " + location.toString());
                synchronized (locationLock) {
                    gpsLocation = location;
                    // Same winner rule as the network side. Example: with gpsTime 1000, a fix
                    // stamped 1000 is stored but not reported, while a fix stamped 2000 is
                    // reported.
                    if (!checkGetLocation && gpsTime != gpsLocation.getTime()) {
                        checkGetLocation = true;
                        mListener.onReceiveLocation(location);
                        stopLocationTimer.cancel();
                        stopNetwork();
                    }
                }
            }
            // Runs after any callback, new fix or not. GPS therefore takes only its first fix per
            // round, and a stale first fix leaves the round to the network side or the timer.
            stopGps();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

}
