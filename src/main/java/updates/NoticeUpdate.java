package updates;

import noticelist.Notice;

/**
 * What NoticesRepository tells its observers: the notice that has just arrived.
 */
public class NoticeUpdate {
    public final Notice notice;

    public NoticeUpdate(Notice notice) {
        this.notice = notice;
    }
}
