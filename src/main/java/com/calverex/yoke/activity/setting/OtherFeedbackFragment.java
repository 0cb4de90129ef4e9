/*
 * Declares an empty class with no fields or methods.
 */
package com.calverex.yoke.activity.setting;

public class OtherFeedbackFragment {
}
