/*
 * Runs TrackingService and MainActivity under Robolectric against a local HttpServer that queues
 * each POSTed body. The tests cover listener registration, the wake lock, notification texts,
 * filtering and throttling of fixes, and the settings screen. Fixes go through the shadow
 * LocationManager by way of deliver(), which first moves the main looper clock on by 11 s. When no
 * school URL is saved, sends are counted from the "BusTracker" log instead of at the server. Each
 * test keeps its service in the controller field so that tearDown can destroy it before stopping
 * the server.
 */
package com.em.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread adds to this queue while sending happens off the main thread, so
     * tests read it with poll and a timeout instead of expecting a body at once.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * Read by the handler on every request, so a test must change it before any fix is delivered.
     */
    private int serverStatus = 200;
    private HttpServer server;
    private ServiceController<TrackingService> controller;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Enabling the network provider lets start() register listeners for both providers, as the
        // first test asserts.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Port 0 lets the system pick a free port; schoolUrl() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                reports.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(serverStatus, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // a second time here.
        if (controller != null) {
            controller.destroy();
        }
        server.stop(0);
    }

    private static void saveSettings(Context context, String schoolUrl, String busId) {
        // commit writes synchronously, so a service started on the next line already sees these
        // values.
        context.getSharedPreferences("BusTrackerPrefs", Context.MODE_PRIVATE).edit()
                .putString("schoolUrl", schoolUrl).putString("busId", busId).commit();
    }

    private String schoolUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/location";
    }

    private TrackingService start() {
        Intent intent = new Intent(app, TrackingService.class)
                .putExtra("minDistance", 10f).putExtra("maxInterval", 60_000L);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1. The extras set a 10 m
        // minimum distance and a 60 s maximum interval, which the throttling test relies on.
        controller = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes the GPS request's own 10 s limit, then delivers the fix, aged from the new time. */
    private static void deliver(double lat, double lng, float accuracy, float speed, long ageMillis) {
        // Each call moves time on by 11 s, so successive fixes in a test are 11, 22, 33 and 44 s
        // after the first. All of these stay under the 60 s interval from start().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis() - ageMillis);
        // Only the wall-clock time carries the requested age; the elapsed-realtime stamp is always
        // the current one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notificationText(TrackingService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The AsyncTask answers on the main looper once the server has replied. */
    private static void awaitNotification(TrackingService service, String expected) throws InterruptedException {
        // Tries at most 100 times at 50 ms each, about 5 s. Idling the main looper each time lets
        // the posted result update the notification.
        for (int i = 0; i < 100 && !expected.equals(notificationText(service)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, notificationText(service));
    }

    /** Without a school URL, each location the service decides to send logs this error. */
    private static long sendsWithoutUrl() {
        // The count covers the whole test, so the assertions below compare it against running
        // totals.
        return ShadowLog.getLogsForTag("BusTracker").stream()
                .filter(log -> log.msg.equals("Cannot send location - missing school URL")).count();
    }

    @Test
    public void startTrackingRegistersBothProvidersAndHoldsWakeLock() {
        TrackingService service = start();

        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("bus_tracker_channel").getImportance());
        // Only the prefix is fixed; the rest of the text is not checked.
        assertTrue(notificationText(service).startsWith("Tracking active - using "));
    }

    @Test
    public void validFixReachesTheSchoolServer() throws Exception {
        saveSettings(app, schoolUrl(), "bus-7");
        TrackingService service = start();

        deliver(51.5, -0.12, 8, 0, 0);

        String body = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        JSONObject report = new JSONObject(body);
        assertEquals("bus-7", report.getString("busId"));
        assertEquals(51.5, report.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, report.getDouble("longitude"), 1e-9);
        awaitNotification(service, "Location sent");
    }

    @Test
    public void withoutSchoolUrlNothingIsSent() throws Exception {
        TrackingService service = start();

        deliver(51.5, -0.12, 8, 0, 0);

        // This is checked with no wait, so the missing URL must show before any background work.
        // The 200 ms poll then confirms that no request reached the server.
        assertEquals("Error: Missing server URL", notificationText(service));
        assertNull(reports.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void disabledProvidersAreReported() {
        TrackingService service = start();

        // The provider change reaches the service only after the main looper runs.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS disabled - using network", notificationText(service));

        // With both providers off, the service is expected to show a toast and open the location
        // settings screen.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enable location services", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void stopTrackingRemovesUpdatesAndReleasesWakeLock() {
        start();

        controller.destroy();
        // Cleared so that tearDown skips a second destroy.
        controller = null;

        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stickyRestartWithoutIntentTracksAgain() {
        // Created without startCommand, so onStartCommand can be called directly with the null
        // intent the system passes on a sticky restart.
        controller = Robolectric.buildService(TrackingService.class).create();
        TrackingService service = controller.get();

        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        assertTrue(notificationText(service).startsWith("Tracking active - using "));
        deliver(51.5, -0.12, 8, 0, 0);
        // Exactly one send is logged, showing the restarted service still filters and sends fixes
        // even without extras.
        assertEquals(1, sendsWithoutUrl());
    }

    @Test
    public void staleOrInaccurateFixesAreDropped() {
        start();

        // A fix 3 minutes old with 8 m accuracy is dropped, and so is a fresh fix with 80 m
        // accuracy. At low speed, then, the age limit is under 3 minutes and the accuracy limit is
        // under 80 m.
        deliver(51.5, -0.12, 8, 0, TimeUnit.MINUTES.toMillis(3));
        deliver(51.5001, -0.12, 80, 0, 0);
        assertEquals(0, sendsWithoutUrl());

        // Above 2 m/s both limits are looser.
        deliver(51.5002, -0.12, 80, 5, TimeUnit.MINUTES.toMillis(3));
        // The same 3 minute age and 80 m accuracy pass at 5 m/s.
        assertEquals(1, sendsWithoutUrl());
    }

    @Test
    public void nearAndSoonFixesAreThrottled() {
        start();

        deliver(51.5, -0.12, 8, 0, 0);
        // One degree of latitude is about 111 km, so 0.00006° is about 6.7 m. That is under the 10
        // m minimum, and 11 s is under 60 s, so no send is made.
        deliver(51.50006, -0.12, 8, 0, 0); // about 7 m
        assertEquals(1, sendsWithoutUrl());

        deliver(51.5002, -0.12, 8, 0, 0); // about 22 m, past minDistance
        assertEquals(2, sendsWithoutUrl());

        // Above 30 km/h only 100 m counts, however small minDistance is.
        deliver(51.5007, -0.12, 8, 12, 0); // about 55 m
        // 12 m/s is 43.2 km/h, above 30 km/h. The 0.0005° from the previous sent fix at 51.5002 is
        // under 100 m, so the count stays at 2.
        assertEquals(2, sendsWithoutUrl());
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        // Set before start so that the first request is answered with 500. The request still
        // arrives, which the poll below checks.
        serverStatus = 500;
        saveSettings(app, schoolUrl(), "bus-7");
        TrackingService service = start();

        deliver(51.5, -0.12, 8, 0, 0);

        assertNotNull(reports.poll(10, TimeUnit.SECONDS));
        awaitNotification(service, "Error: Cannot send location");
    }

    @Test
    public void mainActivityStartsAndStopsTracking() throws Exception {
        // The saved URL should appear in the field on launch; the saved bus id is left empty.
        saveSettings(app, "http://old.example/", "");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        EditText schoolUrl = activity.findViewById(R.id.school_url);
        assertEquals("http://old.example/", schoolUrl.getText().toString());
        // The location permission request is made as soon as the activity is set up.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        schoolUrl.setText(schoolUrl());
        ((EditText) activity.findViewById(R.id.bus_id)).setText("bus-12");
        ((EditText) activity.findViewById(R.id.min_distance)).setText("25");
        ((EditText) activity.findViewById(R.id.max_interval)).setText("3");
        activity.findViewById(R.id.start).performClick();

        SharedPreferences prefs = app.getSharedPreferences("BusTrackerPrefs", Context.MODE_PRIVATE);
        assertEquals(schoolUrl(), prefs.getString("schoolUrl", null));
        assertEquals("bus-12", prefs.getString("busId", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(25f, started.getFloatExtra("minDistance", 0), 0);
        // The "3" typed into the interval field becomes 180000 ms.
        assertEquals(180_000L, started.getLongExtra("maxInterval", 0));

        // Robolectric only records the start request, so the service is built here from the
        // recorded intent to check the bus id the server receives.
        controller = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
        deliver(51.5, -0.12, 8, 0, 0);
        assertEquals("bus-12", new JSONObject(reports.poll(10, TimeUnit.SECONDS)).getString("busId"));

        // The stop is only recorded as a stopped-service intent; the running controller is still
        // destroyed in tearDown.
        activity.findViewById(R.id.stop).performClick();
        assertEquals(TrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
