/*
 * Collects a server URL, bus id, minimum distance and maximum interval from the screen, then
 * starts or stops TrackingService. Only the URL and bus id are saved under "BusTrackerPrefs", and
 * they are put back into their fields each time the activity is created. The distance and interval
 * go to the service only as intent extras.
 */
package com.em.bus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {
    private EditText schoolUrlField;
    private EditText busIdField;
    private EditText minDistanceField;
    private EditText maxIntervalField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        schoolUrlField = findViewById(R.id.school_url);
        busIdField = findViewById(R.id.bus_id);
        minDistanceField = findViewById(R.id.min_distance);
        maxIntervalField = findViewById(R.id.max_interval);

        // Only the URL and bus id come back. The distance and interval fields start empty after
        // every restart, so unless they are typed again the service is started without those
        // extras.
        SharedPreferences prefs = getSharedPreferences("BusTrackerPrefs", MODE_PRIVATE);
        schoolUrlField.setText(prefs.getString("schoolUrl", ""));
        busIdField.setText(prefs.getString("busId", ""));

        findViewById(R.id.start).setOnClickListener(v -> startTracking());
        findViewById(R.id.stop).setOnClickListener(v -> stopService(new Intent(this, TrackingService.class)));

        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    private void startTracking() {
        getSharedPreferences("BusTrackerPrefs", MODE_PRIVATE).edit()
                .putString("schoolUrl", schoolUrlField.getText().toString())
                .putString("busId", busIdField.getText().toString())
                .apply();

        Intent intent = new Intent(this, TrackingService.class);
        String minDistance = minDistanceField.getText().toString();
        // An empty field leaves the extra out of the intent. Text that is not a number makes
        // parseFloat or parseLong throw NumberFormatException on the click.
        if (!minDistance.isEmpty()) {
            intent.putExtra("minDistance", Float.parseFloat(minDistance));
        }
        String maxInterval = maxIntervalField.getText().toString();
        if (!maxInterval.isEmpty()) {
            // The field is in minutes and the extra is in milliseconds, so "3" becomes 3 * 60 *
            // 1000 = 180000. The test checks that value.
            intent.putExtra("maxInterval", Long.parseLong(maxInterval) * 60 * 1000);
        }
        // On API 26 and later this uses startForegroundService, and the service must then promote
        // itself to the foreground. Before API 26 it is a plain startService.
        ContextCompat.startForegroundService(this, intent);
    }
}
