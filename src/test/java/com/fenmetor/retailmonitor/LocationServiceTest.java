/*
 * Drives the location service through a logged-in map session and checks three places it writes
 * to: the test backend, the stored shops and the map's marker colours. Every test logs in, opens
 * the map and starts the service first. The tests read markers from the returned activity and the
 * stop state from the returned service. The tests cover, in turn, visit and departure times under
 * an Arabic locale, an expired token ending the session, and the route intent built for the next
 * point.
 */
package com.fenmetor.retailmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.events.FindRouteToGeoPointEvent;
import com.fenmetor.retailmonitor.service.LocationService;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LocationServiceTest extends AppTestBase {
    /**
     * Matches the yyyy-MM-dd HH:mm:ss layout; Java's \d matches only ASCII 0-9 by default, so a
     * time written with the ar-rEG locale's own digits fails the match.
     */
    private static final String SERVER_TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    /**
     * Scans storedShops() for the matching point id and gives null when none matches, so a
     * caller's getter call on the result would then throw NullPointerException.
     */
    private ShopModel storedShop(int pointId) {
        for (ShopModel shop : storedShops()) {
            if (shop.getPointId() == pointId) {
                return shop;
            }
        }
        return null;
    }

    /**
     * The phone's locale writes its own digits, and the times sent keep the server's.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void arrivalMarksTheShopVisitedAndLeavingSendsItsDeparture() throws Exception {
        logIn();
        final MapActivity activity = startMap();
        startService();

        // Between shops 1 and 2 (101 and 102), within 200 m of both.
        fix(55.7455, 37.6285);
        // The prefix match checks only markers 1 to 3: both shops in reach turn green and shop 3
        // becomes the yellow one, while markers 4 to 6 are not looked at.
        waitUntil(() -> markerColours(activity).toString().startsWith("{1=green, 2=green, 3=yellow"));
        assertEquals(1, backend.shop(101).getInt("status"));
        assertEquals(1, backend.shop(102).getInt("status"));
        // Shop 101 gets the ready-to-estimate flag and status 1 locally, while 103, out of reach
        // of this fix, keeps status 0.
        assertTrue(storedShop(101).isReadyToEstimate());
        assertEquals(1, storedShop(101).getStatus());
        assertEquals(0, storedShop(103).getStatus());
        // The first position record holds the fix's first coordinate as the same decimal text, so
        // its number formatting ignores the Arabic locale.
        assertEquals("55.7455", backend.positions.get(0).get("shirota"));
        assertTrue(backend.positions.get(0).get("time").matches(SERVER_TIME));
        assertTrue(backend.shop(101).getString("actual_time").matches(SERVER_TIME));

        // Moves away from shops 1 and 2 onto shop 3's point, which appears as 55.764,37.606 in the
        // route URIs of MapScreenTest.
        fix(55.7640, 37.6060);
        waitUntil(() -> !backend.shop(101).isNull("actual_time_departure"));
        // The stored copy and the backend are checked separately; the text "null" counts as not
        // yet stored.
        waitUntil(() -> !"null".equals(storedShop(102).getActualTimeDeparture()));
        // Exact equality means the local copy keeps the backend's server-format text and does not
        // reformat it in the locale.
        assertEquals(backend.shop(102).getString("actual_time_departure"), storedShop(102).getActualTimeDeparture());
        assertTrue(storedShop(102).getActualTimeDeparture().matches(SERVER_TIME));
        // Shop 3 is reached by the same fix: visited, not left.
        waitUntil(() -> backend.shop(103).getInt("status") == 1);
        assertTrue(backend.shop(103).isNull("actual_time_departure"));
    }

    @Test
    public void aBadTokenLogsOutAndTheServiceStops() throws Exception {
        logIn();
        final MapActivity activity = startMap();
        LocationService service = startService();
        // The token is replaced only after the service has started, so only requests sent after
        // the next fix carry the bad value.
        PrefsUtils.setToken(app, "expired");

        fix(55.7455, 37.6285);
        waitUntil(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(PrefsUtils.getToken(app));
        assertEquals(0, storedShops().size());
        // Shop 101 stays at status 0 on the backend: the visit reported with the bad token is not
        // recorded.
        assertEquals(0, backend.shop(101).getInt("status"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theRouteButtonAsksTheMapsAppForTheRouteToTheNextPoint() throws Exception {
        logIn();
        MapActivity activity = startMap();
        startService();

        // A route event with a null point must start no activity; only the button click below
        // builds an intent.
        app.sendOttoEvent(new FindRouteToGeoPointEvent(null));
        assertNull(shadowOf(app).getNextStartedActivity());

        activity.findViewById(R.id.button_route).performClick();
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~55.745,37.628&rtt=auto", route.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as the application.
        assertNotEquals(0, route.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
