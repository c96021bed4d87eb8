package controller;

import java.util.ArrayList;
import java.util.List;

/**
 * The controllers of the screen that is open, so that one controller can drive another (the
 * suburb search sets the feedback and progress controllers). A screen registers its controllers
 * in onCreate and unregisters them in onDestroy.
 */
public class ControllerRegistry {
    private static final List<Controller> controllers = new ArrayList<>();

    public static synchronized Controller register(Controller controller) {
        controllers.add(controller);
        return controller;
    }

    public static synchronized void unregister(Controller controller) {
        controllers.remove(controller);
    }

    /** The controller of this type registered last, or null when none is registered. */
    public static synchronized <T extends Controller> T lookup(Class<T> type) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (type.isInstance(controllers.get(i)))
                return type.cast(controllers.get(i));
        }
        return null;
    }
}
