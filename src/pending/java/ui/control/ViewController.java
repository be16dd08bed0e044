package ui.control;

import android.view.View;

import data.ViewState;

/**
 * Interface for general view controllers.
 */
public interface ViewController {
  
  /**
   * Sets view to work with.
   * @param view the view.
   */
  void setView(View view);
  /**
   * Shows, hides or reports the state of the view set by setView.
   */
  void show();
  void hide();
  ViewState getState();
  void dispose();
  
  /**
   * Updates controller.
   */
  void update();
}
