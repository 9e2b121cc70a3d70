package com.renrania.app;

import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public final class ActivityTaskRunnable implements Runnable {
  public final int taskId;
  public final MainActivity activity;

  public ActivityTaskRunnable(MainActivity activity, int taskId) {
    this.taskId = taskId;
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Any taskId other than 0 takes the permission branch.
    switch (this.taskId) {
      case 0: {
        MainActivity activity = this.activity;
        activity.finishAndRemoveTask();
        return;
      }
      // explain and ask again for the notification permission
      default: {
        MainActivity activity2 = this.activity;
        Toast.makeText(activity2, activity2.getString(2131755181), 1).show();
        // Request code 4040 identifies this request when the permission result comes back.
        ActivityCompat.requestPermissions(activity2, new String[]{"android.permission.POST_NOTIFICATIONS"}, 4040);
      }
    }
  }
}
