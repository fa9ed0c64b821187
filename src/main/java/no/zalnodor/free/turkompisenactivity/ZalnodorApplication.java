package no.zalnodor.free.turkompisenactivity;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

/**
 * The app's Application. It opens the database of the ORM once, before any screen reads it.
 */
public class ZalnodorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
