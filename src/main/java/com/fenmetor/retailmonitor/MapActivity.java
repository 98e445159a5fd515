/*
 * Shows the route's shops as numbered markers on a Yandex map and lets the user review an
 * acceptance, or report an acceptance problem, for a shop that is ready to be estimated. On resume
 * a cursor loader reads all shops from the provider; setShops turns the cursor into ShopModel
 * objects, redraws the markers through updateMap and putMarkerOnMap, and then uses the ready shops
 * to show the review buttons, open a shop picker or check GPS. The fields mLastOpenedShop and
 * mNextShopGeoPoint hold the shop the review buttons act on and the route target, and balloon
 * callbacks, the picker and reloads all change them. A submitted review or problem is first
 * checked against the radius on a single-thread executor, then confirmed in a dialog on the main
 * thread, then sent by a loader whose success marks the shop reviewed in the provider. Without a
 * stored token the activity opens the login screen and finishes before any map setup.
 */
package com.fenmetor.retailmonitor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenmetor.retailmonitor.database.ShopsProviderHelper;
import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.events.BackgroundLocationEvent;
import com.fenmetor.retailmonitor.events.FindRouteToGeoPointEvent;
import com.fenmetor.retailmonitor.events.LoginEvent;
import com.fenmetor.retailmonitor.events.LogoutEvent;
import com.fenmetor.retailmonitor.events.MapIsObsoleteEvent;
import com.fenmetor.retailmonitor.events.TurnOffBackgroundLocationEvent;
import com.fenmetor.retailmonitor.loaders.AcceptanceProblemLoader;
import com.fenmetor.retailmonitor.loaders.ReviewAcceptanceLoader;
import com.fenmetor.retailmonitor.loaders.UpdateLoader;
import com.fenmetor.retailmonitor.map.ImageBalloonItem;
import com.fenmetor.retailmonitor.service.LocationService;
import com.fenmetor.retailmonitor.utils.AnimationsUtils;
import com.fenmetor.retailmonitor.utils.ConcurrencyUtils;
import com.fenmetor.retailmonitor.utils.FragmentTags;
import com.fenmetor.retailmonitor.utils.Logger;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapActivity extends AppCompatActivity
        implements OnMyLocationListener, AcceptanceProblemCallback, ReviewAcceptanceCallback, ShopPickerCallback {

    private final Logger LOG = Logger.getLogger("MapActivity");

    /**
     * Three ordered marker priorities, low below middle below high, passed to
     * OverlayItem.setPriority by updateMap.
     */
    private static final byte MARKER_PRIORITY_LOW = 0x1f;
    private static final byte MARKER_PRIORITY_MIDDLE = 0x3f;
    private static final byte MARKER_PRIORITY_HIGH = 0x7f;

    /**
     * Layout holding the review and problem buttons, which act on mLastOpenedShop; it is shown or
     * hidden whenever that field is set or cleared.
     */
    private View mReviewButtonsView;
    /**
     * Target sent by tryFindRoute. setShops fills it only while it is still null, so a target
     * chosen from a balloon or the picker survives later reloads.
     */
    private GeoPoint mNextShopGeoPoint;
    private MapController mMapController;
    private Overlay mMapOverlay;
    private MapView mMapView;
    /**
     * Shop the review and problem buttons act on; null when no single ready shop or open balloon
     * is selected, and both button handlers then do nothing.
     */
    private ShopModel mLastOpenedShop;
    /**
     * Pairs of shop point id and that shop's balloon, rebuilt on every updateMap call and searched
     * by onShopSelected to open a balloon by id.
     */
    private List<Pair<Integer, ImageBalloonItem>> mBalloonItems;
    /**
     * Runs the blocking radius checks off the main thread, one at a time, and is shut down in
     * onDestroy.
     */
    private ExecutorService executorService;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the executor run back
     * on the UI thread, where dialogs and toasts are allowed.
     */
    Handler handler;
    /**
     * Shops that are ready to estimate and have a status above zero, rebuilt on each setShops and
     * read again from balloon callbacks.
     */
    private volatile ArrayList<ShopModel> readyToEstimateShops = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("onCreate");
        setContentView(R.layout.map_activity_layout);

        // Created before the token check, so onDestroy can shut it down and clear the handler even
        // when the activity finishes straight away for login.
        executorService = Executors.newSingleThreadExecutor();
        handler = new Handler();

        // With no token nothing below is set up; onResume repeats the same check so the shops
        // loader is never started without a login.
        if (TextUtils.isEmpty(PrefsUtils.getToken(this))) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            mReviewButtonsView = findViewById(R.id.button_layout);
            findViewById(R.id.btn_review).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryReviewAcceptance(mLastOpenedShop);
                }
            });

            findViewById(R.id.btn_acceptance_problem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryReportAcceptanceProblem(mLastOpenedShop);
                }
            });

            findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });

            findViewById(R.id.button_route).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryFindRoute();
                }
            });

            findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateShops();
                }
            });

            mMapView = (MapView) findViewById(R.id.map);
            // The map starts at zoom 15 with the built-in buttons, follows the device location and
            // reports each change to onMyLocationChange.
            mMapView.showBuiltInScreenButtons(true);
            mMapController = mMapView.getMapController();
            mMapController.setZoomCurrent(15);
            OverlayManager overlayManager = mMapController.getOverlayManager();
            overlayManager.getMyLocation().addMyLocationListener(this);
            overlayManager.getMyLocation().setEnabled(true);
            overlayManager.getMyLocation().setAutoScroll(true);

            // One overlay holds every shop marker; setShops and updateMap clear it and refill it
            // on each reload.
            mMapOverlay = new Overlay(mMapController);
            overlayManager.addOverlay(mMapOverlay);

            findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The help screen opens only in portrait; in landscape a toast asks the user
                    // to rotate the device.
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slid_up, R.anim.slid_down,
                                        R.anim.slid_up, R.anim.slid_down)
                                .add(android.R.id.content, new HelpFragment(), FragmentTags.HELP)
                                .addToBackStack(FragmentTags.HELP)
                                .commit();
                    } else {
                        Toast.makeText(MapActivity.this, R.string.change_orientation, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            LOG.debug("#onCreate -> startService");
            // Starts the background location service once a token exists; logout later sends the
            // event that turns background location off.
            startService(new Intent(this, LocationService.class));
        }
    }

    private void updateShops() {
        // restartLoader drops any earlier update result, so every tap runs a fresh UpdateLoader
        // and its result goes to updateLoaderCallbacks.
        getSupportLoaderManager().restartLoader(R.id.loader_update, null, updateLoaderCallbacks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(PrefsUtils.getToken(this))) {
            // Restarting rather than initialising reloads the shops from the provider on every
            // return to the activity.
            getSupportLoaderManager().restartLoader(R.id.loader_shops, null, loaderCallbacks);
        }
        // Bus events are received only between onResume and onPause, so obsolete-map and logout
        // events that arrive while the activity is paused are not handled here.
        App.getApplication(this).registerOttoBus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getApplication(this).unregisterOttoBus(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loaders are torn down and the handler emptied so no loader result or posted dialog
        // runnable reaches a destroyed activity.
        getSupportLoaderManager().destroyLoader(R.id.loader_shops);
        getSupportLoaderManager().destroyLoader(R.id.loader_update);
        ConcurrencyUtils.shutdownAndAwaitTermination(executorService);
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void mapIsObsoleteEvent(MapIsObsoleteEvent event) {
        // Reloads the shops cursor, which leads to setShops and a full redraw of the markers.
        getSupportLoaderManager().restartLoader(R.id.loader_shops, null, loaderCallbacks);
    }

    @Subscribe
    public void logoutEvent(LogoutEvent event) {
        logout();
    }

    @Override
    public void onMyLocationChange(MyLocationItem myLocationItem) {
        // Forwards each new device position on the bus and hides the balloon of the my-location
        // marker so it does not cover the map.
        App.getApplication(this).sendOttoEvent(new BackgroundLocationEvent(myLocationItem.getGeoPoint()));
        mMapController.getOverlayManager().getMyLocation().getMyLocationItem().getBalloonItem().setVisible(false);
    }

    /**
     * A null cursor only clears the markers; the review buttons and the ready list keep their
     * previous state.
     */
    private void setShops(@Nullable Cursor cursor) {
        LOG.info("setShops");
        mMapOverlay.clearOverlayItems();
        if (cursor != null) {
            ArrayList<ShopModel> shops = ShopModel.listFromCursor(cursor);
            ShopModel nextShop = getNextPoint(shops);
            // The first unvisited shop from getNextPoint becomes the route target only when no
            // target is set yet.
            if (nextShop != null && mNextShopGeoPoint == null) {
                mNextShopGeoPoint = nextShop.getGeoPoint();
            }
            updateMap(shops);

            readyToEstimateShops.clear();
            for (ShopModel shop : shops) {
                // Only shops flagged ready to estimate with a status above zero qualify; a ready
                // shop with status 0 is left out.
                if (shop.isReadyToEstimate() && shop.getStatus() > 0)
                    readyToEstimateShops.add(shop);
            }

            checkReadyToEstimateShops(readyToEstimateShops);
        }
    }

    /**
     * Chooses the UI from the number of ready shops: one shop is selected and gets the buttons,
     * several open the picker, and none clears the selection and checks GPS.
     */
    private void checkReadyToEstimateShops(ArrayList<ShopModel> readyShops) {
        LOG.info("readyShops = " + readyShops.size());
        if (readyShops.size() == 1) {
            LOG.info("readyToEstimateShops.size() == 1");
            mLastOpenedShop = readyShops.get(0);
            AnimationsUtils.showView(this, mReviewButtonsView, true);
        } else if (readyShops.size() > 1) {
            LOG.info("readyToEstimateShops.size() > 1");
            showShopPicker(readyShops);
        } else {
            LOG.info("readyToEstimateShops.size() else");
            mLastOpenedShop = null;
            AnimationsUtils.showView(this, mReviewButtonsView, false);
            // Posted to the map view so the GPS dialog is shown after the current layout pass
            // instead of during the loader callback.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    checkIfGpsAvailable();
                }
            });
        }
    }

    /**
     * The selection is cleared and the buttons hidden until the user picks a shop, which arrives
     * through onShopSelected.
     */
    private void showShopPicker(final ArrayList<ShopModel> readyShops) {
        mLastOpenedShop = null;
        AnimationsUtils.showView(this, mReviewButtonsView, false);
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fm = getSupportFragmentManager();
                // Runs queued transactions first so the tag lookups below see fragments that were
                // only just committed, and a second post does not stack a second picker.
                fm.executePendingTransactions();
                // The picker opens only when no picker, problem form or review form is already on
                // screen; an open help screen is removed to make room.
                if (fm.findFragmentByTag(FragmentTags.SHOP_PICKER) == null && fm.findFragmentByTag(FragmentTags.ACCEPTANCE_PROBLEM) == null && fm.findFragmentByTag(FragmentTags.REVIEW_ACCEPTANCE) == null) {
                    Fragment helpFragment = fm.findFragmentByTag(FragmentTags.HELP);
                    if (helpFragment != null) {
                        fm.beginTransaction().remove(helpFragment).commit();
                    }
                    ShopPickerFragment.getInstance(readyShops).show(fm, FragmentTags.SHOP_PICKER);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        LOG.info("onBackPressed()");
        // Hides the review buttons before the default handling pops the top fragment or closes the
        // activity.
        AnimationsUtils.showView(this, mReviewButtonsView, false);
        super.onBackPressed();
    }

    /**
     * An empty or null list leaves the overlay as setShops cleared it; otherwise every shop gets
     * one marker numbered with its in-route number.
     */
    private void updateMap(List<ShopModel> shops) {
        if (shops != null && !shops.isEmpty()) {
            List<ShopModel> shopsToVisitList = new LinkedList<>();
            shopsToVisitList.addAll(shops);
            mMapOverlay.clearOverlayItems();
            mBalloonItems = new ArrayList<>();
            for (int i = 0; i < shopsToVisitList.size(); i++) {
                final ShopModel shop = shopsToVisitList.get(i);
                // Recomputed for every shop, so every marker is compared against the same next
                // shop.
                final ShopModel nextPoint = getNextPoint(shops);

                // init default image on the map, if need change image
                int image = R.drawable.pin_map_red;
                int textColor = Color.WHITE;
                byte priority = MARKER_PRIORITY_LOW;

                // After the checks below a shop ends up red with low priority, yellow with high
                // priority if it is the next shop, or green with middle priority if its status is
                // 1 or 2. A next shop with status 1 is therefore drawn green.
                if (nextPoint != null) {
                    if (shop.getStatus() == 0 && shop.getInrouteNum() != nextPoint.getInrouteNum()) {
                        image = R.drawable.pin_map_red;
                        textColor = Color.WHITE;
                        priority = MARKER_PRIORITY_LOW;
                    }
                } else if (shop.getStatus() == 0) {
                    image = R.drawable.pin_map_red;
                    textColor = Color.WHITE;
                    priority = MARKER_PRIORITY_LOW;
                }

                if (nextPoint != null && shop.getInrouteNum() == nextPoint.getInrouteNum()) {
                    image = R.drawable.pin_map_yellow;
                    textColor = Color.WHITE;
                    priority = MARKER_PRIORITY_HIGH;
                }

                if (nextPoint != null) {
                    if (shop.getStatus() == 1 || shop.getStatus() == 2) {
                        image = R.drawable.pin_map_green;
                        textColor = Color.WHITE;
                        priority = MARKER_PRIORITY_MIDDLE;
                    } else if (shop.getStatus() == 1 && shop.getInrouteNum() != nextPoint.getInrouteNum()) {
                        image = R.drawable.pin_map_green;
                        textColor = Color.WHITE;
                        priority = MARKER_PRIORITY_MIDDLE;
                    }
                } else if (shop.getStatus() == 1 || shop.getStatus() == 2) {
                    image = R.drawable.pin_map_green;
                    textColor = Color.WHITE;
                    priority = MARKER_PRIORITY_MIDDLE;
                }

                final Pair<OverlayItem, ImageBalloonItem> overlayPair = putMarkerOnMap(
                        shop,
                        getDrawableWithText(image, String.valueOf(shop.getInrouteNum()), textColor),
                        priority);
                // Stored by point id so the picker can later open this shop's balloon.
                mBalloonItems.add(new Pair<>(shop.getPointId(), overlayPair.second));
            }
        }
    }

    private void checkIfGpsAvailable() {
        LOG.info("#checkIfGpsAvailable");
        // Asks the secure settings whether the GPS provider is on; when it is not, the tag lookup
        // keeps repeated reloads from stacking more than one no-GPS dialog.
        if (Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER)) {
            LOG.debug("GPS available");
            // GPS enabled
        } else {
            LOG.warning("GPS isn't available");
            if (getSupportFragmentManager().findFragmentByTag("nogpserror") == null) {
                new NoGpsDialogFragment().show(getSupportFragmentManager(), "nogpserror");
            }
        }
    }

    /**
     * Draws the text onto a bitmap of the marker's intrinsic size over the background image and
     * stacks the original drawable with that bitmap in a LayerDrawable.
     */
    private Drawable getDrawableWithText(@DrawableRes int drawableId, @NonNull String text, int color) {
        final float textSize = 26;
        Drawable backgroundImage = getResources().getDrawable(drawableId);
        if (backgroundImage == null) {
            throw new RuntimeException("Cannot get drawable object from resId = " + drawableId);
        }
        int width = backgroundImage.getIntrinsicWidth();
        int height = backgroundImage.getIntrinsicHeight();
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(canvasBitmap);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        backgroundImage.draw(imageCanvas);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The text is centred across the image and its baseline sits a quarter of the free height
        // below the text height. For a 60x80 image and text bounds of 24x20, x = 30 - 12 = 18 and
        // y = 20 + (80 - 20) / 4 = 35.
        int x = (imageCanvas.getWidth() / 2) - bounds.width() / 2;
        int y = bounds.height() + (imageCanvas.getHeight() - bounds.height()) / 4;
        imageCanvas.drawText(text, x, y, textPaint);
        return new LayerDrawable(new Drawable[]{backgroundImage, new BitmapDrawable(getResources(), canvasBitmap)});
    }

    /**
     * Adds one marker with a balloon to the shared overlay and returns both, so the caller can
     * keep the balloon for opening it later by id.
     */
    public Pair<OverlayItem, ImageBalloonItem> putMarkerOnMap(@NonNull final ShopModel shop,
                                                              @NonNull Drawable markerDrawable,
                                                              byte priority) {
        LOG.debug(String.format("#putMarkerOnMap; [InrouteNum,Latitude,Longitude] = [%d,%.8f,%.8f]",
                shop.getInrouteNum(), shop.getLatitude(), shop.getLongitude()));

        final OverlayItem point = new OverlayItem(shop.getGeoPoint(), markerDrawable);
        point.setPriority(priority);
        ImageBalloonItem balloonPoint = new ImageBalloonItem(this, shop) {
            @Override
            public void onBalloonShow(BalloonItem balloonItem) {
                // Opening the balloon of a ready shop selects it and shows the buttons; any
                // balloon that opens becomes the route target.
                if (balloonItem instanceof ImageBalloonItem) {
                    ShopModel shop = ((ImageBalloonItem) balloonItem).getShop();
                    if (shop.isReadyToEstimate() && shop.getStatus() != 0) {
                        // When a different ready shop is opened by tapping, the ready list is
                        // checked again, which can open the picker if several shops are ready.
                        // Skipped when the balloon was opened from the picker.
                        if(mLastOpenedShop != shop && !withoutCheck)
                            checkReadyToEstimateShops(readyToEstimateShops);

                        mLastOpenedShop = shop;
                        AnimationsUtils.showView(MapActivity.this, mReviewButtonsView, true);
                    }
                    mNextShopGeoPoint = getShop().getGeoPoint();
                }
                // Reset after every show, so the picker's flag affects only the one balloon it
                // opened.
                withoutCheck = false;
            }

            @Override
            public void onBalloonHide(BalloonItem balloonItem) {
                // Closing any balloon clears the selection and hides the buttons, even for a shop
                // that was selected through checkReadyToEstimateShops.
                mLastOpenedShop = null;
                AnimationsUtils.showView(MapActivity.this, mReviewButtonsView, false);
            }

            @Override
            protected void onRouteButtonClicked(ShopModel shop) {
                mNextShopGeoPoint = shop.getGeoPoint();
                tryFindRoute();
            }

            @Override
            protected void onReviewButtonClicked(ShopModel shop) {
                tryReviewAcceptance(shop);
            }

            @Override
            protected void onReportProblemButtonClicked(ShopModel shop) {
                tryReportAcceptanceProblem(shop);
            }

            @Override
            protected void onTextViewClicked(ShopModel shop) {
                mNextShopGeoPoint = shop.getGeoPoint();
                tryFindRoute();
            }
        };
        balloonPoint.setVisible(true);
        point.setBalloonItem(balloonPoint);
        mMapOverlay.addOverlayItem(point);
        return new Pair<>(point, balloonPoint);
    }

    private void tryFindRoute() {
        // Sends the current target on the bus; it is null until setShops finds a next shop or a
        // balloon or the picker sets one.
        App.getApplication(this).sendOttoEvent(new FindRouteToGeoPointEvent(mNextShopGeoPoint));
    }

    private void tryReportAcceptanceProblem(ShopModel shop) {
        // A null shop, as when nothing is selected, does nothing. The form is added over the
        // content with a back-stack entry so Back closes it, and its tag lets showShopPicker see
        // that it is open.
        if (shop != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slid_up, R.anim.slid_down,
                            R.anim.slid_up, R.anim.slid_down)
                    .add(android.R.id.content, AcceptanceProblemFragment.getInstance(shop.getPointId()), FragmentTags.ACCEPTANCE_PROBLEM)
                    .addToBackStack(FragmentTags.ACCEPTANCE_PROBLEM)
                    .commit();
        }
    }

    private void tryReviewAcceptance(ShopModel shop) {
        // Same flow as tryReportAcceptanceProblem, but opens the review form;
        // onReviewAcceptanceEntered receives the result.
        if (shop != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slid_up, R.anim.slid_down,
                            R.anim.slid_up, R.anim.slid_down)
                    .add(android.R.id.content, ReviewAcceptanceFragment.getInstance(shop.getPointId()), FragmentTags.REVIEW_ACCEPTANCE)
                    .addToBackStack(FragmentTags.REVIEW_ACCEPTANCE)
                    .commit();
        }
    }

    /**
     * Finds the shop with the latest actual time, keeping the first one on a tie, then returns the
     * first shop with status 0 from there forward, or failing that searching backward. Times
     * 10:00, 12:00, 11:00 with statuses 1, 1, 0 give index 1, and the forward search returns the
     * third shop. Null when no shop has status 0.
     */
    public ShopModel getNextPoint(List<ShopModel> shops) {

        if (shops != null && !shops.isEmpty()) {
            long lastDate = 0;
            int i0 = 0;
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateTmp = shops.get(0).getActualTime();
            // Missing or "null" times become the epoch text, so those shops rank as the oldest.
            if (dateTmp == null || dateTmp.isEmpty() || dateTmp.equalsIgnoreCase("null")) {
                dateTmp = "1970-01-01 00:00:00";
            }
            try {
                // An unparseable time leaves lastDate at 0 and logs the stack trace instead of
                // stopping the search.
                lastDate = simpleDateFormat.parse(dateTmp).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            for (int i = 1; i < shops.size(); i++) {
                final ShopModel shopModel = shops.get(i);
                dateTmp = shopModel.getActualTime();
                if (dateTmp == null || dateTmp.isEmpty() || dateTmp.equalsIgnoreCase("null")) {
                    dateTmp = "1970-01-01 00:00:00";
                }
                long dateL = 0;
                try {
                    dateL = simpleDateFormat.parse(dateTmp).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A strict comparison, so the earliest of several shops with the same latest time
                // wins.
                if (lastDate < dateL) {
                    i0 = i;
                    lastDate = dateL;
                }
            }


            for (int i = i0; i < shops.size(); i++) {
                if (shops.get(i).getStatus() == 0) {
                    return shops.get(i);
                }
            }
            // Starts at i0 again; that index was already checked above, so this pass finds only
            // shops before it.
            for (int i = i0; i >= 0; i--) {
                if (shops.get(i).getStatus() == 0) {
                    return shops.get(i);
                }
            }
        }
        return null;
    }

    private void logout() {
        // Deletes the local shop data and the token, so the next onCreate or onResume sends the
        // user to login; background location is then turned off and this activity is finished.
        ShopsProviderHelper.with(this).clear();
        PrefsUtils.setToken(this, null);
        App.getApplication(this).sendOttoEvent(new TurnOffBackgroundLocationEvent());
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onAcceptanceProblemEntered(final int pointId, final String problem) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final boolean isInRadius = ShopsProviderHelper.with(MapActivity.this).isInRadius(pointId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a shop inside the radius gets the confirmation dialog; otherwise a
                        // toast asks the user to try again later and nothing is sent.
                        if (isInRadius) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                            builder.setTitle("Подтвердите выбор");
                            builder.setMessage("Проблема приёмки: " + problem);
                            builder.setCancelable(true);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // New callbacks are built for each confirmation so
                                    // onCreateLoader captures this point id and problem text.
                                    final LoaderManager.LoaderCallbacks<AcceptanceProblemLoader.Result> loaderCallbacks = new LoaderManager.LoaderCallbacks<AcceptanceProblemLoader.Result>() {
                                        @Override
                                        public Loader<AcceptanceProblemLoader.Result> onCreateLoader(int id, Bundle args) {
                                            return new AcceptanceProblemLoader(MapActivity.this, pointId, problem);
                                        }

                                        @Override
                                        public void onLoadFinished(Loader<AcceptanceProblemLoader.Result> loader, AcceptanceProblemLoader.Result data) {
                                            // Destroyed at once so the loader does not deliver the
                                            // same result again on a later restart or
                                            // configuration change.
                                            getSupportLoaderManager().destroyLoader(R.id.loader_acceptance_problem);
                                            if (data.isOk()) {
                                                ContentValues cv = new ContentValues();
                                                cv.put(ShopModel.REVIEWED, 1);
                                                // On success the shop is marked reviewed locally,
                                                // and the provider notifies observers of the shops
                                                // URI so the map data can be reloaded.
                                                getContentResolver().update(ShopModel.CONTENT_URI, cv, ShopModel.POINT_ID + " = ?", new String[]{String.valueOf(pointId)});
                                            } else {
                                                // On failure the loader's result text is shown as a
                                                // toast and the shop stays unreviewed.
                                                Toast.makeText(MapActivity.this, data.getResult(), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onLoaderReset(Loader<AcceptanceProblemLoader.Result> loader) {

                                        }
                                    };
                                    // restartLoader replaces any earlier problem upload still
                                    // running under the same loader id.
                                    getSupportLoaderManager().restartLoader(R.id.loader_acceptance_problem, null, loaderCallbacks);
                                }
                            });
                            builder.show();
                        } else {
                            Toast.makeText(MapActivity.this, "Повторите попытку позже", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onReviewAcceptanceEntered(final int pointId, final int rating, final String message) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final boolean isInRadius = ShopsProviderHelper.with(MapActivity.this).isInRadius(pointId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isInRadius) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                            builder.setTitle("Подтвердите выбор");
                            // The message line is added to the confirmation text only when a
                            // message was entered.
                            builder.setMessage("Оценка приёмки: " + rating + (TextUtils.isEmpty(message) ? "" : "\n" + message));
                            builder.setCancelable(true);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    final LoaderManager.LoaderCallbacks<ReviewAcceptanceLoader.Result> loaderCallbacks = new LoaderManager.LoaderCallbacks<ReviewAcceptanceLoader.Result>() {
                                        @Override
                                        public Loader<ReviewAcceptanceLoader.Result> onCreateLoader(int id, Bundle args) {
                                            return new ReviewAcceptanceLoader(MapActivity.this, pointId, rating, message);
                                        }

                                        @Override
                                        public void onLoadFinished(Loader<ReviewAcceptanceLoader.Result> loader, ReviewAcceptanceLoader.Result data) {
                                            getSupportLoaderManager().destroyLoader(R.id.loader_send_review);
                                            if (data.isOk()) {
                                                ContentValues cv = new ContentValues();
                                                cv.put(ShopModel.REVIEWED, 1);
                                                // Marks the point reviewed in the provider, which
                                                // triggers the same reload as a reported problem.
                                                getContentResolver().update(ShopModel.CONTENT_URI, cv, ShopModel.POINT_ID + " = ?", new String[]{String.valueOf(pointId)});
                                            } else {
                                                Toast.makeText(MapActivity.this, data.getResult(), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onLoaderReset(Loader<ReviewAcceptanceLoader.Result> loader) {

                                        }
                                    };
                                    // Started only after the user confirms; cancelling the dialog
                                    // sends nothing.
                                    getSupportLoaderManager().restartLoader(R.id.loader_send_review, null, loaderCallbacks);
                                }
                            });
                            builder.show();
                        } else {
                            Toast.makeText(MapActivity.this, "Повторите попытку позже", Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }
        });
    }

    /**
     * Loads every shop row through a CursorLoader; each load, including those after provider
     * changes, goes to setShops.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            LOG.debug("onCreateLoader");
            // No projection, selection or sort order is given, so all columns of all shops arrive
            // in the provider's default order.
            return new CursorLoader(MapActivity.this, ShopModel.CONTENT_URI, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            LOG.info("onLoadFinished shops");
            setShops(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Callbacks for the manual update; a successful result shows nothing here.
     */
    private LoaderManager.LoaderCallbacks<LoginEvent> updateLoaderCallbacks = new LoaderManager.LoaderCallbacks<LoginEvent>() {
        @Override
        public Loader<LoginEvent> onCreateLoader(int i, Bundle bundle) {
            return new UpdateLoader(MapActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<LoginEvent> loader, LoginEvent loginEvent) {
            // A failed result shows the message for its cause, and the connection error when none
            // matches.
            if (loginEvent.isNoNetwork()) {
                Toast.makeText(MapActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            } else if (loginEvent.isBadCredentials()) {
                Toast.makeText(MapActivity.this, R.string.incorrect_login_or_password, Toast.LENGTH_SHORT).show();
            } else if (loginEvent.isServerDown()) {
                Toast.makeText(MapActivity.this, R.string.error_server_down, Toast.LENGTH_SHORT).show();
            } else if (!loginEvent.isOk()) {
                Toast.makeText(MapActivity.this, getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<LoginEvent> loader) {

        }
    };
    /**
     * Set by onShopSelected so that the balloon it opens skips the ready-list check in
     * onBalloonShow.
     */
    private boolean withoutCheck;

    /**
     * Called by the shop picker; the flag is set before the search so the balloon opened below
     * does not reopen the picker.
     */
    @Override
    public void onShopSelected(ShopModel shop) {
        withoutCheck = true;
        if (mBalloonItems != null && shop != null) {
            for (Pair<Integer, ImageBalloonItem> balloonItem : mBalloonItems) {

                // The first balloon whose point id matches is opened and becomes both the selected
                // shop and the route target; with no match the flag stays set until the next
                // balloon show.
                if(balloonItem.first == shop.getPointId()) {
                    mMapController.showBalloon(balloonItem.second);
                    mLastOpenedShop = shop;
                    mNextShopGeoPoint = shop.getGeoPoint();
                    AnimationsUtils.showView(this, mReviewButtonsView, true);
                    break;
                }
            }
        }
    }
}
