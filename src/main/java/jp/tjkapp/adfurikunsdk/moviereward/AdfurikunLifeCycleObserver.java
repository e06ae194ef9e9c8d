/*
 * Subclasses implement all five callbacks, and the activity and className fields hold which
 * activity they follow.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * Receives the lifecycle events of its activity through AdfurikunSdk.
 */
abstract class AdfurikunLifeCycleObserver {
    protected Activity activity;
    protected String className;

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();
}
