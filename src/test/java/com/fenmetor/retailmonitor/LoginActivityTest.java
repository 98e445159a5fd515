/*
 * Runs the login screen against the test backend for five cases: the right password, a login in
 * flight across a rotation, a wrong password, no network or a failing server, and a token already
 * stored. logInWith fills both fields, taps the button and waits for the button to be enabled
 * again, which the tests take as the end of the request. Results are then read from the next
 * started activity, the stored token, the stored shops and the error line.
 */
package com.fenmetor.retailmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity logInWith(String carNumber, String password) throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_car_number)).setText(carNumber);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> activity.findViewById(R.id.btn_login).isEnabled());
        return activity;
    }

    @Test
    public void rightPasswordOpensTheMapWithShopsInRouteOrder() throws Exception {
        // The trailing space in the car number must not stop the login, as every assertion below
        // requires success.
        LoginActivity activity = logInWith("A123BC77 ", PASSWORD);

        assertEquals(MapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(PrefsUtils.getToken(app));
        List<Integer> routeNumbers = new ArrayList<>();
        for (ShopModel shop : storedShops()) {
            routeNumbers.add(shop.getInrouteNum());
        }
        // The six stored shops must come back ordered 1 to 6 by their route number.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), routeNumbers);
        assertEquals(backend.shop(101).getString("vendor"), storedShops().get(0).getVendor());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoginRunningWhileTheScreenTurnsEndsOnTheNewScreen() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.et_car_number)).setText(CAR_NUMBER);
        ((EditText) login.get().findViewById(R.id.et_password)).setText(PASSWORD);
        final LoginActivity turned;
        // The server answers only after the turn.
        synchronized (backend) {
            login.get().findViewById(R.id.btn_login).performClick();
            // recreate() destroys the activity and builds a new one, as a rotation does; the new
            // screen must still show the button disabled, so the pending state survives the turn.
            turned = login.recreate().get();
            assertFalse(turned.findViewById(R.id.btn_login).isEnabled());
        }
        // The answer must reach the recreated activity, so the wait is on that one, not on the
        // activity that was clicked.
        waitUntil(turned::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheErrorLine() throws Exception {
        LoginActivity activity = logInWith(CAR_NUMBER, "wrong");

        TextView error = (TextView) activity.findViewById(R.id.tv_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.incorrect_login_or_password), error.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, storedShops().size());
    }

    @Test
    public void noNetworkAndABrokenServerShowTheirErrors() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored for the server-failure half; a null
        // active network is the no-connection case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TextView error = (TextView) logInWith(CAR_NUMBER, PASSWORD).findViewById(R.id.tv_error_message);
        assertEquals(app.getString(R.string.no_connection_error), error.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the failure now comes from the server, and its error text must
        // differ from the no-connection one.
        breakBackend();
        error = (TextView) logInWith(CAR_NUMBER, PASSWORD).findViewById(R.id.tv_error_message);
        assertEquals(app.getString(R.string.error_server_down), error.getText().toString());
        // Neither failure leaves a token behind.
        assertNull(PrefsUtils.getToken(app));
    }

    @Test
    public void aStoredTokenSkipsTheLoginScreen() {
        // A token in preferences, with no login request made in this test, is enough to pass
        // straight to the map.
        PrefsUtils.setToken(app, "stored");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(MapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
