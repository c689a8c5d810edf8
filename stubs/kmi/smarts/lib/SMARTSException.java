package kmi.smarts.lib;

/**
 * Stand-in for the SMARTS host's exception class (the host program is not
 * served by any registry).
 */
public class SMARTSException extends Exception
{
   public SMARTSException(String msgStr)
   {
      super(msgStr);
   }
}
