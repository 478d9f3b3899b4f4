// Stand-in of the host platform (kd.bos): the thread pools; a task runs at once in the caller's thread, and its
// exception is logged, never rethrown.
package kd.bos.threads;

import kd.bos.logging.LogFactory;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPools.class).error(name, e);
        }
    }
}
