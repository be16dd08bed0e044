package app.callbacks;

import functions.Function0;
import values.UnitValue;

/**
 * Registers a callback that takes no arguments and returns a unit value.
 */
public interface Subscribable {
  void addListener(Function0<UnitValue> listener);

  void removeListener(Function0<UnitValue> listener);
}
