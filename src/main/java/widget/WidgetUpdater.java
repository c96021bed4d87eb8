package widget;

/**
 * Brings the home-screen widget up to date with the stored stage. The app has no widget
 * (no AppWidgetProvider), so there is nothing to update.
 */
public class WidgetUpdater {

    public void update() {
    }
}
