/*
 * Stands in for Android's desugared runtime: a lambda holder whose selector 1 is
 * BiConsumer.andThen's composite, the only form called.
 */
package j$.util.concurrent;

import java.util.function.BiConsumer;

public final class t implements BiConsumer {
    private final BiConsumer first, second;

    public t(int selector, Object first, Object second) {
        this.first = (BiConsumer) first;
        this.second = (BiConsumer) second;
    }

    @Override
    public void accept(Object a, Object b) {
        first.accept(a, b);
        second.accept(a, b);
    }
}
