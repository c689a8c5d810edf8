/*
 * Tests how the export manager turns data items into Earthworm trace-buffer messages. Before each
 * test, the shared hardware configuration and a generated settings file (listen port 16007,
 * channels HHZ and HHN) are loaded, and then the manager is started. After each test it is shut
 * down. Each test feeds items in and then decodes, in order, whatever waits in the first
 * exporter's queue.
 */
package kmi.smarts.module.rtewsup;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import edu.sc.seis.seisFile.earthworm.TraceBuf2;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.module.TestSupport;
import kmi.tools.Parameters;

public class EwExportRulesTest
{
   final EwExportManager managerObj = new EwExportManager();

   @Before
   public void startManager() throws Exception
   {
      final Parameters paramsObj = new Parameters();
      // The hardware configuration is held statically by SMARTSModule, so it is loaded there,
      // before the manager starts.
      try(FileReader rdrObj = new FileReader("config/hardware.properties"))
      {
         SMARTSModule.getHardwareConfig().load(rdrObj);
      }
      try(FileReader rdrObj = new FileReader(
                TestSupport.settingsFile("ListenPortNums","16007","ChannelNames","HHZ,HHN")))
      {
         paramsObj.load(rdrObj);
      }
      // Startup comes only after both loads, so the manager sees the full settings.
      managerObj.startup(new ModConfigParams(paramsObj));
   }

   @After
   public void stopManager()
   {
      // Shutting down after every test lets the next test's startup run on a new manager with the
      // same port number.
      managerObj.shutdown();
   }

   // Seismic data item of the given digitizer, channel and number of samples:
   static SMARTSData dataOf(String digIdStr,int chNum,int numSamps)
   {
      // All samples are zero at 100 samples per second, starting at 1700000000000 ms (1700000000
      // s), so 1000 samples span 10 s.
      return new SMARTSData(SMARTSData.SEISMIC_KIND,digIdStr,chNum,100.0,1700000000000L,
                                                                   new int[numSamps]);
   }

   // Messages waiting in the exporter's queue (no import is connected):
   List<TraceBuf2> queuedTraceBufs()
   {
      final List<TraceBuf2> traceBufList = new ArrayList<TraceBuf2>();
      // With nothing connected, the messages stay in the queue in the order they were added, so
      // reading it shows the exact output.
      for(EwMessage msgObj : managerObj.ewExporterArray[0].msgQueueObj)
         traceBufList.add(new TraceBuf2(msgObj.createMessageDataArray()));
      return traceBufList;
   }

   @Test
   public void firstDigitizerWithChannelsIsLockedInAndChannelNamesSelect()
   {
      final DigChanMgr chanMgrObj = new DigChanMgr(managerObj);
      chanMgrObj.processInputData(dataOf("9999",1,3));   // no channels: not locked in
      chanMgrObj.processInputData(dataOf("1001",1,3));
      chanMgrObj.processInputData(dataOf("9999",1,3));   // rejected once 1001 locked in
      chanMgrObj.processInputData(dataOf("1001",3,3));   // HHE not in ChannelNames
      chanMgrObj.processInputData(dataOf("1001",2,3));
      final List<TraceBuf2> traceBufList = queuedTraceBufs();
      // Of the five items, only channels 1 and 2 of digitizer 1001 produce messages, in arrival
      // order. They are named by their position in ChannelNames.
      assertEquals(2,traceBufList.size());
      assertEquals("HHZ",traceBufList.get(0).getChannel());
      assertEquals("HHN",traceBufList.get(1).getChannel());
   }

   @Test
   public void splitsAtThousandSamplesAndEmptyDataGivesOneEmptyMessage()
   {
      final DigChannel chanObj = new DigChannel(1,"HHZ","ROCK1","KM","00");
      managerObj.deliverMessage(chanObj,dataOf("1001",1,1000));
      managerObj.deliverMessage(chanObj,dataOf("1001",1,1001));
      managerObj.deliverMessage(chanObj,dataOf("1001",1,0));
      final List<TraceBuf2> traceBufList = queuedTraceBufs();
      // 1000 samples fit one message, 1001 samples split into 1000 plus 1, and 0 samples still
      // give one empty message: 1 + 2 + 1 = 4.
      assertEquals(4,traceBufList.size());
      final int numSampsArr[] = { 1000, 1000, 1, 0 };
      for(int i=0; i<numSampsArr.length; ++i)
         assertEquals(numSampsArr[i],traceBufList.get(i).getNumSamples());
      // The lone 1001st sample starts 1000 / 100 = 10 s after the item's start: 1700000000 + 10.
      assertEquals(1700000010.0,traceBufList.get(2).getStartTime(),1e-6);
      // An empty message ends at its own start time.
      assertEquals(1700000000.0,traceBufList.get(3).getEndTime(),1e-6);
   }
}
