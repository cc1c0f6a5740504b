package app.util.errors;

/**
 * Utility methods to help dealing with Exceptions.
 *
 */
public final class ExceptionHelper {

    /**
     * Shared throwable without a stack trace, meaning that no further exceptions follow.
     */
    public static final Throwable NO_FURTHER_EXCEPTIONS =
            new NoFurtherExceptions();

    /**
     * Creates a NullPointerException whose message notes that null values are not allowed.
     *
     * @param error the message start
     * @return NullPointException
     */
    public static NullPointerException nullPointerException(final String error) {
        return new NullPointerException(error
                + " Null values are generally not allowed in 3.x operators and sources.");
    }

    /**
     * Throws the given Throwable if it is an Error, returns it if it is a RuntimeException,
     * and otherwise wraps it in a new RuntimeException.
     *
     * @param aThrowable the exception/error to rethrow
     */
    public static RuntimeException propagate(final Throwable aThrowable) {
        // Errors are thrown here instead of being returned. A caller writing "throw propagate(t)"
        // therefore rethrows the original Error unchanged.
        if (aThrowable instanceof Error) {
            throw (Error)aThrowable;
        }
        if (aThrowable instanceof RuntimeException) {
            return (RuntimeException)aThrowable;
        }
        // Checked throwables cannot be thrown unchecked, so they are wrapped, with the original
        // kept as the cause.
        return new RuntimeException(aThrowable);
    }


    /**
     * Extends Throwable rather than Exception. It is used only through the shared
     * NO_FURTHER_EXCEPTIONS instance.
     */
    static final class NoFurtherExceptions extends Throwable {

        NoFurtherExceptions() {
            super("No further exceptions");
        }

        /**
         * Skipping stack capture means the single instance built at class load carries no trace of
         * whichever thread first touched this class.
         */
        @Override
        public final Throwable fillInStackTrace() {
            // this is a singleton without stacktrace
            return this;
        }
    }

}
