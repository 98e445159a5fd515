/*
 * Wraps ContentResolver calls on ShopModel.CONTENT_URI in a chainable helper bound to one Context,
 * so callers can write, for example, with(context).clear().saveShops(list). Write methods go
 * through the provider, which posts change notifications. The two update methods read the table
 * and change the ShopModel objects in the caller's list in place, without writing them back. The
 * distance checks compare shops against LocationService.getLastLocation() with a cutoff of 200
 * from LocationUtils.distance. Query failures are caught and printed, so the list keeps whatever
 * was set before the failure.
 */
package com.fenmetor.retailmonitor.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.service.LocationService;
import com.fenmetor.retailmonitor.utils.LocationUtils;
import com.fenmetor.retailmonitor.utils.Logger;

import java.util.List;

public final class ShopsProviderHelper {

    private static final Logger LOG = Logger.getLogger("ShopsProviderHelper");

    private final Context mContext;

    private ShopsProviderHelper(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance; the Context is the only state kept.
     */
    public static ShopsProviderHelper with(Context context) {
        return new ShopsProviderHelper(context);
    }

    /**
     * Passes no selection, so the provider deletes every row.
     */
    public ShopsProviderHelper clear() {
        mContext.getContentResolver().delete(ShopModel.CONTENT_URI, null, null);
        return this;
    }

    /**
     * Matches the row's own _ID, not its POINT_ID.
     */
    public ShopsProviderHelper delete(long id) {
        mContext.getContentResolver()
                .delete(ShopModel.CONTENT_URI,
                        ShopModel._ID + " = ?",
                        new String[]{String.valueOf(id)});
        return this;
    }

    /**
     * Inserts one row per item, so the provider posts one change notification per shop;
     * contentValues leaves out _ID, so saving the same shop twice stores two rows with different
     * ids.
     */
    public ShopsProviderHelper saveShops(@NonNull List<ShopModel> items) {
        for (int i = 0; i < items.size(); i++) {
            Uri uri = mContext.getContentResolver()
                              .insert(ShopModel.CONTENT_URI, items.get(i).contentValues());

            LOG.info("saveShops " + uri.toString());
        }
        return this;
    }

    public ShopsProviderHelper updateSpendTimeShops(@NonNull List<ShopModel> shops) {

        // Only rows whose SPEND_TIME is not 0 are read, so a stored zero never overwrites a list
        // value.
        String clause = ShopModel.SPEND_TIME + "<>?";
        String[] args = new String[] { String.valueOf(0) };

        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver()
                    .query(ShopModel.CONTENT_URI, null, clause, args, null);

            if (cursor.moveToFirst()) {
                do {
                    int pointID = cursor.getInt(cursor.getColumnIndex(ShopModel.POINT_ID));

                    // Every list item with a matching point id gets the row's value; for example a
                    // row with point id 7 and spend time 30 sets both of two list shops with point
                    // id 7 to 30, while shops with no matching row keep their own value.
                    for (ShopModel modelItem : shops) {
                        if ( modelItem.getPointId() == pointID ) {

                            LOG.info("updateSpendTimeShops item.getPointId()" + modelItem.getPointId());
                            LOG.info("updateSpendTimeShops SPEND_TIME - " +
                                    cursor.getInt(cursor.getColumnIndex(ShopModel.SPEND_TIME)));

                            modelItem.setSpendTime(cursor.getInt(cursor.getColumnIndex(ShopModel.SPEND_TIME)));
                        }
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return this;
    }

    public boolean isInRadius(@NonNull int pointId) {

        String clause = ShopModel.POINT_ID + "=?";
        String[] args = new String[] { String.valueOf(pointId) };

        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver()
                    .query(ShopModel.CONTENT_URI, null, clause, args, null);

            // If several rows share this point id, only the first one is checked.
            if (cursor.moveToFirst()) {

                LOG.info("isInRadius " + cursor.getCount());

                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(ShopModel.LATITUDE));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(ShopModel.LONGITUDE));
                double status = cursor.getInt(cursor.getColumnIndexOrThrow(ShopModel.STATUS));

                float distance = LocationUtils.distance(latitude, longitude, LocationService.getLastLocation());

                LOG.info("updateReadyToEstimateShops distance - " + distance);

                // Returns true only for a nonzero status and a distance under 200; no matching
                // row, an exception, or either test failing ends in false.
                if (status != 0 && distance < 200.0F) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public ShopsProviderHelper updateReadyToEstimateShops(@NonNull List<ShopModel> shops) {

        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver()
                    .query(ShopModel.CONTENT_URI, null, null, null, null);

            // The loop runs only when the table holds at least one row; the test uses each list
            // shop's own coordinates and status, not the row's values.
            if (cursor.moveToFirst()) {
                do {
                    for (ShopModel shop : shops) {
                        float distance = LocationUtils.distance(shop.getLatitude(), shop.getLongitude(), LocationService.getLastLocation());

                        LOG.info("updateReadyToEstimateShops distance - " + distance);

                        // Shops that fail the test keep their current flag, since it is only ever
                        // set to true here.
                        if (distance < 200.0F && shop.getStatus() != 0) {

                            shop.setIsReadyToEstimate(true);

                            LOG.info("updateReadyToEstimateShops item.setIsReadyToEstimate(true);");
                            LOG.info("updateReadyToEstimateShops item.getStatus() = " + shop.getStatus());
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return this;
    }
}
