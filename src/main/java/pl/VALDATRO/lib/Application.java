package pl.VALDATRO.lib;

import android.content.Context;

import java.util.UUID;

/**
 * The app's application class: it works out which state the app is in from the stored settings.
 */
public class Application extends android.app.Application {

    public enum ApplicationState { ReadyToUse, Demo, WaitingForCode }

    private static Application instance;
    private ApplicationState state;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Demo mode, or no server address, gives Demo; an address without a code WaitingForCode.
     */
    public void setApplicationStateInternal(Context context) {
        if (PrefManager.getDemo(context) || PrefManager.isEmpty(PrefManager.getURL(context))) {
            state = ApplicationState.Demo;
        } else if (PrefManager.isEmpty(PrefManager.getCode(context))) {
            state = ApplicationState.WaitingForCode;
        } else {
            state = ApplicationState.ReadyToUse;
        }
    }

    public ApplicationState getApplicationState() {
        return state;
    }

    /**
     * This install's id, made once and kept in the preferences.
     */
    public static String getUUID(Context context) {
        String uuid = PrefManager.prefs(context).getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PrefManager.put(context, "uuid", uuid);
        }
        return uuid;
    }
}
