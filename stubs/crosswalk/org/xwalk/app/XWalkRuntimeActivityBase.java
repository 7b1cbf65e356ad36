package org.xwalk.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.xwalk.app.runtime.XWalkRuntimeView;

/**
 * Stand-in for the Crosswalk web runtime's activity (no registry serves org.xwalk): it makes the
 * runtime view, which renders nothing and runs no JavaScript, and hands it to didTryLoadRuntimeView,
 * or null where making it fails.
 */
public abstract class XWalkRuntimeActivityBase extends Activity {
    private static final String TAG = XWalkRuntimeActivityBase.class.getName();
    private XWalkRuntimeView runtimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            runtimeView = new XWalkRuntimeView(this);
        } catch (Exception e) {
            Log.e(TAG, "The runtime view could not be made", e);
        }
        didTryLoadRuntimeView(runtimeView);
    }

    public XWalkRuntimeView getRuntimeView() {
        return runtimeView;
    }

    protected abstract void didTryLoadRuntimeView(View runtimeView);
}
