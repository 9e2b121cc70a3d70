/*
 * Forwards each lifecycle event of its owner to the matching static call on Rust. Creation makes
 * two calls, create and then wryCreate, in that order.
 */
package com.renrania.app;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
  /**
   * The observer holds no state, so this one shared instance can be added to any lifecycle.
   */
  public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();
  @Override
  public final void onResume(LifecycleOwner owner) {
    Rust.resume();
  }
  @Override
  public final void onCreate(LifecycleOwner owner) {
    Rust.create();
    Rust.wryCreate();
  }
  @Override
  public final void onPause(LifecycleOwner owner) {
    Rust.pause();
  }
  @Override
  public final void onStart(LifecycleOwner owner) {
    Rust.start();
  }
  @Override
  public final void onStop(LifecycleOwner owner) {
    Rust.stop();
  }
}
