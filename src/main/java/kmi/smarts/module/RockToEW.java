package kmi.smarts.module;

import java.io.PrintWriter;
import java.io.StringWriter;

import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.module.rtewsup.DigChanMgr;
import kmi.smarts.module.rtewsup.EwExportManager;
import kmi.smarts.module.rtewsup.ModConfigParams;
import kmi.smarts.module.rtewsup.UserMsgToLogOnlyChangeThread;
import kmi.tools.UserMsg;

/**
 * <code>RockToEW</code> exports SMARTS time-series data to an Earthworm
 * system using Trace-Buffer messages.
 * 
 */
public class RockToEW extends SMARTSModule
{
       //======================
       // Class variables:
       //======================
          // Program identification information:
    public static final String PROGRAM_NAME = "RockToEW";
    public static final String VERSION_NUM_STR = "1.1";
    public static final String REVISION_STR = PROGRAM_NAME + ", Version " +
                                                                VERSION_NUM_STR;
             // String to be prefixed to messages sent to user-messages:
    public static final String UMPROMPTSTR = PROGRAM_NAME + ": ";

       //======================
       // Instance variables:
       //======================
          // Contains and provides access to Earthworm export sockets and
          // top-level configuration parameters:
    protected final EwExportManager ewExportManagerObj = new EwExportManager();
             // Contains and provides access to DigChannel instances:
    protected final DigChanMgr digChanMgrObj =
                                               new DigChanMgr(ewExportManagerObj);

    /**
     * The first instance constructed becomes the source for the static debug-level checks; later
     * instances never replace it, and until one exists every check returns false.
     */
    private static RockToEW debugMaskSourceObj = null;
    protected static boolean userMsgToLogOnlyFlag = false;  // see
                                                   // setUserMsgToLogOnlyFlag()
    protected boolean moduleStartedFlag = false;

    /**
     * Constructing an instance only records it as the debug-mask source when none has been
     * recorded yet.
     */
    public RockToEW()
    {
       super();
       if(debugMaskSourceObj == null)
          debugMaskSourceObj = this;
    }

    //----------------------------------------------------------------------------
    protected void onCreate()
    {
       // Any exception escaping startup is logged with its stack trace and reported as an error;
       // moduleStartedFlag then stays false, so onArrival ignores all data.
       try
       {
          // Readiness for shutdown is signalled before any setup, so a quit request is honoured
          // even when the configuration step below fails.
          setReadyForShutdown();
          new UserMsgToLogOnlyChangeThread().start();
          ModConfigParams modConfigParamsObj;
          try
          {
             modConfigParamsObj = new ModConfigParams(getConfig());
          }
          catch(SMARTSException ex)
          {
             // A configuration error is reported as a warning only and leaves the module
             // unstarted; arriving data is then silently dropped.
             usrMsgWarning("Unable to startup module because of configuration error(s):  " + ex);
             return;
          }

          // Export sockets start before the started flag is set, so onArrival cannot deliver to
          // exporters that do not exist yet.
          ewExportManagerObj.startup(modConfigParamsObj);
          moduleStartedFlag = true;
       }
       catch(Exception ex)
       {
          String errMsg = "Unable to startup module:  " + ex;
          usrMsgLog(errMsg);
          usrMsgLog(getStackTraceString(ex));
          usrMsgError(errMsg);
       }
    }

    //----------------------------------------------------------------------------
    /**
     * Called when the first {@link kmi.smarts.lib.SMARTSData} object arrives. 
     * <p>
     * @param ringBufferName
     *        name of the ring buffer that contains <code>data</code>
     * @param data
     *        the first data picked up from the current ring buffer
     * 
     */
    protected void onFirstArrival(String ringBufferName,SMARTSData data)
    {
       super.onFirstArrival(ringBufferName,data);
       if (isDebugLevel1())
          usrMsgDebug("Program revision: " + REVISION_STR);
    }

    //----------------------------------------------------------------------------
    protected void onArrival(String ringBufferName,SMARTSData data)
    {
       try
       {
          // Data arriving before a successful onCreate, or after a failed one, is discarded here.
          if(!moduleStartedFlag)
             return;

                        // if "End Of File" marker then just return;
                        // if system trigger info then just return:
          if(SDManipulator.isEOFMarker(data) || SDManipulator.isSysTriggerInfo(data))
             return;

                        // if module not enabled then just return:
          if(!isEnabled())
             return;

          // Exceptions from channel processing are reported as warnings and the data is dropped;
          // the next arrival is still processed.
          digChanMgrObj.processInputData(data);
       }
       catch(Exception ex)
       {
          usrMsgWarning("Error processing arrived input data:  " + ex);
          usrMsgWarning(getStackTraceString(ex));
       }
    }

    //----------------------------------------------------------------------------
    protected void onQuit()
    {
       // Cleared first so messages raised during shutdown reach the user rather than only the log.
       userMsgToLogOnlyFlag = false;  // force user-messages back to user level
       ewExportManagerObj.shutdown();
    }

    //============================================================================
    // Methods required by Module-wrapper interface (Component):
    //============================================================================
    //----------------------------------------------------------------------------
    //Sets the category that your module is listed under.

    public String getCategory()
    {
      return "Telemetry";
    }

    //============================================================================
    //Utility and support methods:
    //============================================================================
    //----------------------------------------------------------------------------
    /**
    * Returns the SMARTS debugging level 1 flag.
    * @return the SMARTS debugging level 1 flag.
    */
    public static boolean isDebugLevel1()
    {
       return (debugMaskSourceObj!=null) ?
                                       debugMaskSourceObj.isDebugMask(1) : false;
    }

    //----------------------------------------------------------------------------
    /**
    * Returns the SMARTS debugging level 2 flag.
    * @return the SMARTS debugging level 2 flag.
    */
    public static boolean isDebugLevel2()
    {
       return (debugMaskSourceObj!=null) ?
                                       debugMaskSourceObj.isDebugMask(2) : false;
    }

    //----------------------------------------------------------------------------
    /**
    * Returns the SMARTS debugging level 3 flag.
    * @return the SMARTS debugging level 3 flag.
    */
    public static boolean isDebugLevel3()
    {
       // Levels map to mask bits, not level numbers: level 3 checks bit value 4 and level 4 checks
       // bit value 8.
       return (debugMaskSourceObj!=null) ?
                                       debugMaskSourceObj.isDebugMask(4) : false;
    }

    //----------------------------------------------------------------------------
    /**
    * Returns the SMARTS debugging level 4 flag.
    * @return the SMARTS debugging level 4 flag.
    */
    public static boolean isDebugLevel4()
    {
       return (debugMaskSourceObj!=null) ?
                                       debugMaskSourceObj.isDebugMask(8) : false;
    }

    //----------------------------------------------------------------------------
    /**
    * Returns whether a particular SMARTS debuggingMask is enabled.
    * @param maskVal the value of the debugging mask to be checked.
    * @return the state of the SMARTS debugging level flag.
    */
    public static boolean checkDebugMask(int maskVal)
    {
       // maskVal is passed unchanged, so it must be a bit value (1, 2, 4, 8...) and not a level
       // number.
       return (debugMaskSourceObj!=null) ?
                                  debugMaskSourceObj.isDebugMask(maskVal) : false;
    }

    //----------------------------------------------------------------------------
    /**
    * Displays an error message to the user.
    * The message is sent to the 'user message' interface.
    * @param msgStr the message to be displayed
    */
    public static void usrMsgError(String msgStr)
    {
       UserMsg.error(UMPROMPTSTR + "[Error] " + msgStr);
    }

    //----------------------------------------------------------------------------
    /**
    * Displays a warning message to the user.
    * The message is sent to the 'user message' interface.
    * @param msgStr the message to be displayed
    */
    public static void usrMsgWarning(String msgStr)
    {
       msgStr = UMPROMPTSTR + "[Warning] " + msgStr;
       // While the log-only flag is set, warnings go only to the log instead of to the user
       // interface.
       if(userMsgToLogOnlyFlag)
          UserMsg.log(msgStr);
       else
          UserMsg.warning(msgStr);
    }

    //----------------------------------------------------------------------------
    /**
    * Displays an information message to the user.
    * The message is sent to the 'user message' interface.
    * @param msgStr the message to be displayed
    */
    public static void usrMsgInfo(String msgStr)
    {
       msgStr = UMPROMPTSTR + "[Info] " + msgStr;
       if(userMsgToLogOnlyFlag)
          UserMsg.log(msgStr);
       else
          UserMsg.info(msgStr);
    }

    //----------------------------------------------------------------------------
    /**
    * Displays a debugging message to the user and to the system 'log' file.
    * The message is sent to the 'user message' interface.
    * @param msgStr the message to be displayed
    */
    public static void usrMsgDebug(String msgStr)
    {
       msgStr = UMPROMPTSTR + "[Debug] " + msgStr;
       // Debug output normally goes to both the user interface and the log; in log-only mode it
       // goes to the log alone.
       if(userMsgToLogOnlyFlag)
          UserMsg.log(msgStr);
       else
       {
          UserMsg.debug(msgStr);
          UserMsg.log(msgStr);
       }
    }

    //----------------------------------------------------------------------------
    /**
    * Writes a message to the system 'log' file.
    * @param msgStr the message to be captured in the 'log' file
    */
    public static void usrMsgLog(String msgStr)
    {
       UserMsg.log(UMPROMPTSTR + msgStr);
    }

    //----------------------------------------------------------------------------
    public static void setUserMsgToLogOnlyFlag()
    {
       // The flag stays set until onQuit clears it; nothing shown here clears it earlier.
       userMsgToLogOnlyFlag = true;
    }

    //----------------------------------------------------------------------------
    /**
    * Returns a string derived from available trace information of an object.
    * Up to two trailing end-of-line characters are stripped from the end of
    * the string.
    * @param ex the object whose trace information is to be retrieved
    * @return a string derived from available trace information of the object
    */
    public static String getStackTraceString(Throwable ex)
    {
       String astr = "";
       StringWriter sw = new StringWriter();
       try
       {
          PrintWriter pw = new PrintWriter(sw);
          // Any failure while printing is swallowed, and an empty string is returned.
          ex.printStackTrace(pw);
          pw.flush();
          astr = sw.toString();
          int j = astr.length();  // remove trailing EOL chars:
          // Any character at or below '\r' counts as end-of-line here, so a trailing tab or other
          // control character is removed too. For "x\r\n", j starts at 2, steps back to 1, and "x"
          // remains. A one-character trace is left unchanged.
          if(--j>0 && astr.charAt(j)<='\r')
          {
             if(j>0 && astr.charAt(j-1)<='\r')
                --j;
             astr = astr.substring(0,j);
          }
       }
       catch(Exception ex2) {}
       return astr;
    }

}// end of <code>RockToEW</code> class.
