package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Stand-in for the SMARTS host program (not served by any registry): it does
 * the host's part for one module and no more.
 * <p>
 * Usage:  SMARTSHost &lt;moduleClass&gt; &lt;moduleSettings&gt; &lt;hardwareConfig&gt;
 * <p>
 * Each standard-input line "&lt;digitizerId&gt; &lt;channelNumber&gt;
 * &lt;samplesPerSecond&gt; &lt;startTimeMillis&gt; &lt;sample&gt; ..." becomes a
 * seismic data item, and a line "TRIGGER" a system-trigger-info item; at the
 * end of input an EOF marker is delivered and the module quits.
 */
public class SMARTSHost
{
   public static final String RING_BUFFER_NAME = "stdin";

   public static void main(String args[]) throws Exception
   {
      if(args.length != 3)
      {
         System.err.println("Usage:  SMARTSHost <moduleClass> <moduleSettings> <hardwareConfig>");
         return;
      }
      SMARTSModule.hardwareConfigObj = loadParams(args[2]);
      final SMARTSModule moduleObj = (SMARTSModule)
                  Class.forName(args[0]).getDeclaredConstructor().newInstance();
      moduleObj.moduleConfigObj = loadParams(args[1]);
      moduleObj.onCreate();
      final BufferedReader rdrObj = new BufferedReader(new InputStreamReader(System.in));
      boolean firstFlag = true;
      String lineStr;
      while((lineStr=rdrObj.readLine()) != null)
      {
         final SMARTSData dataObj;
         try
         {
            dataObj = parseLine(lineStr.trim());
         }
         catch(RuntimeException ex)
         {
            UserMsg.error("SMARTSHost:  Unreadable input line skipped (\"" + lineStr + "\"):  " + ex);
            continue;
         }
         if(firstFlag)
            moduleObj.onFirstArrival(RING_BUFFER_NAME,dataObj);
         firstFlag = false;
         moduleObj.onArrival(RING_BUFFER_NAME,dataObj);
      }
      moduleObj.onArrival(RING_BUFFER_NAME,
                   new SMARTSData(SMARTSData.EOF_MARKER_KIND,null,0,0.0,0,new int[0]));
      moduleObj.onQuit();
   }

   //-----------------------------------------------------------------------------
   static SMARTSData parseLine(String lineStr)
   {
      if(lineStr.equals("TRIGGER"))
         return new SMARTSData(SMARTSData.SYS_TRIGGER_KIND,null,0,0.0,0,new int[0]);
      final String fieldsArr[] = lineStr.split("\\s+");
      if(fieldsArr.length < 4)
         throw new IllegalArgumentException("fewer than 4 fields");
      final int samplesArr[] = new int[fieldsArr.length-4];
      for(int i=0; i<samplesArr.length; ++i)
         samplesArr[i] = Integer.parseInt(fieldsArr[i+4]);
      return new SMARTSData(SMARTSData.SEISMIC_KIND,fieldsArr[0],Integer.parseInt(fieldsArr[1]),
                         Double.parseDouble(fieldsArr[2]),Long.parseLong(fieldsArr[3]),samplesArr);
   }

   //-----------------------------------------------------------------------------
   static Parameters loadParams(String fileNameStr) throws Exception
   {
      final Parameters paramsObj = new Parameters();
      try(FileReader rdrObj = new FileReader(fileNameStr))
      {
         paramsObj.load(rdrObj);
      }
      return paramsObj;
   }
}
