// Stand-in for the IM library's module manager (io.rong.imlib.ModuleManager): keeps the message
// routers that incoming messages are offered to.
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {

    private static final List<MessageRouter> routers = new CopyOnWriteArrayList<>();

    public interface MessageRouter {
        /** Returns true when the router handled the message. */
        boolean onReceived(Message msg, int left, boolean offline, int offset);
    }

    public static void addMessageRouter(MessageRouter router) {
        if (router != null) {
            routers.add(router);
        }
    }

    /** Offers the message to the routers in the order added, until one handles it. */
    static boolean route(Message msg, int left, boolean offline, int offset) {
        for (MessageRouter router : routers) {
            if (router.onReceived(msg, left, offline, offset)) {
                return true;
            }
        }
        return false;
    }

    static void clear() {
        routers.clear();
    }
}
