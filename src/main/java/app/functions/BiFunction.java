package app.functions;

/**
 * A function that takes two values and returns another, and may throw.
 *
 * @param <T1> the first input type
 * @param <T2> the second input type
 * @param <R> the output type
 */
public interface BiFunction<T1, T2, R> {
    R apply(T1 t1, T2 t2) throws Throwable;
}
