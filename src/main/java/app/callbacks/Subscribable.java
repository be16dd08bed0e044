/*
 * Contract for adding and removing no-argument Kotlin callbacks that return Unit.
 */
package app.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Subscribable {
  void addListener(Function0<Unit> listener);

  void removeListener(Function0<Unit> listener);
}
