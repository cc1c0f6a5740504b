package app.core;

/**
 * Receives the values of a Source; the subscribe hook may replace it.
 *
 * @param <T> the value type
 */
public interface Subscriber<T> {

}
