/*
 * Lets the host receive the shop the user picked, as a ShopModel.
 */
package com.fenmetor.retailmonitor;

import com.fenmetor.retailmonitor.database.model.ShopModel;

public interface ShopPickerCallback {
    void onShopSelected(ShopModel shopModel);
}
