/*
 * Runs one of two actions on the activity, chosen by taskId. 0 closes the activity and removes its
 * task; any other value shows a long toast and asks again for the notification permission.
 */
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
    switch (this.taskId) {
      case 0: {
        this.activity.finishAndRemoveTask();
        return;
      }
      // explain and ask again for the notification permission
      default: {
        Toast.makeText(this.activity, this.activity.getString(R.string.background_work_processing), Toast.LENGTH_LONG).show();
        // The answer comes back to the activity's permission-result callback tagged with request
        // code 4040.
        ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 4040);
      }
    }
  }
}
