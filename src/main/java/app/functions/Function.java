package app.functions;

/**
 * A function that takes one value and returns another, and may throw.
 *
 * @param <T> the input type
 * @param <R> the output type
 */
public interface Function<T, R> {
    R apply(T t) throws Throwable;
}
