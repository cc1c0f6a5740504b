package app.core;

/**
 * A source of values that subscribers subscribe to; the plugin hooks receive and return it.
 *
 * @param <T> the value type
 */
public interface Source<T> {

}
