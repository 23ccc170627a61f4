package com.solrenix.freeplayconnect;

import android.app.Application;

import com.solrenix.freeplayconnect.ui.UIModule;

import dagger.ObjectGraph;

/**
 * The app: holds the Dagger object graph that the activities, views and controllers inject
 * themselves from.
 */
public class MicrofaderApplication extends Application {
    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once, before any activity or view injects itself.
        objectGraph = ObjectGraph.create(new UIModule(this), new MicrofaderModule(this));
    }

    /**
     * The object's class must be listed in a module's injects, or Dagger refuses it.
     */
    public void inject(Object object) {
        objectGraph.inject(object);
    }
}
