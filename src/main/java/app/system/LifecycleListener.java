package app.system;

/** Follows the lifecycle of a {@link LifecycleActivity}. */
public interface LifecycleListener {

    /**
     * Named after Activity's lifecycle callbacks; onBackground has no Activity counterpart.
     */
    void onCreate();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onBackground();

    void onDestroy();
}
