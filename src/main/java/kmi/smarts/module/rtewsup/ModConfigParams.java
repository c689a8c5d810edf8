package kmi.smarts.module.rtewsup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kmi.smarts.lib.SMARTSException;
import kmi.tools.Parameters;

/**
 * Class that reads and holds the module configuration parameters.
 * The name of each parameter is the name of its field less the type suffix
 * (for example "EwModuleId" for <code>ewModuleIdVal</code>).
 *
 */
public class ModConfigParams
{
       //======================
       // Instance variables:
       //======================
          // Earthworm module and installation IDs for messages (0-255):
   public final int ewModuleIdVal, ewInstallIdVal;
          // Port numbers to listen on for import connections:
   public final int listenPortNumsArr[];
          // Address to listen on (null = all local addresses):
   public final String listenPortAddrStr;
          // Maximum number of messages held per exporter:
   public final int maxQueueSizeVal;
          // Delay before a failed listen is retried:
   public final int retryDelayMSVal;
          // Interval and text for 'alive' messages sent (0 = none sent):
   public final int sendAliveIntvlSecsVal;
   public final String sendAliveMsgTextStr;
          // Interval and text for 'alive' messages expected (0 = not checked):
   public final int recvAliveIntvlSecsVal;
   public final String recvAliveMsgTextStr;
          // Time after which an unfinished send drops the connection:
   public final int dropTimeoutSecsVal;
          // Channel IDs to be exported (null = all):
   public final Set<String> channelNamesSetObj;

   //=============================================================================
   /**
    * Reads the module configuration parameters.
    * @param paramsObj the module's configuration parameters.
    * @throws SMARTSException if a required parameter is missing, or a value
    *                         is not a number or out of range.
    */
   public ModConfigParams(Parameters paramsObj) throws SMARTSException
   {
      // A null default makes these required; values outside 0-255 are rejected.
      ewModuleIdVal = getIntParam(paramsObj,"EwModuleId",null,0,255);
      ewInstallIdVal = getIntParam(paramsObj,"EwInstallId",null,0,255);
      // The list is split on commas and/or whitespace, so "16005, 16006" gives two ports. A
      // trailing separator is dropped, but a leading comma gives an empty entry that fails as not
      // a number.
      final String portStrArr[] = getStrParam(paramsObj,"ListenPortNums",null).split("[,\\s]+");
      listenPortNumsArr = new int[portStrArr.length];
      for(int i=0; i<portStrArr.length; ++i)
         listenPortNumsArr[i] = parseIntVal("ListenPortNums",portStrArr[i],1,65535);
      // An absent or empty value gives null, meaning all local addresses.
      listenPortAddrStr = getStrParam(paramsObj,"ListenPortAddr","");
      // The minimum of 1 is needed because a full queue drops its oldest message before adding.
      maxQueueSizeVal = getIntParam(paramsObj,"MaxQueueSize","1000",1,Integer.MAX_VALUE);
      retryDelayMSVal = getIntParam(paramsObj,"RetryDelayMS","5000",0,Integer.MAX_VALUE);
      sendAliveIntvlSecsVal = getIntParam(paramsObj,"SendAliveIntvlSecs","30",0,Integer.MAX_VALUE);
      sendAliveMsgTextStr = getStrParam(paramsObj,"SendAliveMsgText","alive");
      recvAliveIntvlSecsVal = getIntParam(paramsObj,"RecvAliveIntvlSecs","60",0,Integer.MAX_VALUE);
      recvAliveMsgTextStr = getStrParam(paramsObj,"RecvAliveMsgText","alive");
      // The minimum is 1 second, since 0 would drop the connection on every send.
      dropTimeoutSecsVal = getIntParam(paramsObj,"DropTimeoutSecs","60",1,Integer.MAX_VALUE);
      final String chanNamesStr = getStrParam(paramsObj,"ChannelNames","");
      // An absent or empty value gives null, meaning every channel is exported.
      channelNamesSetObj = (chanNamesStr != null) ?
                     new HashSet<String>(Arrays.asList(chanNamesStr.split("[,\\s]+"))) : null;
   }

   //=============================================================================
   // Returns the trimmed value of a parameter; when it is absent or empty,
   // returns null if the default is "" and throws if the default is null:
   protected static String getStrParam(Parameters paramsObj,String nameStr,String defaultStr)
                                                                     throws SMARTSException
   {
      String valStr = paramsObj.getValue(nameStr);
      // A value of only whitespace counts as absent.
      if(valStr != null && (valStr=valStr.trim()).length() > 0)
         return valStr;
      if(defaultStr == null)
         throw new SMARTSException("Required parameter \"" + nameStr + "\" not found");
      // A non-empty default is returned as given and still goes through parsing and range checks.
      return (defaultStr.length() > 0) ? defaultStr : null;
   }

   //-----------------------------------------------------------------------------
   protected static int getIntParam(Parameters paramsObj,String nameStr,String defaultStr,
                                           int minVal,int maxVal) throws SMARTSException
   {
      return parseIntVal(nameStr,getStrParam(paramsObj,nameStr,defaultStr),minVal,maxVal);
   }

   //-----------------------------------------------------------------------------
   protected static int parseIntVal(String nameStr,String valStr,int minVal,int maxVal)
                                                                     throws SMARTSException
   {
      final int val;
      try
      {
         val = Integer.parseInt(valStr);
      }
      catch(NumberFormatException ex)
      {
         throw new SMARTSException("Parameter \"" + nameStr + "\" value not a number (\"" +
                                                                       valStr + "\")");
      }
      // Both bounds are inclusive.
      if(val < minVal || val > maxVal)
      {
         throw new SMARTSException("Parameter \"" + nameStr + "\" value out of range " +
                                     minVal + "-" + maxVal + " (\"" + valStr + "\")");
      }
      return val;
   }

}// end of <code>ModConfigParams</code> class.
