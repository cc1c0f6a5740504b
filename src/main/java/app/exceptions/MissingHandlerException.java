package app.exceptions;

/**
 * Signals a bug: an error reached a subscriber that has no error handler. ReactivePlugins.onError delivers it unwrapped.
 */
public final class MissingHandlerException extends RuntimeException {

}
