/*
 * Checks ExceptionHelper.propagate's three cases: an Error is rethrown as is, a RuntimeException
 * is returned unchanged, and a checked exception comes back wrapped with the original as its
 * cause.
 */
package app.util.errors;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

public class ExceptionHelperTest {
    @Test
    public void propagateThrowsErrorsReturnsRuntimeExceptionsWrapsChecked() {
        AssertionError error = new AssertionError("bug");
        try {
            ExceptionHelper.propagate(error);
            fail();
        } catch (AssertionError e) {
            assertSame(error, e);
        }
        IllegalStateException runtime = new IllegalStateException();
        assertSame(runtime, ExceptionHelper.propagate(runtime));
        IOException checked = new IOException();
        assertSame(checked, ExceptionHelper.propagate(checked).getCause());
    }
}
