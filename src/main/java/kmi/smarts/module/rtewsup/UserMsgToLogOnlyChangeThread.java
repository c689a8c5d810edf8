package kmi.smarts.module.rtewsup;

import kmi.smarts.module.RockToEW;

/**
 * Daemon thread that, after a fixed delay, switches the module's user
 * messages to the log only.
 *
 * @see kmi.smarts.module.RockToEW#setUserMsgToLogOnlyFlag()
 */
public class UserMsgToLogOnlyChangeThread extends Thread
{
          // Delay before user messages go to the log only (one minute):
   public static final long CHANGE_DELAY_MS = 60000;

   //=============================================================================
   public UserMsgToLogOnlyChangeThread()
   {
      super("UserMsgToLogOnlyChange");
      // As a daemon, a pending delay does not keep the JVM running.
      setDaemon(true);
   }

   //=============================================================================
   public void run()
   {
      try
      {
         // An interrupt before the minute ends cancels the switch.
         sleep(CHANGE_DELAY_MS);
         RockToEW.setUserMsgToLogOnlyFlag();
      }
      catch(InterruptedException ex) {}
   }

}// end of <code>UserMsgToLogOnlyChangeThread</code> class.
