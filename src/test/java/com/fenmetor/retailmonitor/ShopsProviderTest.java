/*
 * Runs the shops content provider through the ContentResolver. Insert, update, query, delete and
 * getType are checked on the shops URI, and each write must notify an observer registered there.
 * Every operation on an unknown path must give null or 0 and store nothing.
 */
package com.fenmetor.retailmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.fenmetor.retailmonitor.database.model.ShopModel;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class ShopsProviderTest extends AppTestBase {

    @Test
    public void storesShopsAndNotifiesTheirObservers() {
        ContentResolver resolver = app.getContentResolver();
        final AtomicInteger changes = new AtomicInteger();
        // true also counts changes on child URIs such as the inserted row's. A null Handler means
        // onChange runs when notified, so the counter can be read right after each call.
        resolver.registerContentObserver(ShopModel.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        });
        ShopModel shop = new ShopModel();
        shop.setPointId(7);
        shop.setVendor("Лавка");

        Uri inserted = resolver.insert(ShopModel.CONTENT_URI, shop.contentValues());
        // One notification per write: 1 after insert, 2 after update and 3 after delete.
        assertEquals(1, changes.get());
        ContentValues cv = new ContentValues();
        cv.put(ShopModel.STATUS, 2);
        // The point-id selection matches only the row with id 7, so exactly one row changes.
        assertEquals(1, resolver.update(ShopModel.CONTENT_URI, cv, ShopModel.POINT_ID + " = ?", new String[]{"7"}));
        assertEquals(2, changes.get());
        try (Cursor cursor = resolver.query(ShopModel.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            ShopModel stored = ShopModel.fromCursor(cursor);
            // The URI returned by insert is the shops URI with the row id appended.
            assertEquals(inserted, Uri.withAppendedPath(ShopModel.CONTENT_URI, String.valueOf(stored.getId())));
            assertEquals("Лавка", stored.getVendor());
            assertEquals(2, stored.getStatus());
        }
        // A null selection deletes every row, and there is one.
        assertEquals(1, resolver.delete(ShopModel.CONTENT_URI, null, null));
        assertEquals(3, changes.get());
        assertEquals(0, storedShops().size());
        assertEquals(ShopModel.CONTENT_TYPE, resolver.getType(ShopModel.CONTENT_URI));
    }

    @Test
    public void anUnknownUriGivesNullOrZero() {
        ContentResolver resolver = app.getContentResolver();
        // Same authority as the shops URI, but with a path the provider does not match.
        Uri unknown = Uri.withAppendedPath(ShopModel.AUTHORITY_URI, "lessons/1");
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, new ShopModel().contentValues()));
        assertEquals(0, resolver.update(unknown, new ShopModel().contentValues(), null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        assertNull(resolver.getType(unknown));
        assertEquals(0, storedShops().size());
    }
}
