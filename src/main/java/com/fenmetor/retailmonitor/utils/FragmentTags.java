/*
 * Shared string constants, one tag each for help, picker, review and problem.
 */
package com.fenmetor.retailmonitor.utils;

public interface FragmentTags {

    String HELP = "help";
    String SHOP_PICKER = "picker";
    String REVIEW_ACCEPTANCE = "review";
    String ACCEPTANCE_PROBLEM = "problem";
}
