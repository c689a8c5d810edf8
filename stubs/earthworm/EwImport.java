package earthworm;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import edu.sc.seis.seisFile.earthworm.EarthwormEscapeOutputStream;
import edu.sc.seis.seisFile.earthworm.EarthwormHeartbeater;
import edu.sc.seis.seisFile.earthworm.EarthwormImport;
import edu.sc.seis.seisFile.earthworm.EarthwormMessage;
import edu.sc.seis.seisFile.earthworm.TraceBuf2;

/**
 * Stand-in for an Earthworm import module (Earthworm is a C system that no
 * registry serves), handing on to seisFile:  it connects to an exporter,
 * sends "alive" heartbeats every &lt;aliveSecs&gt; seconds (0 = none), and
 * prints each message it receives until the exporter closes the connection.
 * <p>
 * Usage:  EwImport &lt;host&gt; &lt;port&gt; &lt;aliveSecs&gt;
 */
public class EwImport
{
   public static void main(String args[]) throws Exception
   {
      final Socket sockObj = new Socket(args[0],Integer.parseInt(args[1]));
      final int aliveSecs = Integer.parseInt(args[2]);
      if(aliveSecs > 0)
      {
         new EarthwormHeartbeater(new EarthwormEscapeOutputStream(sockObj.getOutputStream()),
                                                                  aliveSecs,"alive",0,0);
      }
      final EarthwormImport importObj = readerOf(sockObj.getInputStream());
      try
      {
         while(true)
         {
            final EarthwormMessage msgObj = importObj.nextMessage();
            System.out.print("inst=" + msgObj.getInstitution() + " module=" + msgObj.getModule() +
                                                     " type=" + msgObj.getMessageType() + ":  ");
            if(msgObj.getMessageType() == EarthwormMessage.MESSAGE_TYPE_TRACEBUF2)
               System.out.println(new TraceBuf2(msgObj.getData()).toStringWithData());
            else
               System.out.println('"' + new String(msgObj.getData()) + '"');
         }
      }
      catch(EOFException ex)
      {
         System.out.println("Connection closed by exporter");
      }
   }

   // Returns a reader whose end of stream throws EOFException (seisFile's
   // reader would loop at its end):
   public static EarthwormImport readerOf(InputStream inStm)
   {
      return new EarthwormImport(new FilterInputStream(inStm)
         {
            public int read() throws IOException
            {
               final int byteVal = super.read();
               if(byteVal < 0)
                  throw new EOFException();
               return byteVal;
            }
         });
   }
}
