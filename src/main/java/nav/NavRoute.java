/*
 * Lists the app's navigation routes as Stateful values. Each route is paired with the Section it
 * belongs to and the singleton page that listens to its transitions. getGroup exposes the section
 * as the route's group, and getListener exposes the page.
 */
package nav;

import app.state.Stateful;
import app.state.TransitionListener;
import app.ui.HelpScreen;
import app.ui.HomeScreen;
import app.ui.SettingsPage;
import app.ui.ShareScreen;
import app.ui.UpgradeScreen;
import app.ui.WelcomeScreen;

public enum NavRoute implements Stateful {
   WELCOME (Section.WELCOME,  WelcomeScreen.INSTANCE),
   HOME    (Section.HOME,     HomeScreen.INSTANCE),
   /**
    * HELP and SETTINGS share Section.FIRST, so they report the same group; every other route has a
    * section of its own.
    */
   HELP    (Section.FIRST,    HelpScreen.INSTANCE),
   SETTINGS(Section.FIRST,    SettingsPage.INSTANCE),
   UPGRADE (Section.SECOND,   UpgradeScreen.INSTANCE),
   SHARE   (Section.THIRD,    ShareScreen.INSTANCE),
   ;

   private final Section section;
   private final NavPage page;

   NavRoute(Section section, NavPage page) {
      this.section = section;
      this.page = page;
   }

   @Override
   public TransitionListener getListener() {
      return page;
   }

   @Override
   public Object getGroup() {
      return getSection();
   }

   public Section getSection() {
      return section;
   }
}
