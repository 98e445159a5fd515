/*
 * Shows a list dialog of the shops handed to getInstance and passes the tapped one to the hosting
 * activity if it implements ShopPickerCallback.
 */
package com.fenmetor.retailmonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.fenmetor.retailmonitor.database.model.ShopModel;

import java.util.ArrayList;

/**
 * Lists the shops ready to estimate. The chosen one goes to the host's ShopPickerCallback.
 */
public class ShopPickerFragment extends DialogFragment {

    /**
     * The shops go into the fragment's arguments rather than a field, so the framework keeps them
     * when it recreates the dialog.
     */
    public static ShopPickerFragment getInstance(ArrayList<ShopModel> shops) {
        ShopPickerFragment f = new ShopPickerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("shops", shops);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ShopModel> shops = getArguments().getParcelableArrayList("shops");
        // Row i is built from shops.get(i), so the clicked index maps straight back to its shop.
        String[] items = new String[shops.size()];
        for (int i = 0; i < items.length; i++) {
            ShopModel shop = shops.get(i);
            items[i] = getString(R.string.shop_picker_item, shop.getInrouteNum(), shop.getVendor(), shop.getAddress());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shop_picker_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With any other host the tap only closes the dialog, since a tapped list
                        // item dismisses an AlertDialog.
                        if (getActivity() instanceof ShopPickerCallback) {
                            ((ShopPickerCallback) getActivity()).onShopSelected(shops.get(which));
                        }
                    }
                }).create();
    }
}
