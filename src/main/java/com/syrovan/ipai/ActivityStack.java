/*
 * Keeps a static stack of activities with the newest last, so any code can get the top one or
 * close them all. finishAll removes each top activity before finishing it, so the next pass sees
 * the one below, and it stops when the stack is empty or null.
 */
package com.syrovan.ipai;

import android.app.Activity;

import java.util.Stack;

public final class ActivityStack {
    public static Stack<Activity> stack;

    public static Activity currentActivity() {
        Activity activity = null;
        if (stack != null && !stack.empty()) {
            activity = stack.lastElement();
        }
        return activity;
    }

    public static void removeActivity(Activity activity) {
        if (activity != null) {
            stack.remove(activity);
        }
    }

    public static void finishAll() {
        while (true) {
            Activity current = currentActivity();
            // no more activities then break
            if (current == null) {
                break;
            } else {
                // finish each activity
                removeActivity(current);
                current.finish();
            }
        }
    }
}
