/*
 * Keeps a stack of live activities, changed only by the lifecycle callback object it hands out, so
 * the stack stays empty until that object is registered with the Application. Creation puts an
 * activity on top and destruction removes it, so the top is the newest activity not yet destroyed,
 * whether or not it is in the foreground.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.Stack;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker {
    private static final ActivityStackCallbacks callbacks = new ActivityStackCallbacks();
    private static Stack<Activity> activities = new Stack<>();

    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return callbacks;
    }

    public static Stack<Activity> getActivities() {
        Stack<Activity> stack = new Stack<>();
        // Returns a new stack with the same activities, so callers can modify what they get
        // without changing the tracked stack.
        stack.addAll(activities);
        return stack;
    }

    public static Activity getTopActivity() {
        // Returns null instead of letting peek throw EmptyStackException when no activity is
        // tracked.
        return activities.isEmpty() ? null : activities.peek();
    }

    private static class ActivityStackCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Removing first keeps each activity on the stack only once: one reported again moves
            // to the top instead of being added twice.
            activities.remove(activity);
            activities.push(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }

}
