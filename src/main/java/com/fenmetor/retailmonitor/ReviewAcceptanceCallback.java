/*
 * Lets the host activity receive a point's acceptance rating and comment.
 */
package com.fenmetor.retailmonitor;

public interface ReviewAcceptanceCallback {
    void onReviewAcceptanceEntered(int pointId, int rating, String comment);
}
