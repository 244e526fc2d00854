/*
 * Registers location and sensor callbacks in two forms each, then feeds one GPS fix and one
 * accelerometer event and checks the printed values. The first callback argument tells the forms
 * apart. The shadows set up the sensor, the GPS provider and a geocoder before "on" runs, so
 * registration finds them. At the end, "off" unregisters everything and the test checks that no
 * listener is left.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.location.PPYGameLocationListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSensorTest.TwoLineGeocoder.class)
public class LocationSensorTest {

    /**
     * Replaces Geocoder.getFromLocation with a one-address list of two fixed lines for any
     * coordinates, so the listener's current address is known in advance.
     */
    @Implements(Geocoder.class)
    public static class TwoLineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Springfield");
            return Arrays.asList(address);
        }
    }

    @Test
    public void callbacksGetFixesAndSensorValuesUntilUnregistered() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(String.join("\n",
                "function on",
                " 211 0 @onloc", " 211 10 @onloc", " 211 1 @onsensor", " 211 11 @onsensor",
                "end",
                "function off",
                " 211 0", " 211 10", " 211 1", " 211 11",
                " 211 5",
                " $after = 12 1",
                "end",
                "function onloc", " print 'loc' $1 $2 $3 $4 $5", "end",
                "function onsensor", " print 'sensor' $1 $2 $3 $4", "end", ""))) {
            SensorManager sm = (SensorManager) g.engine.getContext().getSystemService(Context.SENSOR_SERVICE);
            ShadowSensorManager sensors = shadowOf(sm);
            // The accelerometer is added before "on" runs so it exists when the script registers.
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            Context app = EngineManager.getApplicationContext();
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The GPS provider is enabled before registering so updates are delivered to the
            // game's listener.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            g.engine.call("on", null);

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.25);
            fix.setLongitude(-121.5);
            fix.setAccuracy(1);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            g.run(50);
            // Form 0 prints whole numbers: 31.25 becomes 31 and -121.5 becomes -122, with 2500 and
            // 5000 as the last two values. Form 10 prints 31.25, -121.5, 0.25 and 0.5.
            assertTrue(g.output().contains("pge: print loc 0 31 -122 2500 5000"));
            assertTrue(g.output().contains("pge: print loc 10 31.25 -121.5 0.25 0.5"));
            // The geocoder's two lines are joined with ", ".
            assertEquals("1 Main St, Springfield", PPYGameLocationListener.getInstance().getCurrentAddress());

            Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[] {1.5f, -2f, 9.75f}).build());
            // Form 1 scales by 1000 to whole numbers: 1.5 becomes 1500, -2 becomes -2000 and 9.75
            // becomes 9750. Form 11 prints the raw floats.
            assertTrue(g.output().contains("pge: print sensor 1 1500 -2000 9750"));
            assertTrue(g.output().contains("pge: print sensor 11 1.5 -2.0 9.75"));

            // unregistering (and unregistering a sensor never registered) leaves no listener behind
            g.engine.call("off", null);
            assertTrue(sensors.getListeners().isEmpty());
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
            // $after being 1 shows that the script went on past the 211 5 line.
            assertEquals(1, g.var("after"));
            assertFalse(g.output().contains(" failed: "));
        }
    }
}
