/*
 * Static long-arithmetic and collection helpers. e, l and k return exact sums, differences and
 * products, throwing ArithmeticException on overflow. i and j give floor-style modulo and
 * division. f and g build immutable values that reject nulls, h installs a value into a field only
 * while it is null, and the first four methods pair two consumers after null-checking the second.
 */
package j$.com.android.tools.r8;

import j$.util.Objects;
import j$.util.concurrent.t;
import j$.util.function.b;
import j$.util.function.d;
import j$.util.function.g;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import sun.misc.Unsafe;

public abstract class a
{
    /**
     * Only the second consumer is null-checked here; the first is passed on as given.
     */
    public static b b(DoubleConsumer first, DoubleConsumer second) {
        Objects.requireNonNull(second);
        return new b(first, second);
    }

    public static d c(IntConsumer first, IntConsumer second) {
        Objects.requireNonNull(second);
        return new d(first, second);
    }

    public static g d(LongConsumer first, LongConsumer second) {
        Objects.requireNonNull(second);
        return new g(first, second);
    }

    public static t a(BiConsumer first, BiConsumer second) {
        Objects.requireNonNull(second);
        return new t(1, first, second);
    }

    /**
     * Overflow makes the result's sign differ from both operands; Long.MAX_VALUE + 1 wraps to
     * Long.MIN_VALUE, both XORs go negative and it throws.
     */
    public static long e(long x, long y) {
        long result = x + y;
        if (((x ^ result) & (y ^ result)) < 0) {
            throw new ArithmeticException();
        }
        return result;
    }

    public static AbstractMap.SimpleImmutableEntry f(String name, String value) {
        return new AbstractMap.SimpleImmutableEntry(Objects.requireNonNull(name),
                Objects.requireNonNull(value));
    }

    /**
     * Each element is null-checked while copying, so a null element throws NullPointerException;
     * the copy is returned read-only.
     */
    public static List g(Object[] elements) {
        List result = new ArrayList(elements.length);
        for (Object element : elements)
            result.add(Objects.requireNonNull(element));
        return Collections.unmodifiableList(result);
    }

    /**
     * Retries only while the field is still null, so a failed compare-and-swap is tried again;
     * once another value is present it returns false.
     */
    public static boolean h(Unsafe unsafe, Object obj, long offset, Object newObject) {
        do {
            boolean swapped = unsafe.compareAndSwapObject(obj, offset, null, newObject);
            if (swapped) return true;
        } while (unsafe.getObject(obj, offset) == null);
        return false;
    }

    /**
     * (x ^ y) >> 63 | 1 is -1 when signs differ and 1 otherwise; i(-7, 3): -7 % 3 = -1, signs
     * differ, so 2 is returned. A zero y throws ArithmeticException.
     */
    public static long i(long x, long y) {
        long r = x % y;
        if (r == 0L) return 0L;

        // if the signs are different and modulo not zero, add divisor to result
        if ((((x ^ y) >> 63) | 1L) <= 0L)
            r += y;
        return r;
    }

    /**
     * j(-7, 3): -7 / 3 = -2, remainder -1 is nonzero and signs differ, so the floor -3 is
     * returned.
     */
    public static long j(long x, long y) {
        long r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x - y * r == 0L) || (((x ^ y) >> 63) | 1L) >= 0L)
            return r;
        return r - 1L;
    }

    /**
     * Over 65 combined leading bits means the product fits; at 64 or 65 it is checked by dividing
     * back. Negative x with y = Long.MIN_VALUE is rejected because MIN_VALUE / -1 would pass that
     * check.
     */
    public static long k(long x, long y) {
        int leadingZeros = Long.numberOfLeadingZeros(x) + Long.numberOfLeadingZeros(~x) +
                Long.numberOfLeadingZeros(y) + Long.numberOfLeadingZeros(~y);
        if (leadingZeros > 65)
            return x * y;
        if (leadingZeros >= 64
                && (x >= 0L | y != Long.MIN_VALUE)) {
            long result = x * y;
            if (x == 0L || result / x == y)
                return result;
        }
        throw new ArithmeticException();
    }

    public static long l(long x, long y) {
        long r = x - y;

        // Overflow needs operands of opposite sign and a result whose sign differs from x;
        // Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE and throws.
        if (((x ^ y) & (x ^ r)) < 0L) {
            throw new ArithmeticException();
        }
        return r;
    }
}
