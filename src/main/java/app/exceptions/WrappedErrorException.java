package app.exceptions;

/**
 * Wraps an error that is not a bug type before ReactivePlugins.onError delivers it; the original is
 * the cause.
 */
public final class WrappedErrorException extends IllegalStateException {

    public WrappedErrorException(Throwable cause) {
        super(cause);
    }
}
