/*
 * Checks what the map screen builds from the stored shops. Each shop gets one marker, coloured
 * green once visited, yellow for the next point and red otherwise. Balloons show the shop's text
 * and buttons that depend on its state. Without a token the screen hands over to login.
 */
package com.fenmetor.retailmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.fenmetor.retailmonitor.database.model.ShopModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class MapActivityTest extends AppTestBase {

    @Test
    public void everyStoredShopIsAMarkerWithItsBalloon() throws Exception {
        logIn();
        // The status is written to storage before the map starts, so the markers are built from
        // it.
        updateShop(101, ShopModel.STATUS, 1);
        MapActivity activity = startMap();

        // Route 1 is visited, so route 2 is the next point.
        assertEquals("{1=green, 2=yellow, 3=red, 4=red, 5=red, 6=red}", markerColours(activity).toString());

        // Markers follow route order, so index 0 is route 1 and index 1 is the next point.
        OverlayItem visited = markers(activity).get(0);
        // Showing through the controller adds the balloon's view to the map, which the isShown
        // check below depends on.
        mapController(activity).showBalloon(visited.getBalloonItem());
        View balloon = visited.getBalloonItem().getView();
        assertEquals("Магнолия", ((TextView) balloon.findViewById(R.id.balloon_text_view1)).getText().toString());
        // The description joins address, the driver's phone (here "_") and the hand-in time on
        // separate lines.
        assertEquals("ул. Пятницкая, 3\nТелефон водителя: _\nВремя сдачи: 09:00",
                ((TextView) balloon.findViewById(R.id.text_view_ballon_description)).getText().toString());
        // A visited shop hides the route button and offers review and problem; the next point
        // shows route and hides review.
        assertEquals(View.GONE, balloon.findViewById(R.id.image_button_route).getVisibility());
        assertEquals(View.VISIBLE, balloon.findViewById(R.id.image_button_review).getVisibility());
        assertEquals(View.VISIBLE, balloon.findViewById(R.id.image_button_problem).getVisibility());
        assertTrue(balloon.isShown());

        View next = markers(activity).get(1).getBalloonItem().getView();
        assertEquals(View.VISIBLE, next.findViewById(R.id.image_button_route).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.image_button_review).getVisibility());
    }

    @Test
    public void withoutATokenTheMapHandsOverToLogin() {
        // No logIn() first, so no token is stored.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
