/*
 * Runs the app as a scripted session under Robolectric. run launches the package's launch
 * activity, then plays each -Dsteps entry through play and calls settle after each one. settle is
 * where the session moves on: it idles the main looper, swaps in any activity the app started and
 * creates or drops the LocationService as the app starts or stops it. It then prints the visible
 * texts, the open dialog, the latest toast and the map's marker colours, and saves a screenshot.
 * mActivity and mService hold what the app currently shows and runs, and play and view act on
 * them.
 */
package com.fenmetor.retailmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmetor.retailmonitor.map.ImageBalloonItem;
import com.fenmetor.retailmonitor.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * The start: plays the host's part for the app under Robolectric. It starts the backend stand-in
 * and the launcher activity, follows the activities and the service the app starts, and runs the
 * steps of -Dsteps (separated by ';'), printing the screen after each:
 * type:ID=TEXT, click:ID, gps:LAT,LON, gps:off, marker:ROUTE_NUMBER (opens its balloon),
 * dialog:ok, dialog:cancel, pick:INDEX (a list dialog's item), back, wait.
 * Each screen is also drawn to target/screens/NN.png. -Dqualifiers=land starts in landscape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    /**
     * Replaced in settle whenever the app starts another activity of its own.
     */
    private ActivityController<? extends Activity> mActivity;
    /**
     * Null while no service runs, and at most one instance exists at a time.
     */
    private ServiceController<LocationService> mService;
    /**
     * Counts screenshots and gives 00.png, 01.png and so on.
     */
    private int mScreen;

    @Test
    public void run() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            // The + prefix adds the qualifier to the current ones instead of replacing them, so
            // land changes only the orientation.
            RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch activity's class is looked up by name from the launch intent, so no screen
        // class is fixed here.
        mActivity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        settle("start");
        // Blank entries are skipped, so "click:a;;back;" plays two steps.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                play(step.trim());
                settle(step.trim());
            }
        }
    }

    private void play(String step) {
        // Everything before the first colon is the command, and the rest without that colon is the
        // argument. "type:x=a:b" gives type and x=a:b, and "back" gives back with an empty
        // argument.
        String command = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(command.length()).replaceFirst("^:", "");
        Activity activity = mActivity.get();
        // Read before the switch, so dialog and pick act on the newest dialog.
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        switch (command) {
            case "type":
                // The limit of 2 keeps any later '=' in the text, e.g. "comment=a=b" types "a=b".
                String[] idText = arg.split("=", 2);
                ((EditText) view(idText[0])).setText(idText[1]);
                break;
            case "click":
                view(arg).performClick();
                break;
            case "gps":
                // gps:off disables the GPS provider. Any other argument is read as LAT,LON and
                // delivered as a fix from that provider.
                LocationManager locationManager = (LocationManager) app.getSystemService(Activity.LOCATION_SERVICE);
                if (arg.equals("off")) {
                    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                } else {
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(Double.parseDouble(arg.split(",")[0]));
                    location.setLongitude(Double.parseDouble(arg.split(",")[1]));
                    shadowOf(locationManager).simulateLocation(location);
                }
                break;
            case "marker":
                for (OverlayItem item : markers((MapActivity) activity)) {
                    // Every marker whose shop has this route number gets its balloon shown.
                    if (((ImageBalloonItem) item.getBalloonItem()).getShop().getInrouteNum() == Integer.parseInt(arg)) {
                        mapController((MapActivity) activity).showBalloon(item.getBalloonItem());
                    }
                }
                break;
            // Any argument other than ok presses the negative button.
            case "dialog":
                ((AlertDialog) dialog).getButton(arg.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "pick":
                // INDEX counts from 0, as the [dialog item N] lines print it.
                shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(arg));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                // wait does nothing itself; the settle after it is the pause.
                break;
            default:
                // An unknown command fails the whole run.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * The view with this id name on the screen: in an open dialog first, then in the activity.
     */
    private View view(String idName) {
        // The name is looked up among the app's id resources.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // A showing dialog is searched first; when it lacks the id, the activity's window is
        // searched.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : mActivity.get().findViewById(id);
    }

    /**
     * Lets loaders, the service and the main looper run, follows what the app started, then prints
     * the screen.
     */
    private void settle(String step) throws Exception {
        // 300 rounds of a 5 ms sleep and a looper idle give loaders and the service at least 1.5 s
        // per step.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // The old activity is destroyed only if it is finishing; one left running just
                // stops being followed.
                if (mActivity.get().isFinishing()) {
                    mActivity.pause().stop().destroy();
                }
                mActivity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            } else if (started != null) {
                // Intents without a component, such as a VIEW intent for another app, are printed
                // instead of started.
                System.out.println("[outside the app] " + started.getAction() + " " + started.getDataString());
            }
            Intent service = shadowOf(app).getNextStartedService();
            // Only a start while no service runs creates one; a start while it runs is taken off
            // the queue and dropped. startCommand passes 0 flags and start id 1.
            if (service != null && mService == null) {
                mService = Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
            }
            // A stopSelf, e.g. after TurnOffBackgroundLocationEvent, is turned into a destroy
            // here, so a later start builds a new instance.
            if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
                mService.destroy();
                mService = null;
            }
        }
        System.out.println("==== after " + step + ": " + mActivity.get().getClass().getSimpleName() + (mService != null ? " (location service running)" : ""));
        print(mActivity.get().getWindow().getDecorView(), "");
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            System.out.println("[dialog] " + shadow.getTitle() + " / " + shadow.getMessage());
            ListView items = ((AlertDialog) dialog).getListView();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                System.out.println("[dialog item " + i + "] " + items.getItemAtPosition(i));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            // Resetting keeps one toast from being printed again after later steps.
            ShadowToast.reset();
        }
        // Marker colours are read only from a map that is not finishing.
        if (mActivity.get() instanceof MapActivity && !((MapActivity) mActivity.get()).isFinishing()) {
            for (Map.Entry<Integer, String> marker : markerColours((MapActivity) mActivity.get()).entrySet()) {
                System.out.println("[marker " + marker.getKey() + "] " + marker.getValue());
            }
        }
        screenshot();
    }

    private void print(View view, String indent) {
        // Hidden views and all their children are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String id = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId());
            TextView text = (TextView) view;
            // Any TextView, buttons and fields included, prints as id: text, with an empty id when
            // it has none. An empty one with a hint prints the hint in brackets, e.g.
            // "(Password)".
            System.out.println(id + ": " + (text.length() > 0 || text.getHint() == null ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void screenshot() throws Exception {
        View root = mActivity.get().getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's current size, and only what that window draws lands in
        // the file.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // %02d pads to two digits, so screen 3 is 03.png and screen 100 is 100.png. PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", mScreen++)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
