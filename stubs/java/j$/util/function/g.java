/* Stands in for Android's desugared runtime: LongConsumer.andThen's composite. */
package j$.util.function;

import java.util.function.LongConsumer;

public final class g implements LongConsumer {
    private final LongConsumer first, second;

    public g(LongConsumer first, LongConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(long value) {
        first.accept(value);
        second.accept(value);
    }
}
