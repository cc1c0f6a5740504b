package app.exceptions;

/**
 * Signals a bug: more values arrived than were requested. ReactivePlugins.onError delivers it unwrapped.
 */
public final class OverflowException extends RuntimeException {

}
