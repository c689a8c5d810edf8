/*
 * Tests run the RockToEW module end to end through TestSupport, which feeds it data lines through
 * a pipe and reads its exports over loopback sockets. Standard output and error are swapped for
 * in-memory buffers before each test and restored after, so the tests can assert on the module's
 * user messages. The tests cover: listening on every configured port, rejecting bad settings,
 * closing sockets on quit, routing warnings while log-only, and splitting arriving samples into
 * trace-buffer-2 messages.
 */
package kmi.smarts.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import earthworm.EwImport;
import edu.sc.seis.seisFile.earthworm.EarthwormImport;
import edu.sc.seis.seisFile.earthworm.EarthwormMessage;
import edu.sc.seis.seisFile.earthworm.TraceBuf2;

public class RockToEWTest
{
   /**
    * The original streams are kept here so restoreOutput can put them back even when a test fails.
    */
   final PrintStream stdOutObj = System.out, stdErrObj = System.err;
   final ByteArrayOutputStream outBufObj = new ByteArrayOutputStream();
   final ByteArrayOutputStream errBufObj = new ByteArrayOutputStream();

   @Before
   public void captureOutput()
   {
      // Autoflush is on, so each message reaches the buffer as soon as it is printed and the
      // assertions see it.
      System.setOut(new PrintStream(outBufObj,true));
      System.setErr(new PrintStream(errBufObj,true));
   }

   @After
   public void restoreOutput()
   {
      System.setOut(stdOutObj);
      System.setErr(stdErrObj);
   }

   @Test
   public void startListensOnEachPortAndSettingsErrorLeavesModuleUnstarted() throws Exception
   {
      TestSupport hostObj = new TestSupport(TestSupport.settingsFile("ListenPortNums","16005, 16006"));
      // connect retries for up to 5 seconds, so this passes once each listed port is listening and
      // fails if either never opens.
      TestSupport.connect(16005).close();
      TestSupport.connect(16006).close();
      hostObj.finish();
      // Each case breaks one setting in a different way: a required parameter removed, EwModuleId
      // above its 0-255 range, and a MaxQueueSize that is not a number.
      for(String badArr[] : new String[][] { { "ListenPortNums",null },
                                      { "EwModuleId","300" }, { "MaxQueueSize","many" } })
      {
         outBufObj.reset();
         hostObj = new TestSupport(TestSupport.settingsFile(badArr));
         hostObj.send("1001 1 100 1700000000000 1 2 3");
         hostObj.send("1002 1 100 1700000000000 1 2 3");
         hostObj.finish();
                    // one warning, naming the parameter; data dropped unseen:
         final String outStr = outBufObj.toString();
         assertTrue(outStr,outStr.contains("configuration error(s):") && outStr.contains(badArr[0]));
         // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
         // the number of warnings; for one warning that is 2 - 1 = 1.
         assertEquals(outStr,1,outStr.split("WARNING:",-1).length - 1);
      }
   }

   @Test
   public void quitClosesListenPortAndConnection() throws Exception
   {
      final TestSupport hostObj = new TestSupport(TestSupport.settingsFile());
      final Socket sockObj = TestSupport.connect(16005);
      hostObj.finish();
      final InputStream inStm = sockObj.getInputStream();
      while(inStm.read() >= 0);
      try
      {
         // The connect must be refused once the listen socket is closed; reaching the next line
         // means it is still open.
         new Socket("127.0.0.1",16005).close();
         assertTrue("listen port still open",false);
      }
      catch(ConnectException ex) {}
   }

   @Test
   public void warningsGoToLogOnlyUntilQuit()
   {
      RockToEW.setUserMsgToLogOnlyFlag();
      RockToEW.usrMsgWarning("while log-only");
      // After onQuit the same call must write to standard output again, with the prefix checked
      // below.
      new RockToEW().onQuit();
      RockToEW.usrMsgWarning("after quit");
      assertFalse(outBufObj.toString().contains("while log-only"));
      assertTrue(errBufObj.toString().contains("while log-only"));
      assertTrue(outBufObj.toString().contains("WARNING: RockToEW: [Warning] after quit"));
   }

   @Test
   public void arrivingDataReachesImportAsTraceBuf2() throws Exception
   {
      final TestSupport hostObj = new TestSupport(TestSupport.settingsFile("ChannelNames","HHZ HHN"));
      final EarthwormImport importObj =
                         EwImport.readerOf(TestSupport.connect(16005).getInputStream());
      final int samplesArr[] = new int[2500];
      final StringBuilder lineBuf = new StringBuilder("1001 1 100 1700000000000");
      // The values are i*7 - 3000, so every sample differs and a wrong slice fails the array
      // comparison.
      for(int i=0; i<samplesArr.length; ++i)
         lineBuf.append(' ').append(samplesArr[i] = i*7 - 3000);
      hostObj.send(lineBuf.toString());
      hostObj.send("1001 3 100 1700000000000 7 8 9");     // not in ChannelNames
      hostObj.send("1002 2 100 1700000000000 7 8 9");     // another digitizer
      hostObj.send("1001 9 100 1700000000000 7 8 9");     // not in hardware config
      hostObj.send("TRIGGER");
      hostObj.send("1001 2 50 1700000001000 4 5 6");
      final List<TraceBuf2> traceBufList = new ArrayList<TraceBuf2>();
      // Other message types, such as 'alive' messages, are skipped; the test reads only until four
      // trace buffers arrive.
      while(traceBufList.size() < 4)
      {
         final EarthwormMessage msgObj = importObj.nextMessage();
         if(msgObj.getMessageType() == EarthwormMessage.MESSAGE_TYPE_TRACEBUF2)
            traceBufList.add(new TraceBuf2(msgObj.getData()));
      }
      hostObj.finish();
      for(int i=0; i<3; ++i)
      {
         final TraceBuf2 traceBufObj = traceBufList.get(i);
         // 2500 samples at 100 per second give three messages of 1000, 1000 and 500 samples, each
         // starting 10 seconds after the one before.
         final int numSamps = (i < 2) ? 1000 : 500;
         assertEquals("KM.ROCK1.00.HHZ",traceBufObj.getNetwork() + '.' + traceBufObj.getStation() +
                           '.' + traceBufObj.getLocId() + '.' + traceBufObj.getChannel());
         assertEquals(1700000000.0 + 10*i,traceBufObj.getStartTime(),1e-6);
         // The end time is the time of the last sample, not one past it: for 1000 samples that is
         // start + 999/100 = start + 9.99.
         assertEquals(traceBufObj.getStartTime() + (numSamps-1)/100.0,traceBufObj.getEndTime(),1e-6);
         assertArrayEquals(Arrays.copyOfRange(samplesArr,1000*i,1000*i + numSamps),
                                                                 traceBufObj.getIntData());
      }
      assertEquals("HHN",traceBufList.get(3).getChannel());
      // The data line gave 1700000001000 ms, which is expected back as 1700000001.0 epoch seconds.
      assertEquals(1700000001.0,traceBufList.get(3).getStartTime(),1e-6);
      assertArrayEquals(new int[] { 4, 5, 6 },traceBufList.get(3).getIntData());
   }
}
