package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * Stand-in for the SMARTS host's module base class (the host program is not
 * served by any registry); holds only the members that the module calls.
 * <code>SMARTSHost</code> fills in the settings and calls the hooks.
 */
public abstract class SMARTSModule
{
         // Module settings and hardware configuration, set by SMARTSHost:
   Parameters moduleConfigObj = new Parameters();
   static Parameters hardwareConfigObj = new Parameters();

   protected void onCreate() {}
   protected void onFirstArrival(String ringBufferName,SMARTSData data) {}
   protected void onArrival(String ringBufferName,SMARTSData data) {}
   protected void onQuit() {}
   public abstract String getCategory();

   //-----------------------------------------------------------------------------
   // The stand-in host quits at the end of its input whether or not the module
   // said it is ready:
   protected void setReadyForShutdown() {}

   public Parameters getConfig()
   {
      return moduleConfigObj;
   }

   public static Parameters getHardwareConfig()
   {
      return hardwareConfigObj;
   }

   // "Enabled" module setting, true when absent:
   public boolean isEnabled()
   {
      return !"false".equalsIgnoreCase(moduleConfigObj.getValue("Enabled"));
   }

   // Tests the bits of the "DebugMask" module setting, 0 when absent:
   public boolean isDebugMask(int maskVal)
   {
      return (moduleConfigObj.getInt("DebugMask",0) & maskVal) != 0;
   }
}
