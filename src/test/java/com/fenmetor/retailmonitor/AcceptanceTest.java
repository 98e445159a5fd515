/*
 * Drives the map end to end against the test backend. Each test logs in, marks point 101 visited
 * and ready to estimate, plants a last known location and starts the map through atShopOne. It
 * then works the review or problem form and checks the confirmation text, toasts, the stored
 * reviewed flag and what the backend recorded. One test holds the database lock to make a check
 * finish only after the map is destroyed.
 */
package com.fenmetor.retailmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.service.LocationService;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

public class AcceptanceTest extends AppTestBase {

    /**
     * Shop 1 is visited and the driver stands at (latitude, longitude); the review buttons show.
     */
    private MapActivity atShopOne(double latitude, double longitude) throws Exception {
        // Runs the login loader directly on the test thread, so it has finished before point 101's
        // row is changed.
        logIn();
        updateShop(101, ShopModel.STATUS, 1);
        updateShop(101, ShopModel.IS_READY_TO_ESTIMATE, 1);
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Writing the service's static field makes this the last known location without starting
        // the service or simulating GPS.
        ReflectionHelpers.setStaticField(LocationService.class, "mLastLocation", location);
        final MapActivity activity = startMap();
        // Waits until the map has made the review buttons' layout visible.
        waitUntil(() -> activity.findViewById(R.id.button_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private View open(MapActivity activity, int button, String tag) throws Exception {
        activity.findViewById(button).performClick();
        // The click adds a fragment under the given tag, and its view is returned once the
        // fragment is found.
        return shownFragment(activity, tag).getView();
    }

    private AlertDialog confirmation() throws Exception {
        // Both checks are needed because the latest dialog may be an older one already dismissed.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirm() throws Exception {
        confirmation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aReviewNeedsARatingAndACommentThenReachesTheServer() throws Exception {
        final MapActivity activity = atShopOne(55.7451, 37.6281);
        View form = open(activity, R.id.btn_review, "review");
        TextView error = (TextView) form.findViewById(R.id.text_view_error);

        // Sending with no stars chosen shows the rating error.
        form.findViewById(R.id.button_send).performClick();
        assertEquals("Установите количество звёзд для приёмки", error.getText().toString());
        form.findViewById(R.id.text_view_review_bad).performClick();
        form.findViewById(R.id.text_view_review_good).performClick();
        // After switching from bad to good, the bad option stays enabled, so the choice can still
        // change.
        assertTrue(form.findViewById(R.id.text_view_review_bad).isEnabled());
        form.findViewById(R.id.button_send).performClick();
        assertEquals("Заполните поле комментария", error.getText().toString());
        ((EditText) form.findViewById(R.id.edit_text_comment)).setText("Грузчик опоздал");
        form.findViewById(R.id.button_send).performClick();

        // Good is sent as 2, and the typed comment follows the rating on a second line of the
        // confirmation.
        assertEquals("Оценка приёмки: 2\nГрузчик опоздал", shadowOf(confirmation()).getMessage().toString());
        confirm();
        // The reviewed flag flips only after the server call, so the backend's record is read
        // after it.
        waitUntil(() -> storedShops().get(0).getReviewed() == 1);
        Map<String, String> review = backend.reviews.get(0);
        assertEquals("101", review.get("point_id"));
        assertEquals("2", review.get("star"));
        assertEquals("Грузчик опоздал", review.get("message"));
        // A successful send removes the review form.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("review"));
    }

    @Test
    public void theTopRatingSendsNoCommentAndAFailedAnswerIsShown() throws Exception {
        MapActivity activity = atShopOne(55.7451, 37.6281);
        View form = open(activity, R.id.btn_review, "review");
        // Choosing good and then cool shows that the later choice wins and that at rating 3 the
        // typed comment is left out of the confirmation.
        form.findViewById(R.id.text_view_review_good).performClick();
        ((EditText) form.findViewById(R.id.edit_text_comment)).setText("не отправится");
        form.findViewById(R.id.text_view_review_cool).performClick();
        form.findViewById(R.id.button_send).performClick();
        assertEquals("Оценка приёмки: 3", shadowOf(confirmation()).getMessage().toString());
        // Swapping the stored token after the confirmation shows but before it is accepted makes
        // the send fail. The toast then reads false, and the shop stays unreviewed.
        PrefsUtils.setToken(app, "expired");
        confirm();

        waitUntil(() -> "false".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.reviews.size());
        assertEquals(0, storedShops().get(0).getReviewed());
    }

    @Test
    public void aRadiusCheckEndingWhileTheMapClosesShowsNoDialog() throws Exception {
        final MapActivity activity = atShopOne(55.7451, 37.6281);
        final Object database = databaseLock();
        final CountDownLatch held = new CountDownLatch(1);
        // Holds the database, so the check ends only once the map is being destroyed.
        new Thread(() -> {
            // The thread takes the provider's database helper lock and keeps it while the map is
            // alive.
            synchronized (database) {
                held.countDown();
                while (!activity.isDestroyed()) {
                    Thread.yield();
                }
                // After the map is destroyed the lock is kept another 300 ms (300000000 ns),
                // inside the 500 ms that settle runs, so the blocked check completes during
                // settle.
                LockSupport.parkNanos(300000000L);
            }
        }).start();
        // The latch makes sure the lock is held before the check starts, so the check cannot get
        // through first.
        held.await();
        // Calls the map's entry point directly for point 101 with 3 and an empty text; its
        // database work now waits on the held lock.
        activity.onReviewAcceptanceEntered(101, 3, "");

        mapScreen.pause().stop().destroy();
        // settle lets the released check complete, and no dialog may appear for the destroyed map.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void outsideTheRadiusNothingIsSent() throws Exception {
        MapActivity activity = atShopOne(55.7640, 37.6060);
        View form = open(activity, R.id.btn_review, "review");
        form.findViewById(R.id.text_view_review_cool).performClick();
        form.findViewById(R.id.button_send).performClick();

        // The toast asks to retry later. No confirmation dialog opens and nothing reaches the
        // backend.
        waitUntil(() -> "Повторите попытку позже".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, backend.reviews.size());

        // No known location at all: the same.
        ShadowToast.reset();
        // Clearing the static location covers the case of no fix at all, this time through the
        // problem list.
        ReflectionHelpers.setStaticField(LocationService.class, "mLastLocation", null);
        open(activity, R.id.btn_acceptance_problem, "problem").findViewById(R.id.text_view_problem_1).performClick();
        waitUntil(() -> "Повторите попытку позже".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.problems.size());
    }

    @Test
    public void aProblemTextReachesTheServerIntact() throws Exception {
        MapActivity activity = atShopOne(55.7451, 37.6281);
        View list = open(activity, R.id.btn_acceptance_problem, "problem");
        // The option's text is read from the screen, so the comparison does not depend on its
        // wording.
        String problem = ((TextView) list.findViewById(R.id.text_view_problem_3)).getText().toString();
        list.findViewById(R.id.text_view_problem_3).performClick();

        assertEquals("Проблема приёмки: " + problem, shadowOf(confirmation()).getMessage().toString());
        confirm();
        waitUntil(() -> storedShops().get(0).getReviewed() == 1);
        // The text arrives unchanged as the cause field.
        assertEquals(problem, backend.problems.get(0).get("cause"));
        assertEquals("101", backend.problems.get(0).get("point_id"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("problem"));
    }

    @Test
    public void aProblemRefusedByTheServerIsShown() throws Exception {
        MapActivity activity = atShopOne(55.7451, 37.6281);
        open(activity, R.id.btn_acceptance_problem, "problem").findViewById(R.id.text_view_problem_2).performClick();
        // The dialog must be showing before the backend is swapped, so only the confirmed send
        // meets the server that answers 500.
        confirmation();
        breakBackend();
        confirm();

        // A 500 answer gives this toast and leaves the shop unreviewed.
        waitUntil(() -> "Error. Status code is fail".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, storedShops().get(0).getReviewed());
    }
}
