/*
 * Checks the static hooks of ReactivePlugins: how onError routes a failure to the installed error
 * handler or, lacking one, to the current thread's uncaught-exception handler, and how the
 * assembly and subscribe hooks may swap the object passed through. setUp captures every uncaught
 * exception in a list, each test sets the handler and hook fields directly, and tearDown clears
 * them all because they are static and would otherwise carry into later tests.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.Source;
import app.core.Subscriber;
import app.exceptions.WrappedErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReactivePluginsTest {
    private final List<Throwable> handled = new ArrayList<>();
    private final List<Throwable> uncaught = new ArrayList<>();
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() {
        Thread thread = Thread.currentThread();
        // Thread.getUncaughtExceptionHandler returns the thread group when no handler was set, so
        // null is saved in that case, which hands handling back to the group in tearDown.
        saved = thread.getUncaughtExceptionHandler() == thread.getThreadGroup() ? null : thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    @After
    public void tearDown() {
        Thread.currentThread().setUncaughtExceptionHandler(saved);
        ReactivePlugins.errorHandler = null;
        ReactivePlugins.observableAssemblyHook = null;
        ReactivePlugins.subscribeHook = null;
    }

    @Test
    public void onErrorWithHandler() {
        ReactivePlugins.errorHandler = handled::add;
        IOException checked = new IOException("disk");
        IllegalArgumentException bug = new IllegalArgumentException("bug");
        ReactivePlugins.onError(checked);
        ReactivePlugins.onError(bug);
        ReactivePlugins.onError(null);

        // Checked exceptions arrive wrapped, unchecked ones unchanged, and a null error becomes a
        // NullPointerException; the handler takes all three, so nothing reaches the thread.
        assertTrue(handled.get(0) instanceof WrappedErrorException);
        assertSame(checked, handled.get(0).getCause());
        assertSame(bug, handled.get(1));
        assertTrue(handled.get(2) instanceof NullPointerException);
        assertTrue(handled.get(2).getMessage().startsWith("onError called with a null Throwable."));
        assertTrue(uncaught.isEmpty());
    }

    @Test
    public void onErrorWithoutHandlerOrWithAThrowingOne() {
        IllegalStateException bug = new IllegalStateException("no handler");
        ReactivePlugins.onError(bug);
        // With no handler the error goes straight to the current thread's uncaught-exception
        // handler.
        assertEquals(List.of(bug), uncaught);

        uncaught.clear();
        RuntimeException boom = new RuntimeException("handler fails");
        ReactivePlugins.errorHandler = e -> {
            throw boom;
        };
        Exception error = new Exception("lost");
        ReactivePlugins.onError(error);
        // A handler that throws sends two exceptions to the thread: its own first, then a wrapper
        // around the original checked error.
        assertEquals(2, uncaught.size());
        assertSame(boom, uncaught.get(0));
        assertSame(error, uncaught.get(1).getCause());
    }

    @Test
    public void hooksReplaceSourceAndSubscriber() {
        Source<String> source = new Source<String>() { };
        Source<String> replaced = new Source<String>() { };
        Subscriber<String> subscriber = new Subscriber<String>() { };
        Subscriber<String> wrapped = new Subscriber<String>() { };
        // Without hooks both calls return their argument unchanged.
        assertSame(source, ReactivePlugins.onAssembly(source));
        assertSame(subscriber, ReactivePlugins.onSubscribe(source, subscriber));

        ReactivePlugins.observableAssemblyHook = s -> s == source ? replaced : null;
        ReactivePlugins.subscribeHook = (s, t) -> s == source && t == subscriber ? wrapped : null;
        assertSame(replaced, ReactivePlugins.onAssembly(source));
        assertSame(wrapped, ReactivePlugins.onSubscribe(source, subscriber));

        IOException checked = new IOException("hook");
        ReactivePlugins.observableAssemblyHook = s -> {
            throw checked;
        };
        try {
            ReactivePlugins.onAssembly(source);
            fail();
        } catch (RuntimeException e) {
            // A checked exception thrown inside a hook leaves onAssembly as the cause of a
            // RuntimeException.
            assertSame(checked, e.getCause());
        }
    }
}
