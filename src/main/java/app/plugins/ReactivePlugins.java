/*
 * Holds replaceable global hooks that intercept source assembly and subscription, plus a handler
 * for errors that cannot be delivered anywhere else. Each hook is read once into a local before
 * use, so a concurrent reset between the null check and the call cannot cause a
 * NullPointerException. With no hook set, the input is returned unchanged. Failures inside hooks
 * are rethrown through ExceptionHelper.propagate. onError wraps non-bug errors, hands them to
 * errorHandler, and otherwise falls back to the current thread's uncaught exception handler.
 */
package app.plugins;

import app.core.Source;
import app.core.Subscriber;
import app.exceptions.MissingHandlerException;
import app.exceptions.MultipleErrorsException;
import app.exceptions.OverflowException;
import app.exceptions.WrappedErrorException;
import app.functions.BiFunction;
import app.functions.Consumer;
import app.functions.Function;
import app.util.errors.ExceptionHelper;

/**
 * Utility class to hold the handlers for certain platform or 3rd party operations so one
 * can override the base behavior.
 */
public final class ReactivePlugins {

    /**
     * Volatile so that a hook set on one thread is seen when sources are assembled on other
     * threads; null means onAssembly returns each source as given.
     */
    static volatile Function
            <? super Source, ? extends Source> observableAssemblyHook;

    /**
     * Receives each error passed to onError, after any wrapping; if it is null or throws, the
     * error goes to the current thread's uncaught exception handler instead.
     */
    public static volatile Consumer
            <? super Throwable> errorHandler;

    public static volatile boolean debugEnabled = false;

    /**
     * Given the source and the incoming subscriber, returns the subscriber that is actually used;
     * null leaves the subscriber unchanged.
     */
    static volatile BiFunction
            <? super Source, ? super Subscriber, ? extends Subscriber>
            subscribeHook;

    // ------------------------------------------------------------------
    // assembly tracking
    // ------------------------------------------------------------------

    /**
     * Called when a source is assembled.
     *
     * @param source the original source.
     * @return the source to continue with
     */
    public static <T> Source<T> onAssembly(final Source<T> source) {
        Function<? super Source, ? extends Source> f = observableAssemblyHook;
        if (f != null) {
            return (Source<T>)applyFunction(f, source);
        }
        return source;
    }

    public static <T> Subscriber<? super T>
    onSubscribe(Source<T> source,
                Subscriber<? super T> subscriber) {
        BiFunction<? super Source, ? super Subscriber, ? extends Subscriber> f = subscribeHook;
        if (f != null) {
            return (Subscriber<? super T>)applyBiFunction(f, source, subscriber);
        }
        return subscriber;
    }

    /**
     * An Error thrown by the hook is rethrown as is, a RuntimeException is rethrown unchanged, and
     * a checked exception is wrapped in a new RuntimeException.
     */
    private static <T, U, R> R applyBiFunction(BiFunction<T, U, R> f, T x, U y) {
        try {
            return f.apply(x, y);
        } catch (Throwable ex) {
            throw ExceptionHelper.propagate(ex);
        }
    }

    private static <T, R> R applyFunction(Function<T, R> f, T x) {
        try {
            return f.apply(x);
        } catch (Throwable ex) {
            throw ExceptionHelper.propagate(ex);
        }
    }

    // ------------------------------------------------------------------
    // error handling
    // ------------------------------------------------------------------

    /**
     * Reports an error to the error handler, or else to the current thread's
     * uncaught exception handler.
     *
     * @param error the error, wrapped unless it signals a bug
     */
    public static void onError(Throwable error) {
        Consumer err = errorHandler;
        // A null error is replaced by a NullPointerException, which counts as a bug, so it is not
        // wrapped.
        if (error == null) {
            error = ExceptionHelper.nullPointerException("onError called with a null Throwable.");
        } else {
            // For example, an IOException becomes a WrappedErrorException around it, while an
            // IllegalStateException passes through unwrapped.
            if (!isBugException(error)) {
                error = new WrappedErrorException(error);
            }
        }
        if (err != null) {
            try {
                err.accept(error);
                return;
            } catch (Throwable pluginError) {
                pluginError.printStackTrace();
                sendToUncaughtHandler(pluginError);
            }
        }

        error.printStackTrace();
        sendToUncaughtHandler(error);
    }

    /**
     * Subclasses of these types also match, since each check uses instanceof.
     */
    private static boolean isBugException(Throwable error) {
        if (error instanceof MissingHandlerException) {
            return true;
        }
        if (error instanceof OverflowException) {
            return true;
        }
        if (error instanceof IllegalStateException) {
            return true;
        }
        if (error instanceof NullPointerException) {
            return true;
        }
        if (error instanceof IllegalArgumentException) {
            return true;
        }
        if (error instanceof MultipleErrorsException) {
            return true;
        }
        return false;
    }

    private static void sendToUncaughtHandler(Throwable error) {
        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, error);
    }
}
