// Stand-in for the Parse push service (not served by any registry in this form): keeps the subscribed
// channels in SharedPreferences; no push server is reached. A push reaches the app as a broadcast
// ACTION_PUSH with the extras com.parse.Channel and com.parse.Data (JSON).
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class PushService {

    public static final String ACTION_PUSH = "com.parse.push.intent.RECEIVE";

    private static final String PREFS_NAME = "com.parse.PushService";
    private static final String KEY_CHANNELS = "channels";

    private PushService() {
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
        Set<String> channels = getChannels(context);
        channels.add(channel);
        saveChannels(context, channels);
    }

    public static void unsubscribe(Context context, String channel) {
        Set<String> channels = getChannels(context);
        channels.remove(channel);
        saveChannels(context, channels);
    }

    private static Set<String> getChannels(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new HashSet<String>(prefs.getStringSet(KEY_CHANNELS, new HashSet<String>()));
    }

    private static void saveChannels(Context context, Set<String> channels) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_CHANNELS, channels).commit();
    }
}
