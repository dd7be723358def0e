/* Stand-in for the TDES server's access to the publish session held by the publishing thread. */
package com.pellarex.tdes.handlers.publisher.delegate;

public class PublishSessionAccessor {
    private static final ThreadLocal<PublishSession> SESSION = new ThreadLocal<PublishSession>();

    public static PublishSession getSession() {
        return SESSION.get();
    }

    /** Called by the server on the thread that runs the publish. */
    public static void setSession(PublishSession session) {
        SESSION.set(session);
    }
}
