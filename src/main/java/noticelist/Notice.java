package noticelist;

/**
 * One notice sent to the push topic "notice": its title and message, and when it arrived (epoch
 * milliseconds).
 */
public class Notice {
    public final String title;
    public final String message;
    public final long time;

    public Notice(String title, String message, long time) {
        this.title = title;
        this.message = message;
        this.time = time;
    }
}
