package flags;

/** Facts about the saved areas as a whole, worked out by the main screen each time it loads them. */
public class ZoneFlags {
    private static final ZoneFlags instance = new ZoneFlags();

    /** True when one of the areas is supplied by the City of Cape Town. */
    public boolean capeTownSelected = false;

    public static ZoneFlags get() {
        return instance;
    }

    public void reset() {
        capeTownSelected = false;
    }
}
