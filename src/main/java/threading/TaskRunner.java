package threading;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class TaskRunner {
    /**
     * Starts a thread with the given name and daemon flag that runs block. defaults is the bitmask
     * of the arguments that Kotlin's thread() leaves at their defaults; daemon and name agree with it.
     */
    public static Thread startThread(boolean daemon, String name, Function0 block, int defaults) {
        return ThreadsKt.thread(true, daemon, null, name, -1, block);
    }
}
