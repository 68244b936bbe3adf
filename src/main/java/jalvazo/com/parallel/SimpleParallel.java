/*
 * Feeds Parallel the elements of an array in array order; a null array gives null items, so
 * forEach returns null.
 */
package jalvazo.com.parallel;

import java.util.Arrays;
import java.util.List;

/**
 * A Parallel over the items of an array.
 */
public class SimpleParallel<A, B> extends Parallel<A, B> {

    private final List<A> items;

    public SimpleParallel(A[] items) {
        super();
        // Arrays.asList is backed by the array, so later changes to its elements show up here.
        this.items = items == null ? null : Arrays.asList(items);
    }

    @Override
    protected List<A> items() {
        return this.items;
    }
}
