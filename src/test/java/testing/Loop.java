package testing;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.pelvito.Dispatcher;
import net.pelvito.TimedTask;

/** Runs a job on a dispatcher's loop thread, where the network code expects its calls. */
public final class Loop {
    private Loop() {
    }

    public static <T> T run(Dispatcher dispatcher, Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        dispatcher.schedule(new TimedTask() {
            protected void execute() {
                try {
                    result.complete(job.call());
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            }

            protected boolean handleError(Exception e) {
                return false;
            }
        }, 0);
        return result.get(10, TimeUnit.SECONDS);
    }
}
