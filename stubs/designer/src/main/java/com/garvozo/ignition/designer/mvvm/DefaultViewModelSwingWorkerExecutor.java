// Stand-in for the host platform's DefaultViewModelSwingWorkerExecutor: each piece of work runs on
// its own SwingWorker.
package com.garvozo.ignition.designer.mvvm;

import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import javax.swing.SwingWorker;

public class DefaultViewModelSwingWorkerExecutor implements ViewModelSwingWorkerExecutor {

    @Override
    public <T> BiConsumer<Boolean, Boolean> execute(Callable<T> work, BiConsumer<T, Exception> done) {
        var discard = new boolean[1];
        SwingWorker<T, Void> worker = new SwingWorker<>() {
            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                if (discard[0]) {
                    return;
                }
                T result;
                try {
                    result = get();
                } catch (Exception e) {
                    done.accept(null, e);
                    return;
                }
                done.accept(result, null);
            }
        };
        worker.execute();
        return (mayInterruptIfRunning, discardResult) -> {
            discard[0] = discardResult;
            worker.cancel(mayInterruptIfRunning);
        };
    }
}
