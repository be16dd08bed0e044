/*
 * Provides one shared coroutine exception handler that logs an uncaught failure through Logger and
 * then throws it again, wrapped in a RuntimeException.
 */
package app.coroutine;

import kotlinx.coroutines.CoroutineExceptionHandler;

import core.Logger;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class CoroutineErrors {
    public static final CoroutineErrors INSTANCE = new CoroutineErrors();

    /**
     * The handler is registered under CoroutineExceptionHandler.Key, so adding it to a coroutine
     * context replaces any other exception handler already in that context.
     */
    public static final CoroutineExceptionHandler exceptionHandler = new ExceptionHandler(CoroutineExceptionHandler.Key);

    private CoroutineErrors() {
    }

    /** Logs an uncaught coroutine exception and rethrows it. */
    private static final class ExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
        ExceptionHandler(CoroutineExceptionHandler.Key key) {
            super(key);
        }

        @Override
        public void handleException(CoroutineContext context, Throwable th) {
            Logger.error(th);
            // Wrapping lets any Throwable leave through this unchecked signature, so the failure
            // still propagates after it has been logged.
            throw new RuntimeException(th);
        }
    }
}
