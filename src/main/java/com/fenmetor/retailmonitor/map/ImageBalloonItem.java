/*
 * A map balloon for one shop whose layout shows a title, a description and up to three buttons,
 * with the visible buttons chosen by the shop's status and review flag. Button clicks and a click
 * on the balloon itself are forwarded, with the shop, to abstract hooks a subclass must supply, as
 * are show and hide. inflateView builds the views and wires their listeners; the constructor then
 * sets visibility and fills in the texts.
 */
package com.fenmetor.retailmonitor.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmetor.retailmonitor.R;
import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.utils.Logger;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public abstract class ImageBalloonItem extends BalloonItem implements OnBalloonListener {
    
    private static final Logger LOG = Logger.getLogger("ImageBalloonItem");

    /**
     * Read by the click listeners only at click time, not when they are created, so it is already
     * set whenever a button is pressed.
     */
    private ShopModel mShop;

    /**
     * These view fields have no initializers, so values assigned to them while the superclass
     * constructor runs are kept; adding an initializer such as null would wipe them once super
     * returns.
     */
    private TextView mTextViewTitle;
    private TextView mTextViewDescription;

    private View mRouteView;
    private View mReviewView;
    private View mReportView;

    public ImageBalloonItem(@NonNull Context context, @NonNull ShopModel shop) {
        super(context, shop.getGeoPoint());
        mShop = shop;

        // The switch dereferences the view fields, which only inflateView assigns, so inflateView
        // must have run by now. Status 0 shows only route; 1 shows review and report until
        // reviewed is nonzero; 2 hides all three; any other value leaves the layout's own
        // visibility.
        switch (mShop.getStatus()) {
            case 0:
                mRouteView.setVisibility(View.VISIBLE);
                mReviewView.setVisibility(View.GONE);
                mReportView.setVisibility(View.GONE);
                break;
            case 1:
                mRouteView.setVisibility(View.GONE);
                if (mShop.getReviewed() == 0) {
                    mReviewView.setVisibility(View.VISIBLE);
                    mReportView.setVisibility(View.VISIBLE);
                } else {//reviewed
                    mReviewView.setVisibility(View.GONE);
                    mReportView.setVisibility(View.GONE);
                }
                break;
            case 2:
                mRouteView.setVisibility(View.GONE);
                mReviewView.setVisibility(View.GONE);
                mReportView.setVisibility(View.GONE);
                break;
        }

        mTextViewTitle.setText(mShop.getVendor());
        mTextViewDescription.setText(shop.getDescriptionText(context));

        // The balloon listens to itself so that a click on its body reaches onBalloonViewClick and
        // then onTextViewClicked.
        setOnBalloonListener(this);
    }

    public ShopModel getShop() {
        return mShop;
    }
    
    @Override
    public void inflateView(Context context) {
    
        model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.balloon_image_layout, null);
        mTextViewTitle = (TextView) model.findViewById(R.id.balloon_text_view1);
        mTextViewDescription = (TextView) model.findViewById(R.id.text_view_ballon_description);
        setText(mTextViewTitle.getText());

        mRouteView = model.findViewById(R.id.image_button_route);
        mReviewView = model.findViewById(R.id.image_button_review);
        mReportView = model.findViewById(R.id.image_button_problem);

        // add button route
        mRouteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRouteButtonClicked(mShop);
            }
        });
        // add button review
        mReviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReviewButtonClicked(mShop);
            }
        });
        // add button report
        mReportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReportProblemButtonClicked(mShop);
            }
        });
    }
    
    /**
     * No natural order
     */
    @Override
    public final int compareTo(@NonNull Object another) {
        // Every balloon compares equal to every other, so no ordering between balloons is imposed.
        return 0;
    }

    // ---------------- OnBalloonListener ------------------
    @Override
    public final void onBalloonViewClick(BalloonItem balloonItem, View view) {
        // Any click on the balloon body, whichever view is passed in, goes to onTextViewClicked
        // with this balloon's shop.
        onTextViewClicked(mShop);
    }

    @Override
    public final void onBalloonAnimationStart(BalloonItem balloonItem) {
    }

    @Override
    public final void onBalloonAnimationEnd(BalloonItem balloonItem) {
    }

    abstract protected void onRouteButtonClicked(ShopModel shopModel);
    abstract protected void onReviewButtonClicked(ShopModel shopModel);
    abstract protected void onTextViewClicked(ShopModel shopModel);
    abstract protected void onReportProblemButtonClicked(ShopModel shopModel);
    
    @Override
    abstract public void onBalloonShow(BalloonItem balloonItem);

    @Override
    abstract public void onBalloonHide(BalloonItem balloonItem);
}
