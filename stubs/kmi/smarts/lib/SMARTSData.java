package kmi.smarts.lib;

/**
 * Stand-in for the SMARTS host's data item (the host program is not served
 * by any registry); holds only the members that the module calls.
 */
public class SMARTSData
{
         // Kinds of data item:
   public static final int SEISMIC_KIND = 0, EOF_MARKER_KIND = 1, SYS_TRIGGER_KIND = 2;

   final int kindVal;
   final String digitizerIdStr;
   final int chNumberVal;
   final double spsVal;
   final long startTimeMs;
   final int samplesArr[];

   public SMARTSData(int kindVal,String digitizerIdStr,int chNumberVal,double spsVal,
                                                      long startTimeMs,int samplesArr[])
   {
      this.kindVal = kindVal;
      this.digitizerIdStr = digitizerIdStr;
      this.chNumberVal = chNumberVal;
      this.spsVal = spsVal;
      this.startTimeMs = startTimeMs;
      this.samplesArr = samplesArr;
   }

   public String getDigitizerId() { return digitizerIdStr; }
   public int getChNumber() { return chNumberVal; }
   public int getNSamples() { return samplesArr.length; }
   public boolean isSeismicData() { return kindVal == SEISMIC_KIND; }
   public double getSPS() { return spsVal; }
         // Start time of first sample, in milliseconds since 1970:
   public long getStartTime() { return startTimeMs; }
   public int[] getSamples() { return samplesArr; }
}
