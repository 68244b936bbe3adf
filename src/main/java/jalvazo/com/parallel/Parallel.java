/*
 * Runs a function over the items a subclass supplies, one task per item on a fixed thread pool
 * created for that call alone. It waits for all of them and folds the results left to right with
 * the optional sum rule. The thread count starts at the CPU count from Environments and can be
 * changed before the call.
 */
package jalvazo.com.parallel;

import jalvazo.com.env.Environments;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BinaryOperator;
import java.util.function.Function;

/**
 * Applies a function to every item on a pool of threads and combines the results, in item order,
 * with the sum rule.
 */
public abstract class Parallel<A, B> {

    /**
     * The sum rule of booleans: true only when every result is true (a null result counts as
     * false).
     */
    public static BinaryOperator<Boolean> booleanAndRule() {
        // Example: results true, null, true fold to false.
        return (b1, b2) -> Boolean.TRUE.equals(b1) && Boolean.TRUE.equals(b2);
    }

    private int numThreads;

    private BinaryOperator<B> sumRule;

    protected Parallel() {
        this.numThreads = Environments.getMaxCPUs();
        this.sumRule = null;
    }

    protected abstract List<A> items();

    public void setNumThreads(int numThreads) {
        // Values below 1 become 1, so 0 gives a single thread.
        this.numThreads = Math.max(1, numThreads);
    }

    public void setSumRule(BinaryOperator<B> sumRule) {
        this.sumRule = sumRule;
    }

    /**
     * Blocks until every item is done. A function that throws gives a null result for its item.
     * Returns null without items or without a sum rule.
     */
    public B forEach(Function<A, B> function) {
        List<A> items = this.items();
        if (function == null || items == null || items.isEmpty()) {
            return null;
        }

        List<Callable<B>> tasks = new ArrayList<>();
        for (A item : items) {
            tasks.add(() -> function.apply(item));
        }

        // Never more threads than tasks: 8 threads and 3 items give a pool of 3.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(this.numThreads, tasks.size()));
        try {
            B total = null;
            boolean first = true;
            // invokeAll waits for every task and returns the futures in task order, so three
            // results r1, r2, r3 fold to rule(rule(r1, r2), r3).
            for (Future<B> future : executor.invokeAll(tasks)) {
                B result = null;
                try {
                    result = future.get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                // The first result starts the total; with one item and a rule set, that result is
                // returned as it is.
                total = first ? result : (this.sumRule == null ? null : this.sumRule.apply(total, result));
                first = false;
            }
            return this.sumRule == null ? null : total;

        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the finally block still shuts the pool
            // down.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            executor.shutdown();
        }
    }
}
