/*
 * Runs one of two web view tasks, chosen by taskId. Task 0 measures how far the system bars and
 * display cutout overlap the web view inside its container. It sends the result as JSON to the
 * observer's callback only when the measurement has changed. Any other id makes the web app
 * navigate client-side to its transfers page.
 */
package com.renrania.app;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

public final class WebViewTaskRunnable implements Runnable {
  public final int taskId;
  public final Object target;

  public WebViewTaskRunnable(int taskId, Object target) {
    this.taskId = taskId;
    this.target = target;
  }

  @Override
  public final void run() {
    try {
      switch (this.taskId) {
        // report the web view's insets to the callback when they change
        case 0: {
          LayoutInsetsObserver observer = (LayoutInsetsObserver) this.target;
          // The flag is cleared before any early return below, so it reads false after every run,
          // whatever path the run takes.
          observer.scheduled = false;
          View view = observer.webView;
          View root = observer.container;
          if (!observer.disposed) {
            // A detached or zero-size view has no meaningful location or insets, so no report is
            // sent for it.
            if (view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0) {
              WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(view);
              if (windowInsets == null) {
                return;
              }
              // system bars and display cutout
              Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
              int[] location = new int[2];
              int[] rootLocation = new int[2];
              view.getLocationInWindow(location);
              root.getLocationInWindow(rootLocation);
              // This is the web view's horizontal offset inside the container. Subtracting it
              // turns window insets into overlap with the view itself.
              int offsetX = location[0] - rootLocation[0];
              int width = view.getWidth();
              int rootWidth = root.getWidth();
              // The result is clamped to 0..width. Example: insets.left 80, offsetX 30 and width
              // 1000 give 50.
              Integer left = Math.min(Math.max(insets.left - offsetX, 0), width);
              // This measures how far the view's right edge passes the container's right edge
              // minus the inset. Example: offsetX 0, width 1000, rootWidth 1080 and insets.right
              // 120 give 1000 - 960 = 40.
              Integer right = Math.min(Math.max(offsetX + width - (rootWidth - insets.right), 0), width);
              int offsetY = location[1] - rootLocation[1];
              int height = view.getHeight();
              int rootHeight = root.getHeight();
              Integer top = Math.min(Math.max(insets.top - offsetY, 0), height);
              Integer bottom = Math.min(Math.max(offsetY + height - (rootHeight - insets.bottom), 0), height);
              // The snapshot acts as the change key. A repeated layout with identical geometry
              // sends nothing.
              String snapshot = TextUtils.join(",", new Integer[]{left, right, top, bottom, view.getWidth(), view.getHeight()});
              if (!snapshot.equals(observer.lastSnapshot)) {
                observer.lastSnapshot = snapshot;
                // The sequence number only goes up when a message is actually sent. The generation
                // value is copied from the observer unchanged.
                String json = new JSONObject().put("generation", observer.generation).put("sequence", ++observer.sequence).put("valid", true).put("left", left.intValue()).put("right", right.intValue()).put("top", top.intValue()).put("bottom", bottom.intValue()).put("width", view.getWidth()).put("height", view.getHeight()).toString();
                observer.callback.invoke(json);
                return;
              }
            }
          }
          return;
        }
        // navigate the web app to the transfers page
        default: {
          WebView webView = (WebView) this.target;
          // pushState changes the URL without a page load, and the dispatched popstate event lets
          // the page's router react as if navigation had happened.
          webView.evaluateJavascript("window.history.pushState({}, '', '/transfers'); window.dispatchEvent(new PopStateEvent('popstate'));", null);
          return;
        }
      }
    } catch (Throwable thrown) {
      // JSONObject.put declares JSONException, and this keeps run() within Runnable's signature.
      throw rethrowUnchecked(thrown);
    }
  }

  // rethrows checked exceptions (such as JSONException) without wrapping them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // Generic casts are erased at runtime, so this throws the original object as is and never
    // returns normally.
    throw (T) thrown;
  }
}
