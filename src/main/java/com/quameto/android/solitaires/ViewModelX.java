package com.quameto.android.solitaires;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A screen's state and root view, kept while its activity is re-created: each new activity
 * attaches to the model and the old one detaches.
 */
public class ViewModelX<T extends View> {
    private Activity attachedActivity;
    private T rootView;

    public void attachActivity(Activity activity) {
        attachedActivity = activity;
    }

    public void detachActivity(Activity activity) {
        if (attachedActivity == activity)
            attachedActivity = null;
    }

    public Activity getAttachedActivity() {
        return attachedActivity;
    }

    public void setRootView(T view) {
        rootView = view;
    }

    public T getRootView() {
        return rootView;
    }

    public void finishActivityWithResult(int resultCode) {
        attachedActivity.setResult(resultCode);
        attachedActivity.finish();
    }

    public int getColorCompat(int colorRes) {
        return ContextCompat.getColor(CardGameApplication.getAppContext(), colorRes);
    }
}
