/*
 * Collects a three-level acceptance rating and a comment for one point and hands them to the host
 * activity through ReviewAcceptanceCallback. The chosen rating is kept only as view state: the
 * picked option is disabled, and getSelectedRating maps that state back to 3, 2 or 1, or to 0 when
 * nothing is picked. Sending checks that a rating is chosen and, for the two lower ratings, that
 * the comment is filled in. A failed check shows an error text and scrolls to it; a passing check
 * pops the back stack and calls the callback. After the first layout, a transparent spacer is
 * sized the same way as in the problem picker.
 */
package com.fenmetor.retailmonitor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class ReviewAcceptanceFragment extends Fragment {
    /**
     * Null when the host activity does not implement the callback, or after detach; sendReview
     * then does nothing and the form stays open.
     */
    private ReviewAcceptanceCallback mCallback;
    private ScrollView mScrollView;
    private TextView mTextViewCool;
    private TextView mTextViewGood;
    private TextView mTextViewBad;
    private EditText mEditTextComment;
    private TextView mTextViewError;

    /**
     * The point id goes into the "id" argument, which onViewCreated reads back.
     */
    public static ReviewAcceptanceFragment getInstance(int pointId) {
        ReviewAcceptanceFragment f = new ReviewAcceptanceFragment();
        Bundle args = new Bundle();
        args.putInt("id", pointId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = activity instanceof ReviewAcceptanceCallback ? (ReviewAcceptanceCallback) activity : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_review_acceptance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once laid out, stretch the transparent spacer to fill the screen above the review form
        final View reviewLayout = view.findViewById(R.id.layout_review);
        reviewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener limits the sizing to the first layout pass; the method
                    // name changed at API 16, hence the branch.
                    reviewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    reviewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // getView is null if the view has been destroyed before this callback runs.
                View root = getView();
                if (root != null) {
                    final View content = getActivity().findViewById(android.R.id.content);
                    // For example, a content height of 1600 px and a form height of 1000 px set
                    // the spacer's minimum to 600 px; a form as tall as the content or taller
                    // leaves the spacer unchanged.
                    int viewHeight = content.getHeight() - reviewLayout.getHeight();
                    if (viewHeight > 0) {
                        root.findViewById(R.id.view_transparent).setMinimumHeight(viewHeight);
                    }
                }
            }
        });

        // Read once here, so every send from this view uses the same point id.
        final int pointId = getArguments().getInt("id");
        mScrollView = (ScrollView) view.findViewById(R.id.sv_root);
        mTextViewCool = (TextView) view.findViewById(R.id.text_view_review_cool);
        mTextViewGood = (TextView) view.findViewById(R.id.text_view_review_good);
        mTextViewBad = (TextView) view.findViewById(R.id.text_view_review_bad);
        mEditTextComment = (EditText) view.findViewById(R.id.edit_text_comment);
        mTextViewError = (TextView) view.findViewById(R.id.text_view_error);

        // Starts disabled because no rating is picked yet; only the two lower ratings enable it.
        mEditTextComment.setEnabled(false);

        // The selected rating is marked by disabling its view
        mTextViewCool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCool.setEnabled(false);
                mTextViewGood.setEnabled(true);
                mTextViewBad.setEnabled(true);
                // The top rating needs no comment; any text typed earlier stays in the field but
                // is not sent.
                mEditTextComment.setEnabled(false);
            }
        });
        mTextViewGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCool.setEnabled(true);
                mTextViewGood.setEnabled(false);
                mTextViewBad.setEnabled(true);
                mEditTextComment.setEnabled(true);
            }
        });
        mTextViewBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCool.setEnabled(true);
                mTextViewGood.setEnabled(true);
                mTextViewBad.setEnabled(false);
                mEditTextComment.setEnabled(true);
            }
        });
        view.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rating = getSelectedRating();
                // 0 means none of the three options has been disabled yet.
                if (rating == 0) {
                    showError("Установите количество звёзд для приёмки");
                } else if (rating == 1 || rating == 2) {
                    if (TextUtils.isEmpty(mEditTextComment.getText())) {
                        showError("Заполните поле комментария");
                    } else {
                        sendReview(pointId, rating, mEditTextComment.getText().toString());
                    }
                } else {
                    // Rating 3 always sends an empty comment.
                    sendReview(pointId, rating, "");
                }
            }
        });
    }

    private void showError(String errorText) {
        mTextViewError.setVisibility(View.VISIBLE);
        mTextViewError.setText(errorText);
        // Posting the scroll lets the newly shown error view be laid out first, so scrolling to
        // the bottom can bring it into view.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Checked from the top rating down; each click handler enables the other two options, so at
     * most one of them is disabled by a click.
     */
    private int getSelectedRating() {
        if (!mTextViewCool.isEnabled()) return 3;
        if (!mTextViewGood.isEnabled()) return 2;
        if (!mTextViewBad.isEnabled()) return 1;
        return 0;
    }

    private void sendReview(int pointId, int rating, String message) {
        if (mCallback != null) {
            // Pops the back stack before the callback, as in the problem picker; if there is no
            // callback the fragment stays on screen.
            getFragmentManager().popBackStack();
            mCallback.onReviewAcceptanceEntered(pointId, rating, message);
        }
    }
}
