/*
 * Groups of routes; only HOME reports itself as composite.
 */
package nav;

import app.state.Composite;

public enum Section implements Composite {
   WELCOME, HOME, FIRST, SECOND, THIRD;

   @Override
   public boolean isComposite() {
      return this == HOME;
   }
}
