/*
 * Tests EwExporter through real local connections on port 16008. One test checks heartbeats in
 * both directions: a connection that never sends one is closed, and a connection that does is
 * kept. The other test checks that messages queued before any connection arrive once an import
 * connects, that the oldest message is dropped when the queue is full, and that sample bytes equal
 * to Earthworm's framing characters survive the trip. Each test terminates its exporter in a
 * finally block, so the port is free for the other.
 */
package kmi.smarts.module.rtewsup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

import earthworm.EwImport;
import edu.sc.seis.seisFile.earthworm.EarthwormEscapeOutputStream;
import edu.sc.seis.seisFile.earthworm.EarthwormHeartbeater;
import edu.sc.seis.seisFile.earthworm.EarthwormImport;
import edu.sc.seis.seisFile.earthworm.EarthwormMessage;
import edu.sc.seis.seisFile.earthworm.TraceBuf2;
import kmi.smarts.module.TestSupport;

public class EwExporterTest
{
   static final EwMessage ALIVE_MSG =
                      new EwMessage(new EwMsgLogo(3,2,1),EwUtils.stringToBytes("alive"));

   @Test
   public void aliveMessagesBothWaysAndSilentImportDropped() throws Exception
   {
      final EwExporter exporterObj =
                   new EwExporter("127.0.0.1",16008,10,100,1,ALIVE_MSG,2,"alive",5);
      exporterObj.start();
      try
      {
         // Both connections are opened before any heartbeat starts. Only the second one gets a
         // heartbeater, which sends "alive" every second.
         final Socket silentSockObj = TestSupport.connect(16008);
         final Socket aliveSockObj = TestSupport.connect(16008);
         new EarthwormHeartbeater(new EarthwormEscapeOutputStream(aliveSockObj.getOutputStream()),
                                                                         1,"alive",0,0);
                    // the silent import is dropped after 2 seconds:
         final InputStream inStm = silentSockObj.getInputStream();
         while(inStm.read() >= 0);
                    // the next one is accepted and kept while it sends alive
                    // messages, and gets one each second:
         final EarthwormImport importObj = EwImport.readerOf(aliveSockObj.getInputStream());
         // Over a 5-second window, one alive message per second would give about 5. The test asks
         // for at least 4 to allow for timing slack.
         final long endTimeMs = System.currentTimeMillis() + 5000;
         int aliveCount = 0;
         while(System.currentTimeMillis() < endTimeMs)
         {
            // nextMessage blocks, so the loop can run past the window by up to one message
            // interval.
            final EarthwormMessage msgObj = importObj.nextMessage();
            if(msgObj.getMessageType() == 3 && new String(msgObj.getData()).equals("alive"))
               ++aliveCount;
         }
         assertTrue("alive messages received: " + aliveCount,aliveCount >= 4);
      }
      finally
      {
         // Terminating in finally frees port 16008 even when an assertion fails.
         exporterObj.terminate();
      }
   }

   // Trace-buffer message with one sample:
   static EwMessage traceBufMsgOf(int sampleVal)
   {
      final EwTraceBuf traceBufObj = new EwTraceBuf();
      traceBufObj.isTraceBuf2Flag = true;
      // "s4" means 4-byte signed integer samples, so all four bytes of the sample value are sent.
      traceBufObj.dataType = "s4";
      traceBufObj.numSamples = 1;
      traceBufObj.samplingRate = 100.0;
      traceBufObj.sampleDataArray = new int[] { sampleVal };
      // Type 19 is Earthworm's TRACEBUF2 message type.
      return new EwMessage(new EwMsgLogo(19,2,1),traceBufObj.generateDataBytes());
   }

   @Test
   public void queuedMessagesArriveOnConnectWithFramingBytesIntact() throws Exception
   {
      final EwExporter exporterObj = new EwExporter(null,16008,2,100,0,ALIVE_MSG,0,"alive",5);
      exporterObj.start();
      try
      {
                    // queue holds 2, so the oldest of 3 is gone; the last
                    // sample's bytes are 0x02, 0x1b, 0x03, 0x66:
         for(int sampleVal : new int[] { 1, 2, 0x021b0366 })
            exporterObj.addMsgToQueue(traceBufMsgOf(sampleVal));
         // The connection is made only after all three messages are queued, so delivery comes from
         // the queue and not from live sending.
         final EarthwormImport importObj =
                          EwImport.readerOf(TestSupport.connect(16008).getInputStream());
         assertArrayEquals(new int[] { 2 },new TraceBuf2(importObj.nextMessage().getData()).getIntData());
         // The STX, ESC and ETX byte values in this sample must be escaped on sending and
         // unescaped on reading for the value to arrive unchanged.
         assertArrayEquals(new int[] { 0x021b0366 },
                                 new TraceBuf2(importObj.nextMessage().getData()).getIntData());
      }
      finally
      {
         exporterObj.terminate();
      }
   }
}
