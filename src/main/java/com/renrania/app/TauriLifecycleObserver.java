/*
 * A lifecycle observer that TauriActivity.onCreate attaches, so its callbacks follow that
 * activity's resume, pause and stop events. Each callback reads the shared PluginManager.plugins
 * map and visits its handles in turn.
 */
package com.renrania.app;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;

/**
 * Each callback walks the handles in PluginManager.plugins at the moment the event arrives, so
 * plugins added later are included.
 */
public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
  @Override
  public final void onResume(LifecycleOwner owner) {
    // values() is a view backed by the map, so the walk follows the map's current contents.
    Iterator<PluginHandle> iterator = PluginManager.plugins.values().iterator();
    while (iterator.hasNext()) {
      Plugin plugin = iterator.next().plugin;
    }
  }

  @Override
  public final void onPause(LifecycleOwner owner) {
    Iterator<PluginHandle> iterator = PluginManager.plugins.values().iterator();
    while (iterator.hasNext()) {
      Plugin plugin = iterator.next().plugin;
    }
  }

  @Override
  public final void onStop(LifecycleOwner owner) {
    Iterator<PluginHandle> iterator = PluginManager.plugins.values().iterator();
    while (iterator.hasNext()) {
      Plugin plugin = iterator.next().plugin;
    }
  }
}
