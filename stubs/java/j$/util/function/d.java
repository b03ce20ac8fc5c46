/* Stands in for Android's desugared runtime: IntConsumer.andThen's composite. */
package j$.util.function;

import java.util.function.IntConsumer;

public final class d implements IntConsumer {
    private final IntConsumer first, second;

    public d(IntConsumer first, IntConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(int value) {
        first.accept(value);
        second.accept(value);
    }
}
