/*
 * Scheduled by ThrottledChannel when reads run ahead of their rate. It ends the pause and
 * re-enables reading only if reading is still wanted and a listener is present.
 */
package throttle;

import session.SessionListener;

class ReadResumeTask implements Runnable {
   final ThrottledChannel owner;
   
   ReadResumeTask (final ThrottledChannel owner) {
      this.owner = owner;
   }
   
   @Override
   public void run() {
      owner.readPaused = false;
      final SessionListener listener = owner.listener;
      if (owner.readWanted && listener != null) {
         listener.setReadEnabled (true);
      }
   }
}
