/*
 * Holds one eagerly made instance shared by the whole process. init() records the activity and its
 * application, and registers the lifecycle callbacks with any application it has not registered
 * with before. Those callbacks pass each activity event on to the observers whose activity is the
 * event's activity. AdfurikunMovieReward adds its observer after calling init() and removes it on
 * destroy.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide SDK state: the application, the current activity, and the lifecycle observers.
 */
class AdfurikunSdk {
    private static final AdfurikunSdk instance = new AdfurikunSdk();

    ApplicationInfo appInfo;
    Context appContext;
    Activity currentActivity;
    private Application registeredApplication;
    private final List<AdfurikunLifeCycleObserver> observers = new ArrayList<>();

    static AdfurikunSdk getInstance() {
        return instance;
    }

    /**
     * Called from each AdfurikunMovieReward constructor. A later call with an activity of the same
     * application only updates the activity, context and info, because the callbacks are
     * registered once per Application object.
     */
    static synchronized void init(Activity activity) {
        instance.currentActivity = activity;
        instance.appContext = activity.getApplicationContext();
        instance.appInfo = activity.getApplicationInfo();
        Application application = activity.getApplication();
        if (instance.registeredApplication != application) {
            application.registerActivityLifecycleCallbacks(instance.callbacks);
            instance.registeredApplication = application;
        }
    }

    /**
     * Adding the same observer twice keeps one entry, so it hears each event once.
     */
    synchronized void addLifeCycleObserver(AdfurikunLifeCycleObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    synchronized void removeLifeCycleObserver(AdfurikunLifeCycleObserver observer) {
        observers.remove(observer);
    }

    /**
     * Returns a copy made under the lock. An observer can then remove itself while it is being
     * called (onDestroy leads to removeLifeCycleObserver) without breaking the loop over the
     * shared list.
     */
    private synchronized List<AdfurikunLifeCycleObserver> observersOf(Activity activity) {
        List<AdfurikunLifeCycleObserver> list = new ArrayList<>();
        for (AdfurikunLifeCycleObserver observer : observers) {
            if (observer.activity == activity) {
                list.add(observer);
            }
        }
        return list;
    }

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (AdfurikunLifeCycleObserver observer : observersOf(activity)) {
                observer.onStart();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Updated before the observers run, so anything they start sees the resumed activity
            // as current.
            currentActivity = activity;
            for (AdfurikunLifeCycleObserver observer : observersOf(activity)) {
                observer.onResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (AdfurikunLifeCycleObserver observer : observersOf(activity)) {
                observer.onPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (AdfurikunLifeCycleObserver observer : observersOf(activity)) {
                observer.onStop();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (AdfurikunLifeCycleObserver observer : observersOf(activity)) {
                observer.onDestroy();
            }
        }
    };
}
