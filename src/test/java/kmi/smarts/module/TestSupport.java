package kmi.smarts.module;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.Properties;

import kmi.smarts.lib.SMARTSHost;

/**
 * Test helpers:  the module run on the host stand-in, fed through a pipe,
 * its settings, and a loopback connection.
 */
public class TestSupport
{
   final PipedOutputStream pipeObj = new PipedOutputStream();
   final Thread hostThreadObj;

   // Starts the host stand-in with RockToEW, the given module settings and
   // config/hardware.properties:
   public TestSupport(String settingsFileStr) throws IOException
   {
      // The 1 MiB pipe (1 << 20 bytes) lets a long line be sent without waiting for the host to
      // read it. Input is replaced before the host starts reading.
      System.setIn(new PipedInputStream(pipeObj,1 << 20));
      hostThreadObj = new Thread(() ->
         {
            try
            {
               SMARTSHost.main(new String[] { RockToEW.class.getName(), settingsFileStr,
                                                        "config/hardware.properties" });
            }
            catch(Exception ex)
            {
               // Runnable cannot throw checked exceptions, so they are wrapped here; this ends
               // only the host thread.
               throw new RuntimeException(ex);
            }
         });
      hostThreadObj.start();
   }

   public void send(String lineStr) throws IOException
   {
      pipeObj.write((lineStr + "\n").getBytes());
      pipeObj.flush();
   }

   // Ends the input and waits for the host to quit:
   public void finish() throws Exception
   {
      pipeObj.close();
      // The join waits at most 10 seconds and does not fail if the host is still running.
      hostThreadObj.join(10000);
   }

   // Writes config/module.properties with the given name/value changes (a null
   // value removes the name) to a temporary file and returns its path:
   public static String settingsFile(String... nameValArr) throws IOException
   {
      final Properties propsObj = new Properties();
      try(FileReader rdrObj = new FileReader("config/module.properties"))
      {
         propsObj.load(rdrObj);
      }
      // Arguments are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
      for(int i=0; i<nameValArr.length; i+=2)
      {
         if(nameValArr[i+1] == null)
            propsObj.remove(nameValArr[i]);
         else
            propsObj.setProperty(nameValArr[i],nameValArr[i+1]);
      }
      final File fileObj = File.createTempFile("module",".properties");
      // The temporary file is removed when the JVM exits.
      fileObj.deleteOnExit();
      try(FileWriter wtrObj = new FileWriter(fileObj))
      {
         propsObj.store(wtrObj,null);
      }
      return fileObj.getPath();
   }

   // Connects to a local port, trying for up to 5 seconds while it is not
   // yet listening; reads wait at most 10 seconds:
   public static Socket connect(int portNum) throws Exception
   {
      for(int i=0; ; ++i)
      {
         try
         {
            final Socket sockObj = new Socket("127.0.0.1",portNum);
            sockObj.setSoTimeout(10000);
            return sockObj;
         }
         catch(IOException ex)
         {
            // 50 retries 100 ms apart give about 5 seconds. The next failure is rethrown.
            if(i >= 50)
               throw ex;
            Thread.sleep(100);
         }
      }
   }
}
