package kmi.tools;

/**
 * Stand-in for the SMARTS host's user-message interface (the host program is
 * not served by any registry): user messages go to standard output and log
 * messages to standard error, each marked with its kind.
 */
public class UserMsg
{
   public static void error(String msgStr) { System.out.println("ERROR: " + msgStr); }
   public static void warning(String msgStr) { System.out.println("WARNING: " + msgStr); }
   public static void info(String msgStr) { System.out.println("INFO: " + msgStr); }
   public static void debug(String msgStr) { System.out.println("DEBUG: " + msgStr); }
   public static void log(String msgStr) { System.err.println("LOG: " + msgStr); }
}
