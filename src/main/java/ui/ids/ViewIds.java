/*
 * Re-exports three view IDs from the generated R class as constants, so other code can refer to
 * them through this class.
 */
package ui.ids;

import yo.app.R;

/**
 * IDs for Views.
 */
public final class ViewIds {
  
  
  // -- PROPERTIES --------------------------------------------------------------------------------
  
  public static final int ID_FIRST = R.id.id_first;
  public static final int ID_SECOND = R.id.id_second;
  public static final int ID_THIRD = R.id.id_third;
}
