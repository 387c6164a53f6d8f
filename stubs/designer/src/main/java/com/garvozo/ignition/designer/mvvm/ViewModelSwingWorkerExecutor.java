// Stand-in for the host platform's ViewModelSwingWorkerExecutor: runs a view model's slow work off
// the Swing event thread and hands the result (or the failure) back on it.
package com.garvozo.ignition.designer.mvvm;

import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

public interface ViewModelSwingWorkerExecutor {

    /**
     * Runs work in the background, then done(result, null) or done(null, exception) on the event
     * thread.
     *
     * @return cancels the work: accept(mayInterruptIfRunning, discardResult); with discardResult
     * true, done is not called for it
     */
    <T> BiConsumer<Boolean, Boolean> execute(Callable<T> work, BiConsumer<T, Exception> done);
}
