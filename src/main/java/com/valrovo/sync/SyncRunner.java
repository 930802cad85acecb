/*
 * Both start and stop post their view work to the manager's handler, so either may be called from
 * a sync thread. Each checks that the view is still set when the post runs.
 */
package com.valrovo.sync;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

// The sync indicator: the manager's view turning while a sync runs.
final class SyncRunner {

    private final SyncManager manager;

    SyncRunner(SyncManager manager) {
        this.manager = manager;
    }

    static void start(SyncRunner runner) {
        SyncManager m = runner.manager;
        m.handler.post(() -> {
            if (m.view != null) {
                // One full turn around the view's centre each second, repeated until stop clears
                // it.
                RotateAnimation a = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                a.setDuration(1000);
                a.setRepeatCount(Animation.INFINITE);
                m.view.setVisibility(View.VISIBLE);
                m.view.startAnimation(a);
            }
        });
    }

    static void stop(SyncRunner runner) {
        SyncManager m = runner.manager;
        m.handler.post(() -> {
            if (m.view != null) {
                m.view.clearAnimation();
                // GONE hides the view and frees its layout space.
                m.view.setVisibility(View.GONE);
            }
        });
    }
}
