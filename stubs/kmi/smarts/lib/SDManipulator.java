package kmi.smarts.lib;

/**
 * Stand-in for the SMARTS host's data-item helpers (the host program is not
 * served by any registry); holds only the members that the module calls.
 */
public class SDManipulator
{
   public static boolean isEOFMarker(SMARTSData data)
   {
      return data.kindVal == SMARTSData.EOF_MARKER_KIND;
   }

   public static boolean isSysTriggerInfo(SMARTSData data)
   {
      return data.kindVal == SMARTSData.SYS_TRIGGER_KIND;
   }
}
