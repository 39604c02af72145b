/*
 * Plain data holder for one email-app entry: component names, label, icon and display flags.
 */
package com.zenberia.multispace.feedback;

import android.graphics.drawable.Drawable;

public class FeedbackItem {
    public boolean isPreferred;
    public String packageName;
    public String className;
    public String label;
    public Drawable icon;
    public boolean needsPadding;
}
