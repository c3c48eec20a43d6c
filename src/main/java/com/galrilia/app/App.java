/*
 * Gives WorkManager its configuration through the application object, built with no options so
 * every setting keeps its library default.
 */
package com.galrilia.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** Starts WorkManager with its default configuration. */
public class App extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
