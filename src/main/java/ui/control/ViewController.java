package ui.control;

import android.view.View;

import catalog.CreateItem;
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

  /** The create row's item, or null. */
  CreateItem getCreateItem();
  /** The create row's actions: create, try, the row itself. */
  void onCreate();
  void onTrial();
  void onItem();
  void showButtons(View buttons);
  void hideButtons();
}
