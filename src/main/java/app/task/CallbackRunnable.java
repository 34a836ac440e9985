/*
 * Runnable that invokes a stored Kotlin callback, for posting that callback onto an executor.
 */
package app.task;

public final class CallbackRunnable implements Runnable {
    public final kotlin.jvm.functions.Function0 callback;
    public final int kind;

    public CallbackRunnable(kotlin.jvm.functions.Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    public final void run() {
        // Every kind takes the same path, including the 0 and 1 that ConfigFetchCallback passes.
        switch (kind) {
            case 0:
            default:
                this.callback.invoke();
                return;
        }
    }
}
