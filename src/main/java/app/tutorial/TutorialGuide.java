package app.tutorial;

import guide.BaseGuide;

/**
 * A guide that shows its hint as it starts ({@link #showGuide}) and is finished by the user's answer.
 */
public abstract class TutorialGuide extends BaseGuide {
   public TutorialGuide(TutorialHost host) {
      super(host);
   }

   @Override
   protected void onBegin() {
      showGuide();
   }

   protected abstract void showGuide();
}
