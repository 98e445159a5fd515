/*
 * Shows five fixed problem texts for one point and reports the one tapped to the hosting activity
 * through AcceptanceProblemCallback. The point id goes in through the arguments bundle that
 * getInstance fills, and onClick reads it back from there. A tap pops the back stack and then
 * passes the id and the tapped view's text to the callback, but only while an implementing
 * activity is attached. After the first layout pass, the spacer's minimum height is set to the
 * content height minus the height of the items block.
 */
package com.fenmetor.retailmonitor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class AcceptanceProblemFragment extends Fragment implements View.OnClickListener {
    /**
     * Null when the host activity does not implement the callback, or after detach; taps are then
     * ignored.
     */
    private AcceptanceProblemCallback mCallback;

    /**
     * Create the fragment through this factory, because onClick reads the point id back from the
     * "id" argument.
     */
    public static AcceptanceProblemFragment getInstance(int pointId) {
        AcceptanceProblemFragment f = new AcceptanceProblemFragment();
        Bundle args = new Bundle();
        args.putInt("id", pointId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = activity instanceof AcceptanceProblemCallback ? (AcceptanceProblemCallback) activity : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_acceptance_problem, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] problemTextViewsId = new int[]{R.id.text_view_problem_1, R.id.text_view_problem_2,
                R.id.text_view_problem_3, R.id.text_view_problem_4, R.id.text_view_problem_5};
        for (int id : problemTextViewsId) {
            // All five problem views share this fragment as their listener, and the tapped view's
            // text becomes the problem string.
            view.findViewById(id).setOnClickListener(this);
        }

        // Once laid out, stretch the transparent spacer to fill the screen above the items
        final View itemsLayout = view.findViewById(R.id.layout_items);
        itemsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes the sizing run once, on the first layout; the
                    // method name changed at API 16, hence the version branch.
                    itemsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    itemsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // getView is null if the view has been destroyed before this layout callback runs.
                View root = getView();
                if (root != null) {
                    final View content = getActivity().findViewById(android.R.id.content);
                    // For example, a content height of 1800 px and an items height of 600 px give
                    // the spacer a minimum of 1200 px; if the items are as tall as the content or
                    // taller, nothing changes.
                    int viewHeight = content.getHeight() - itemsLayout.getHeight();
                    if (viewHeight > 0) {
                        root.findViewById(R.id.view_transparent).setMinimumHeight(viewHeight);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v instanceof TextView && mCallback != null) {
            getFragmentManager().popBackStack();
            mCallback.onAcceptanceProblemEntered(getArguments().getInt("id"), ((TextView) v).getText().toString());
        }
    }
}
