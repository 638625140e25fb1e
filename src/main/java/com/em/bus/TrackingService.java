/*
 * Runs a foreground service that receives GPS and network fixes on the main looper, filters them
 * by age and accuracy, and posts chosen fixes as JSON to a URL kept in shared preferences.
 * onCreate creates the notification channel, a timed wake lock and a single-thread scheduler. Each
 * onStartCommand reads the distance and interval settings, registers for location updates and
 * reschedules a 30-second staleness check. A fix that passes isValidLocation goes to
 * shouldSendUpdate, which compares it with lastSentLocation and lastUpdateTime; both are set
 * before each send. Every status change goes through updateNotification, and onDestroy undoes the
 * registrations, the wake lock and the scheduler.
 */
package com.em.bus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrackingService extends Service {
    private static final String TAG = "BusTracker";
    /**
     * Every updateNotification call passes this same id to startForeground, so each call replaces
     * the text of the one ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 123;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private ScheduledExecutorService executor;
    /**
     * Kept so that a repeated start command can cancel the periodic check scheduled by the earlier
     * one.
     */
    private ScheduledFuture<?> timeoutCheck;
    private PowerManager.WakeLock wakeLock;

    // Default values, will be overridden by intent extras
    private float minDistanceMeters = 10;
    /**
     * 5 * 60 * 1000 = 300000 ms; shouldSendUpdate uses it only for fixes at 10 km/h or slower.
     */
    private long maxIntervalMillis = 5 * 60 * 1000; // 5 minutes default
    // Written on the main thread and read by the timeout check on the executor thread
    private volatile long lastUpdateTime = 0;
    /**
     * Null until the first send, and shouldSendUpdate treats null as "send now"; it is written
     * only in handleNewLocation, which runs on the main thread.
     */
    private Location lastSentLocation;

    /**
     * Applies only to fixes moving at 2 m/s or less; faster fixes may be off by up to 100 m.
     */
    private static final int MAX_ACCURACY_METERS = 50; // Maximum accuracy to consider valid (in meters)

    /**
     * Used as the staleness limit and also as both the initial delay and the period of the timeout
     * check.
     */
    private static final long LOCATION_TIMEOUT_MS = 30000; // 30 seconds

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");
        createNotificationChannel();
        // Runs once per service instance, not on each start command, so after the 10-minute
        // timeout the lock is not taken again.
        acquireWakeLock();
        // One thread runs only the timeout check; cleanupResources shuts it down.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one given to the builder in updateNotification; below API 26
            // no channel is created and none is needed.
            NotificationChannel channel = new NotificationChannel("bus_tracker_channel",
                    "Bus Tracker", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void acquireWakeLock() {
        try {
            // On failure wakeLock stays null, which cleanupResources checks before releasing.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BusTracker:WakeLock");
            wakeLock.acquire(TimeUnit.MINUTES.toMillis(10)); // Auto-release after 10 minutes
            Log.d(TAG, "WakeLock acquired");
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring wakelock", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. In that case the settings keep their previous
        // or default values, and tracking starts again with them.
        if (intent != null) {
            // Get parameters from intent
            minDistanceMeters = intent.getFloatExtra("minDistance", 10);
            // A missing extra falls back to the same 10 m and 5 minutes as the field defaults.
            maxIntervalMillis = intent.getLongExtra("maxInterval", 5 * 60 * 1000);
        }

        // Integer division truncates the minutes: a maxInterval of 90000 ms is logged as 1 min.
        Log.d(TAG, String.format("Starting with minDistance: %.1fm, maxInterval: %dmin",
                minDistanceMeters,
                maxIntervalMillis / 60000));

        // Only send notification update
        updateNotification("Starting tracking...");

        // Start location updates
        startLocationUpdates();
        // Scheduled after the location request, so the first check runs 30 s after this start
        // command.
        startLocationTimeoutCheck();

        // Keep service running
        return START_STICKY;
    }

    private void startLocationTimeoutCheck() {
        // A later start command replaces the check that an earlier one scheduled.
        if (timeoutCheck != null) {
            // Passing false lets a check that is already running finish instead of interrupting
            // it.
            timeoutCheck.cancel(false);
        }
        // Runs every 30 s; it posts to the main thread whenever more than 30 s have passed since
        // the last sent update. While lastUpdateTime is still 0, the difference is the whole
        // current epoch time, so the first check posts if nothing has been sent yet.
        timeoutCheck = executor.scheduleAtFixedRate(() -> {
            // lastUpdateTime changes only when a fix is sent, not when one is received, so a
            // stopped bus inside its send thresholds also trips this check.
            if (System.currentTimeMillis() - lastUpdateTime > LOCATION_TIMEOUT_MS) {
                Log.w(TAG, "Location update timeout - checking providers");
                // Toasts and activity starts need the main thread
                new Handler(Looper.getMainLooper()).post(this::checkLocationProviders);
            }
        }, LOCATION_TIMEOUT_MS, LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void startLocationUpdates() {
        try {
            // Initialize location manager if needed
            if (locationManager == null) {
                // Reused across repeated start commands, so cleanupResources can remove every
                // registration with one listener.
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            // Create location listener if needed
            if (locationListener == null) {
                // A single listener serves both providers, which lets one removeUpdates call
                // cancel both.
                locationListener = createLocationListener();
            }

            // Define criteria for best provider
            Criteria criteria = new Criteria();
            // These criteria only pick the provider name that is logged and shown in the
            // notification.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedRequired(true);
            criteria.setBearingRequired(true);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

            // Get best available provider
            String bestProvider = locationManager.getBestProvider(criteria, true);
            // getBestProvider returns null when no enabled provider meets the criteria.
            if (bestProvider == null) {
                bestProvider = LocationManager.GPS_PROVIDER; // Fallback
            }

            // Both GPS (every 10 s or 5 m) and network (every 30 s or 30 m) are registered, with
            // callbacks on the main looper.
            Log.d(TAG, "Requesting updates from: " + bestProvider);

            // Request GPS updates
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    TimeUnit.SECONDS.toMillis(10), // 10 seconds between updates
                    5, // 5 meters movement
                    locationListener,
                    Looper.getMainLooper());

            // Request Network updates
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    TimeUnit.SECONDS.toMillis(30), // 30 seconds between updates
                    30, // 30 meters movement
                    locationListener,
                    Looper.getMainLooper());

            // Get last known location
            try {
                // Either call may return null when that provider has no cached fix.
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // Use most accurate location
                Location bestLocation = null;
                // A smaller accuracy value means a tighter radius: GPS at 8 m beats network at 40
                // m. Equal values, or a missing GPS fix, pick the network fix, which may itself be
                // null.
                if (gpsLocation != null &&
                        (networkLocation == null ||
                                gpsLocation.getAccuracy() < networkLocation.getAccuracy())) {
                    bestLocation = gpsLocation;
                } else {
                    bestLocation = networkLocation;
                }

                // A cached fix can be old, so it goes through the same age and accuracy filter as
                // live fixes before it can be sent.
                if (bestLocation != null && isValidLocation(bestLocation)) {
                    handleNewLocation(bestLocation);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException getting last known location", e);
            }

            // Reached whether or not a cached fix was used.
            updateNotification("Tracking active - using " + bestProvider);

        } catch (SecurityException e) {
            // A SecurityException here means location permission is not granted.
            Log.e(TAG, "Location permission error", e);
            updateNotification("Error: Location permission required");
            // stopSelf ends the service, and onDestroy then runs cleanupResources.
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "Error starting location updates", e);
            updateNotification("Error: Cannot start tracking");
            stopSelf();
        }
    }

    private LocationListener createLocationListener() {
        // Callbacks arrive on the main looper given to requestLocationUpdates, so they share the
        // main thread with onStartCommand and never race on lastSentLocation.
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Live fixes are filtered the same way as the cached fix in startLocationUpdates.
                if (isValidLocation(location)) {
                    handleNewLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "Provider status changed: " + provider + " -> " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "Provider enabled: " + provider);
                updateNotification(provider + " enabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "Provider disabled: " + provider);
                updateNotification(provider + " disabled");
                // Turning a provider off runs the same check that the timeout posts.
                checkLocationProviders();
            }
        };
    }

    /**
     * Runs on the main thread only, from listener callbacks or through the Handler post, which
     * Toast and startActivity need.
     */
    private void checkLocationProviders() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // These stay false if a check throws, so an error counts as "disabled" and can open the
        // settings screen.
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e(TAG, "Error checking provider status", e);
        }

        Log.d(TAG, "GPS enabled: " + gpsEnabled + ", Network enabled: " + networkEnabled);

        // Only when both providers are off does the user get a toast and the settings screen; when
        // both are on, the notification is left as it is.
        if (!gpsEnabled && !networkEnabled) {
            // No providers available
            updateNotification("Location services disabled");

            // Show toast
            Toast.makeText(this, "Please enable location services", Toast.LENGTH_LONG).show();

            // Open location settings
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Starting an activity from a service context, which is not an Activity, needs a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Fails, for example, when no activity handles the settings action.
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open location settings", e);
                updateNotification("Error: Cannot open location settings");
            }
        } else if (!gpsEnabled) {
            updateNotification("GPS disabled - using network");
        } else if (!networkEnabled) {
            updateNotification("Network disabled - using GPS");
        }
    }

    /**
     * Thresholds depend on the fix's own speed. At 3 m/s, a fix 4 minutes old with 80 m accuracy
     * passes (under 5 min, at most 100 m). At 1 m/s or with no speed, the same fix fails both
     * tests (2 min, 50 m). A fix with no accuracy value always passes the accuracy test.
     */
    private boolean isValidLocation(Location location) {
        if (location == null)
            return false;

        // Check time - different thresholds for fast vs slow movement
        boolean isRecent = (System.currentTimeMillis() - location.getTime()) <
                (location.hasSpeed() && location.getSpeed() > 2.0f ? // Fast movement > 7.2km/h
                        TimeUnit.MINUTES.toMillis(5) : // Allow older locations during fast movement
                        TimeUnit.MINUTES.toMillis(2)); // Stricter for slow movement

        // Check accuracy - more lenient at higher speeds
        boolean isAccurate = !location.hasAccuracy() ||
                (location.hasSpeed() && location.getSpeed() > 2.0f ? // During fast movement
                        location.getAccuracy() <= 100.0f // Allow up to 100m accuracy
                        : location.getAccuracy() <= MAX_ACCURACY_METERS); // Normal strict check

        return isRecent && isAccurate;
    }

    private void handleNewLocation(Location location) {
        Log.d(TAG, String.format("New location - Lat: %.6f, Lng: %.6f, Acc: %.1fm",
                location.getLatitude(), location.getLongitude(), location.getAccuracy()));

        // Both fields are set before the POST, whatever the server answers, so a failed send is
        // not retried and the next thresholds count from this moment.
        if (shouldSendUpdate(location)) {
            lastUpdateTime = System.currentTimeMillis();
            lastSentLocation = location;
            sendLocationToServer(location);
        }
    }

    /**
     * Uses the new fix's speed to choose thresholds, each met by time or by distance.
     */
    private boolean shouldSendUpdate(Location location) {
        // The first fix after start is always sent.
        if (lastSentLocation == null)
            return true;

        long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
        // Straight-line distance in meters between the last sent fix and this one.
        float distanceMoved = lastSentLocation.distanceTo(location);

        // Adjust thresholds based on speed
        float speedKmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0;

        // Speed in m/s times 3.6 gives km/h. At 10 m/s = 36 km/h, a fix is sent after 30 s or 100
        // m, so 45 s or 120 m qualifies. Exactly 30 km/h falls into the medium branch.
        if (speedKmh > 30) { // Fast movement (> 30 km/h)
            // Send updates more frequently
            return timeSinceLastUpdate >= TimeUnit.SECONDS.toMillis(30) || // Every 30 sec
                    distanceMoved >= 100; // Or every 100 meters
        } else if (speedKmh > 10) { // Medium speed (> 10 km/h)
            // At 4 m/s = 14.4 km/h, 40 s and 30 m since the last send is not enough; 60 s or 50 m
            // is.
            return timeSinceLastUpdate >= TimeUnit.MINUTES.toMillis(1) || // Every minute
                    distanceMoved >= 50; // Or every 50 meters
        }

        // Normal thresholds for slow/stopped
        return timeSinceLastUpdate >= maxIntervalMillis || // Regular interval
                distanceMoved >= minDistanceMeters; // Normal movement threshold
    }

    private boolean shouldSendUpdateIgnoringSpeed(Location location) {
        long currentTime = System.currentTimeMillis();

        // Always send first location
        if (lastSentLocation == null) {
            Log.d(TAG, "First location - always sending");
            return true;
        }

        // Check time condition
        boolean timeThresholdMet = (currentTime - lastUpdateTime) >= maxIntervalMillis;

        // Check distance condition using simple distance calculation
        boolean distanceThresholdMet = false;
        if (location.hasAccuracy()) {
            float distanceMoved = lastSentLocation.distanceTo(location);
            distanceThresholdMet = distanceMoved >= minDistanceMeters;

            Log.d(TAG, String.format("Movement: %.1fm of %.1fm required",
                    distanceMoved, minDistanceMeters));
        }

        boolean shouldSend = timeThresholdMet || distanceThresholdMet;

        if (!shouldSend) {
            Log.d(TAG, String.format(
                    "Not sending - %ds since last (threshold: %ds), moved %.1fm (threshold: %.1fm)",
                    (currentTime - lastUpdateTime) / 1000,
                    maxIntervalMillis / 1000,
                    lastSentLocation.distanceTo(location),
                    minDistanceMeters));
        }

        return shouldSend;
    }

    private void sendLocationToServer(Location location) {
        SharedPreferences prefs = getSharedPreferences("BusTrackerPrefs", MODE_PRIVATE);
        // An empty default skips the send; lastSentLocation has already been updated, so this fix
        // is not offered again.
        String schoolUrl = prefs.getString("schoolUrl", "");
        // An empty busId is still sent as is.
        String busId = prefs.getString("busId", "");

        if (!schoolUrl.isEmpty()) {
            updateNotification("Sending location...");
            // The execute arguments are read by position in doInBackground: URL, bus id, then
            // location.
            new SendLocationTask().execute(schoolUrl, busId, location);
        } else {
            Log.e(TAG, "Cannot send location - missing school URL");
            updateNotification("Error: Missing server URL");
        }
    }

    /**
     * An inner, non-static class, so onPostExecute can call the service's updateNotification.
     */
    private class SendLocationTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            // These indexes must match the argument order in sendLocationToServer.
            Location location = (Location) params[2];
            HttpURLConnection connection = null;
            try {
                JSONObject report = new JSONObject();
                report.put("busId", params[1]);
                report.put("latitude", location.getLatitude());
                report.put("longitude", location.getLongitude());
                // Location returns 0 for accuracy or speed when the fix has none, so the server
                // sees 0 instead of a missing field.
                report.put("accuracy", location.getAccuracy());
                report.put("speed", location.getSpeed());
                // The time of the fix itself in epoch milliseconds, not the time of sending.
                report.put("time", location.getTime());

                // A malformed URL throws here and is caught below, and the task returns false.
                connection = (HttpURLConnection) new URL((String) params[0]).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // Each timeout is 15 s, so one send can block its background thread for about 30 s
                // at most.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                // Closing the stream ends the request body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Waits for the server's response and returns its status line code.
                int status = connection.getResponseCode();
                // Any 2xx counts: 204 / 100 = 2 is success, while 301 / 100 = 3 is not.
                if (status / 100 == 2) {
                    return true;
                }
                Log.e(TAG, "Server answered " + status);
            } catch (Exception e) {
                Log.e(TAG, "Error sending location", e);
            } finally {
                if (connection != null) {
                    // Runs on every path, including exceptions and non-2xx answers.
                    connection.disconnect();
                }
            }
            // Reached on a non-2xx status or on any exception.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the main thread after doInBackground finishes.
            updateNotification(sent ? "Location sent" : "Error: Cannot send location");
        }
    }

    /**
     * Builds a fresh notification on each call and hands it to startForeground, so the first call
     * in onStartCommand also makes the service a foreground service.
     */
    private void updateNotification(String message) {
        Notification notification = new NotificationCompat.Builder(this, "bus_tracker_channel")
                .setContentTitle("Bus Tracker Active")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                // Low priority features
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true) // Keep notification but make it minimal
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(this, R.color.notification_color))
                .build();

        // Reusing NOTIFICATION_ID updates the shown notification in place.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        // Runs before super.onDestroy so the location updates, lock and scheduler are released
        // while the service still exists.
        cleanupResources();
        super.onDestroy();
    }

    private void cleanupResources() {
        if (locationManager != null && locationListener != null) {
            // Removes both the GPS and the network registrations that use this listener.
            locationManager.removeUpdates(locationListener);
        }

        // The lock releases itself after 10 minutes, and release() on a lock that is no longer
        // held throws, so isHeld is checked first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released");
        }

        if (executor != null) {
            // By default a scheduled executor does not run periodic tasks after shutdown, so the
            // timeout check stops here.
            executor.shutdown();
        }

        // Leaves a final status text as the service goes down.
        updateNotification("Tracking stopped");
    }
}
