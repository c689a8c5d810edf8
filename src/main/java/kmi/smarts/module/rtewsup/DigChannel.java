package kmi.smarts.module.rtewsup;

/**
 * Class that holds the identification values for one digitizer channel.
 *
 */
public class DigChannel
{
       //======================
       // Instance variables:
       //======================
          // Channel number (1-based):
   public final int channelNumber;
          // Channel ID, station name, network name and location code (network
          // name and location code may be null):
   public final String channelIdStr, stationNameStr, networkNameStr, locationCodeStr;

   //=============================================================================
   public DigChannel(int chNum,String chanIdStr,String staNameStr,String netNameStr,
                                                                    String locCodeStr)
   {
      // Values are stored exactly as passed, with no checks, so any of the strings may be null and
      // the channel number is not checked to be 1-based.
      channelNumber = chNum;
      channelIdStr = chanIdStr;
      stationNameStr = staNameStr;
      networkNameStr = netNameStr;
      locationCodeStr = locCodeStr;
   }

}// end of <code>DigChannel</code> class.
