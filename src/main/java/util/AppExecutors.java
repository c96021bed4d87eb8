package util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The app's background thread, for work that must not run on the main thread. */
public class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();
    private final Executor background = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor background() {
        return background;
    }
}
