/*
 * Scheduled by ThrottledChannel when writes run ahead of their rate. It ends the pause and
 * re-enables writing only if writing is still wanted and a listener is present.
 */
package throttle;

import session.SessionListener;

class WriteResumeTask implements Runnable {
   final ThrottledChannel owner;
   
   WriteResumeTask (final ThrottledChannel owner) {
      this.owner = owner;
   }
   
   @Override
   public void run() {
      owner.writePaused = false;
      final SessionListener listener = owner.listener;
      if (owner.writeWanted && listener != null) {
         listener.setWriteEnabled (true);
      }
   }
}
