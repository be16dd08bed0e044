/*
 * Gives access, through a singleton, to one static ThreadLocal holding a RequestState, so each
 * thread reads and sets its own value.
 */
package app.context;

import state.RequestState;

public final class ThreadLocalHolder {
  public static final ThreadLocalHolder INSTANCE = new ThreadLocalHolder();

  private static final ThreadLocal<RequestState> threadLocal = new ThreadLocal<>();

  private ThreadLocalHolder() {}

  public final ThreadLocal<RequestState> getThreadLocal() {
    return threadLocal;
  }
}
