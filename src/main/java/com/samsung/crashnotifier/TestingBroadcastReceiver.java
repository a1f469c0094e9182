/*
 * Starts PhoneCrashNotifier on any broadcast it receives, ignoring the intent's action and extras.
 */
package com.samsung.crashnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for starting the phone crash notifier activity.
 */
public class TestingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

           Intent in = new Intent(Intent.ACTION_MAIN);
           in.setClass(context, PhoneCrashNotifier.class);
           // A receiver's context isn't an activity, so starting one needs a new task.
           in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           context.startActivity(in);
       }
}
