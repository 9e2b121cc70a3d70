/*
 * Forwards every global layout pass of the watched view tree to the LayoutInsetsObserver by
 * calling its scheduleUpdate.
 */
package com.renrania.app;

import android.view.ViewTreeObserver;

public final class InsetsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final LayoutInsetsObserver observer;

  public InsetsLayoutListener(LayoutInsetsObserver observer) {
    this.observer = observer;
  }

  @Override
  public final void onGlobalLayout() {
    this.observer.scheduleUpdate();
  }
}
