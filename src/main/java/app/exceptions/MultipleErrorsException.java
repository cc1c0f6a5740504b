package app.exceptions;

/**
 * Signals a bug: several errors occurred together. ReactivePlugins.onError delivers it unwrapped.
 */
public final class MultipleErrorsException extends RuntimeException {

}
