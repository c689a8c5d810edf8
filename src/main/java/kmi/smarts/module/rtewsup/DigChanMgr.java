package kmi.smarts.module.rtewsup;

import java.util.Date;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.module.RockToEW;
import kmi.tools.Parameters;

/**
 * Container and manager of <code>DigChannel</code> instances.
 *
 * @see kmi.smarts.module.rtewsup.DigChannel
 */
public class DigChanMgr
{
         // Export-manager object used to deliver messages:
   protected final EwExportManager ewExportManagerObj;
         // Array of DigChannel instances (may be padded with null elements):
   protected DigChannel digChannelsArray[] = new DigChannel[0];
         // Sync-object for array of DigChannel instances:
   protected final Object digChanArrSyncObj = new Object();
         // Digitizer-ID value for this module (null = not assigned):
   protected String moduleDigitizerIdStr = null;

    // Digitizer parameter names from hardware configuration:
  public static final String HWCFG_STANAME_STR = "SMARTSId";
  public static final String HWCFG_NETWORK_STR = "NetworkId";
  public static final String HWCFG_CHANID_STR = "Id";
  public static final String HWCFG_CHANLOC_STR = "LocationCode";
  public static final String HWCFG_CHANNET_STR = "NetworkCode";
  public static final String HWCFG_NCHANS_STR = "NChannels";

   //=============================================================================
   public DigChanMgr(EwExportManager exportMgrObj)
   {
      if(exportMgrObj == null)
         throw new NullPointerException("Export-manager object is null");
      ewExportManagerObj = exportMgrObj;
   }


   //=============================================================================
   public void processInputData(SMARTSData data)
   {
      // All lookup and delivery runs under the array lock, so channel creation and reads of the
      // channel array cannot interleave.
      synchronized(digChanArrSyncObj)
      {
                              // fetch digitizer ID from received data:
         String digIdStr = data.getDigitizerId();
                              // if no valid digitizer ID then discard data:
         if(digIdStr == null || digIdStr.length() <= 0)
         {
            RockToEW.usrMsgWarning("Input data received with null or empty digitizer-ID value");
            return;
         }
                              // if no digitizer ID has been assigned for
                              // module yet then attempt to create digitizer
                              // channels:
         if(moduleDigitizerIdStr == null)
         {
            // Channel creation is retried on every arrival until it succeeds; the first digitizer
            // ID that succeeds is locked in for the module's lifetime.
            if(!createDigChannels(digIdStr))
               return;
            moduleDigitizerIdStr = digIdStr;
         }
                              // else (digitizer ID already assigned) make sure
                              // that data's ID matches assigned ID:
         else if(!digIdStr.equals(moduleDigitizerIdStr))
         {
            RockToEW.usrMsgWarning("Input data received with unexpected digitizer-ID value (\"" + digIdStr + "\"); rejected");
            return;
         }
                              // if data's channel-index value not valid
                              // then no corresponding channel; reject data:
         int dataIdx = data.getChNumber();
         DigChannel dataChanObj;
         // Channel numbers are 1-based, so index 0, a number above the configured count, or a slot
         // with no configured Id all give null.
         if((dataChanObj=getChannelObj(dataIdx)) == null)
         {
                    // if channel-index value not zero or number-samples
                    // value not zero then data with invalid channel-index
                    // value is unexpected; if debugging enabled then print
                    // debugging message:
            if((dataIdx > 0 || data.getNSamples() > 0) && RockToEW.isDebugLevel3())
            {
               RockToEW.usrMsgDebug("processInputData:  Input data received with unexpected channel-index "
                          + "value (" + dataIdx + "); rejected");
               RockToEW.usrMsgDebug("processInputData:  Rejected data info; isSeismicData=" +
                           data.isSeismicData() + ", digID=" + dispStr(data.getDigitizerId()) +
                           ", numSamps=" + data.getNSamples() + ", sps=" + data.getSPS() +
                             ", start = " + new Date(data.getStartTime()));
            }
            return;
         }
         if(RockToEW.isDebugLevel4())
         {
            RockToEW.usrMsgDebug("processInputData:  Input data received," +
                        " chNum=" + dataChanObj.channelNumber +
                        ", sta=" + dispStr(dataChanObj.stationNameStr) +
                        ", cha=" + dispStr(dataChanObj.channelIdStr) +
                        ", net=" + dispStr(dataChanObj.networkNameStr) +
                        ", loc=" + dispStr(dataChanObj.locationCodeStr) +
                        ", digID=" + dispStr(data.getDigitizerId()) +
                        ", numSamps=" + data.getNSamples() + ", sps=" +
                        data.getSPS() + ", start = " +
                        new Date(data.getStartTime()));
         }
                              // call export-manager's data-delivery method:
         ewExportManagerObj.deliverMessage(dataChanObj,data);
      }
   }

   //-----------------------------------------------------------------------------
   protected boolean createDigChannels(String digIdStr)
   {
      try
      {
                              // fetch hardware config object from module:
         Parameters hwcfgParams = SMARTSModule.getHardwareConfig();
                             // get station name from hardware configuration
                             // parameter "SMARTSId":
         String strVal;
         if((strVal=hwcfgParams.getValue(HWCFG_STANAME_STR)) == null ||
                                                        (strVal=strVal.trim()).length() <= 0)
         {
            RockToEW.usrMsgWarning("Station name (\"" + HWCFG_STANAME_STR +
                                "\") parameter value not found in hardware configuration");
            return false;
         }
         String staIdStr = strVal;
                              // get number-of-channels from hardware configuration
                              // parameter "NChannels"; if value is not a valid
                              // number then return false:
         int numChans = hwcfgParams.getInt(HWCFG_NCHANS_STR,-1);
         // Capped at 9999 channels; a missing or unparsable value arrives as -1 and is rejected.
         if(numChans <= 0 || numChans > 9999)
         {
            RockToEW.usrMsgWarning("Unable to fetch valid number-of-channels parameter value (" +
                                                numChans + ") from hardware configuration");
            return false;
         }
                              // get network-name value from hardware config
                              // parameter "NetworkId":
         String netIdStr = hwcfgParams.getValue(HWCFG_NETWORK_STR);
         if(netIdStr != null)
            netIdStr = netIdStr.trim();
         // A blank NetworkId is stored as null, so channels without their own NetworkCode get a
         // null network name.
         if(netIdStr==null || netIdStr.length() <= 0)
            netIdStr = null;
         if(RockToEW.isDebugLevel1())
            RockToEW.usrMsgDebug("createDigChannels:  digID=\"" + digIdStr +
                    "\", numChans=" + numChans + ", staName=\"" + staIdStr
                                             + "\", netID=" + dispStr(netIdStr));
                              // allocate a channels-array large enough
                              // to hold the number of channels:
         digChannelsArray = new DigChannel[numChans];
                              // for each channel:
         int goodChans = 0;
         int selectedChans = 0;
         for(int i=1; i<=numChans; ++i)
         {
                              // create base-string for channel-parameter-name
                              // searches ("<digID>.ch#.)":
            String chansParamStr = digIdStr + ".ch" + i + '.';
                              // get channel-ID value from hardware configuration
                              // parameter "<digID>.ch#.Id":
            if((strVal=hwcfgParams.getValue(chansParamStr + HWCFG_CHANID_STR)) == null ||
                                                        (strVal=strVal.trim()).length() <= 0)
            {                 // no channel-ID value found; set array entry to null
                              // and generate debugging message:
               digChannelsArray[i-1] = null;
               if(RockToEW.isDebugLevel1())
                  RockToEW.usrMsgDebug("createDigChannels:  No ID value found for channel number " +
                                                     i + " (\"" + chansParamStr + "Id\")");
               continue;
            }
            String chanName = strVal;

                              // get location-code value from hardware config
                              // parameter "<digID>.ch#.LocationCode":
            strVal = hwcfgParams.getValue(chansParamStr + HWCFG_CHANLOC_STR);
            // A blank location code stays as an empty string, unlike the network name, which falls
            // back to NetworkId.
            if(strVal != null)
               strVal = strVal.trim();
            String locName = strVal;
                              // get network-name value from hardware config
                              // parameter "<digID>.ch#.NetworkCode"; if value
                              // not found then use network-value fetched from
                              // "NetworkId":
            if((strVal=hwcfgParams.getValue(chansParamStr + HWCFG_CHANNET_STR)) == null
                                                        || (strVal=strVal.trim()).length() <= 0)
               strVal = netIdStr;

            String chanNetName = strVal;
                              // generate debugging message:
            if(RockToEW.isDebugLevel1())
               RockToEW.usrMsgDebug("createDigChannels:  Creating channel; chNum=" + i + ", chID=\"" +
                       chanName + "\", staName=\"" + staIdStr + "\", netName=" + dispStr(chanNetName) +
                       ", locName=" + dispStr(locName));
                              // add channel-info to array:
            DigChannel digChanObj = new DigChannel(i,chanName,staIdStr,chanNetName,locName);
            digChannelsArray[i-1] = digChanObj;
                              // tally good channel:
            ++goodChans;
                              // if channel-name selected for processing then
                              // tally it:
            if(ewExportManagerObj.isSelectedChannelName(chanName))
               ++selectedChans;
         }
                              // if no good channels then generate warning
                              // message; return false:
         if(goodChans <= 0)
         {
            RockToEW.usrMsgWarning("No valid channel IDs found for digitizer ID \"" + digIdStr + '"');
            return false;
         }
                              // if no channel IDs were in the 'selected'
                              // set then generate warning message:
         if(selectedChans <= 0)
            RockToEW.usrMsgWarning("No channel IDs for digitizer ID \"" + digIdStr +
                                        "\" matched to 'ChannelNames' parameter");
         return true;
      }
      catch(Exception ex)
      {
         RockToEW.usrMsgWarning("createDigChannels:  Error in method:  " + ex);
         if(RockToEW.isDebugLevel1())
            RockToEW.usrMsgDebug("createDigChannels:  digIdStr = \"" + digIdStr + "\"");
      }
      return false;
   }

   //-----------------------------------------------------------------------------
   public DigChannel getChannelObj(int chNum)
   {
      synchronized(digChanArrSyncObj)
      {
         // Maps 1-based chNum to array slot chNum-1; out-of-range values give null rather than
         // throwing.
         return (chNum > 0 && chNum <= digChannelsArray.length) ?
                                             digChannelsArray[chNum-1] : null;
      }
   }

   //-----------------------------------------------------------------------------
   public static String dispStr(String str)
   {
      // Quotes are added so that an empty string shows as "" and stays distinct from null.
      return (str != null) ? ('"' + str + '"') : "<none>";
   }

}// end of <code>DigChanMgr</code> class.
