/*
 * Lets the host activity receive the acceptance problem picked for a point.
 */
package com.fenmetor.retailmonitor;

public interface AcceptanceProblemCallback {
    void onAcceptanceProblemEntered(int pointId, String problem);
}
