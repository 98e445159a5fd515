/*
 * Covers the map screen's actions beyond drawing: refreshing shops from the server, the picker for
 * shops ready to estimate, the buttons inside balloons, help in each orientation, logout, the
 * no-GPS dialog and touch errors. Most tests log in and start the map before acting. Where a
 * dialog must appear only once, the test sends another change notification on the shops URI and
 * then counts the shown dialogs, so a repeat must not stack a second one. Fragments are checked by
 * their tag.
 */
package com.fenmetor.retailmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.service.LocationService;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;


public class MapScreenTest extends AppTestBase {

    /**
     * Stores status 1 and the ready-to-estimate flag for a shop, the state in which the picker and
     * the review buttons are tested.
     */
    private void readyToEstimate(int pointId) {
        updateShop(pointId, ShopModel.STATUS, 1);
        updateShop(pointId, ShopModel.IS_READY_TO_ESTIMATE, 1);
    }

    @Test
    public void updateReplacesTheShopsKeepingSpendTimeAndFlagsTheNearOnes() throws Exception {
        logIn();
        // A local value the refresh must keep: after all six shops are replaced, shops.get(0)
        // still has 15.
        updateShop(101, ShopModel.SPEND_TIME, 15);
        MapActivity activity = startMap();
        // The server has seen shop 3 visited, and the driver stands there.
        backend.shop(103).put("status", 1);
        Location there = new Location("gps");
        there.setLatitude(55.7641);
        there.setLongitude(37.6061);
        // Sets the service's static last location directly, so the refresh sees the driver at shop
        // 3 without starting the service.
        ReflectionHelpers.setStaticField(LocationService.class, "mLastLocation", there);

        activity.findViewById(R.id.button_update).performClick();
        // markerColours is keyed by route number, so get(3) is shop 103's marker.
        waitUntil(() -> "green".equals(markerColours(activity).get(3)));
        List<ShopModel> shops = storedShops();
        assertEquals(6, shops.size());
        assertEquals(15, shops.get(0).getSpendTime());
        // Index 2 (shop 103) is visited on the server and at the driver's position, so it is
        // flagged; index 3 (shop 104) is neither.
        assertTrue(shops.get(2).isReadyToEstimate());
        assertFalse(shops.get(3).isReadyToEstimate());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_layout).getVisibility());

        // With the backend stopped, the same button must end in the no-connection toast.
        backend.stop();
        activity.findViewById(R.id.button_update).performClick();
        waitUntil(() -> app.getString(R.string.no_connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePickerOpensOnceAndTheChosenShopsBalloonOpens() throws Exception {
        logIn();
        readyToEstimate(101);
        readyToEstimate(102);
        final MapActivity activity = startMap();
        // With two shops ready, the picker is expected to be up as soon as the map starts.
        shownFragment(activity, "picker");
        // Another change on the shops URI runs the screen's change handling again; the dialog
        // count must stay at 1.
        app.getContentResolver().notifyChange(ShopModel.CONTENT_URI, null);
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Item 1 is the second ready shop, 102, so the balloon of marker index 1 opens and the
        // review then carries id 102.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        View balloon = markers(activity).get(1).getBalloonItem().getView();
        assertTrue(balloon.isShown());
        assertEquals("Азбука вкуса", ((TextView) balloon.findViewById(R.id.balloon_text_view1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_layout).getVisibility());
        activity.findViewById(R.id.btn_review).performClick();
        assertEquals(102, shownFragment(activity, "review").getArguments().getInt("id"));
    }

    @Test
    public void aBalloonsButtonsActOnItsOwnShop() throws Exception {
        logIn();
        readyToEstimate(104);
        final MapActivity activity = startMap();
        startService();
        // Index 2 is shop 103, not visited; its route button and a tap on the balloon body must
        // both ask for its point, 55.764,37.606.
        View unvisited = markers(activity).get(2).getBalloonItem().getView();
        // The balloon's body click comes from the listener that showBalloon sets on the view, so
        // showBalloon must run before performClick.
        mapController(activity).showBalloon(markers(activity).get(2).getBalloonItem());
        unvisited.findViewById(R.id.image_button_route).performClick();
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~55.764,37.606&rtt=auto", shadowOf(app).getNextStartedActivity().getDataString());
        unvisited.performClick();
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~55.764,37.606&rtt=auto", shadowOf(app).getNextStartedActivity().getDataString());

        // Index 3 is shop 104, visited and ready, so both problem and review open with its id.
        View visited = markers(activity).get(3).getBalloonItem().getView();
        visited.findViewById(R.id.image_button_problem).performClick();
        assertEquals(104, shownFragment(activity, "problem").getArguments().getInt("id"));
        visited.findViewById(R.id.image_button_review).performClick();
        assertEquals(104, shownFragment(activity, "review").getArguments().getInt("id"));
    }

    @Test
    public void helpOpensOverTheMapInPortrait() throws Exception {
        logIn();
        final MapActivity activity = startMap();
        activity.findViewById(R.id.button_help).performClick();
        Fragment help = shownFragment(activity, "help");
        assertTrue(help.getView().isShown());
        assertTrue(((TextView) ((android.view.ViewGroup) help.getView()).getChildAt(0)).getText().toString().contains("Жёлтая"));
    }

    @Test
    @Config(qualifiers = "land")
    public void helpAsksToRotateInLandscape() throws Exception {
        logIn();
        MapActivity activity = startMap();
        activity.findViewById(R.id.button_help).performClick();
        assertEquals(app.getString(R.string.change_orientation), ShadowToast.getTextOfLatestToast());
        // In landscape no help fragment is added; only the rotate toast appears.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("help"));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        logIn();
        MapActivity activity = startMap();
        LocationService service = startService();
        activity.findViewById(R.id.button_logout).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(PrefsUtils.getToken(app));
        assertEquals(0, storedShops().size());
        // The service stops itself, as it also does on a rejected token.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutGpsTheDialogShowsOnceAndOkOpensTheSettings() throws Exception {
        // GPS is turned off before the map starts, so the no-GPS fragment is expected at start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        logIn();
        final MapActivity activity = startMap();
        shownFragment(activity, "nogpserror");
        app.getContentResolver().notifyChange(ShopModel.CONTENT_URI, null);
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_providers_title), shadowOf(dialog).getTitle().toString());
        // OK must lead to the system's location-source settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anExceptionInTouchDispatchIsReportedNotThrown() throws Exception {
        logIn();
        MapActivity activity = startMap();
        View map = activity.findViewById(R.id.map);
        // The listener throws on every touch; dispatching through the map's parent must return
        // false rather than propagate the exception.
        map.setOnTouchListener((v, event) -> {
            throw new IllegalStateException("map touch");
        });
        long now = SystemClock.uptimeMillis();
        boolean handled = ((View) map.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

        assertFalse(handled);
        // The Crashlytics stub writes logged exceptions to the log under this tag, which ShadowLog
        // records; only the latest entry is checked.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals("map touch", logs.get(logs.size() - 1).throwable.getMessage());
    }
}
