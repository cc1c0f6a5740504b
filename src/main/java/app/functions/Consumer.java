package app.functions;

/**
 * Accepts a single value, and may throw.
 *
 * @param <T> the value type
 */
public interface Consumer<T> {
    void accept(T t) throws Throwable;
}
