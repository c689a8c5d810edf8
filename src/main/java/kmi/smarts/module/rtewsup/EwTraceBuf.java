package kmi.smarts.module.rtewsup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class that holds the values of an Earthworm trace-buffer message and
 * generates its message-data bytes.
 *
 */
public class EwTraceBuf
{
       //======================
       // Instance variables:
       //======================
          // True for a trace-buffer-2 message, false for the older format:
   public boolean isTraceBuf2Flag;
          // Header values ("s4" = big-endian 4-byte integers):
   public int pin;
   public String dataType, quality, pad;
   public String station, network, channel, location;
          // Samples per second, and times (epoch seconds) of first and last
          // samples:
   public double samplingRate, startTime, endTime;
          // Sample values, and number of samples in the message:
   public int sampleDataArray[];
   public int numSamples;
          // Section of sample array to send (both 0 = whole array):
   public int sampArrStartIdx, sampArrLength;

          // Size of the message header:
   public static final int HEADER_BYTES_LEN = 64;

   //=============================================================================
   /**
    * Returns the message-data bytes:  the 64-byte header, then the samples as
    * 4-byte integers, in the byte order named by the data type ("i" = little-
    * endian, "s" = big-endian).
    * @return a new byte-array containing the message data.
    */
   public byte[] generateDataBytes()
   {
      // Start and length both 0 send the whole array. For example, start 1000 with length 500
      // sends indices 1000 to 1499.
      int sampLen = sampArrLength;
      if(sampArrStartIdx == 0 && sampLen == 0)
         sampLen = (sampleDataArray != null) ? sampleDataArray.length : 0;
      // For example, 1000 samples give 64 + 4*1000 = 4064 bytes.
      final ByteBuffer bufObj = ByteBuffer.allocate(HEADER_BYTES_LEN + 4*sampLen);
      // The header numbers and the samples both use this order. A null or non-"i" data type gives
      // big-endian.
      bufObj.order((dataType != null && dataType.startsWith("i")) ?
                                        ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
      // The numbers take 4+4+3*8 = 32 bytes. The text fields take 7+9+4+3+2+3+2+2 (or 7+9+9+3+2+2)
      // = 32, for 64 in all. numSamples is written as set, not taken from sampLen.
      bufObj.putInt(pin).putInt(numSamples);
      bufObj.putDouble(startTime).putDouble(endTime).putDouble(samplingRate);
      putText(bufObj,station,7);
      putText(bufObj,network,9);
      if(isTraceBuf2Flag)
      {
         putText(bufObj,channel,4);
         putText(bufObj,location,3);
         putText(bufObj,"20",2);
      }
      else
         putText(bufObj,channel,9);
      putText(bufObj,dataType,3);
      putText(bufObj,quality,2);
      putText(bufObj,pad,2);
      for(int i=0; i<sampLen; ++i)
         bufObj.putInt(sampleDataArray[sampArrStartIdx+i]);
      // array() is the buffer's backing array, which is filled exactly.
      return bufObj.array();
   }

   //-----------------------------------------------------------------------------
   // Writes text into a NUL-padded field of the given length (null = empty):
   protected static void putText(ByteBuffer bufObj,String str,int fieldLen)
   {
      // Longer text is cut to the field length with no NUL after it. For example, "ROCK1" in a
      // 7-byte field gives 5 bytes plus 2 NULs.
      final byte textArr[] = EwUtils.stringToBytes((str != null) ? str : "");
      final int len = Math.min(textArr.length,fieldLen);
      bufObj.put(textArr,0,len).put(new byte[fieldLen-len]);
   }

}// end of <code>EwTraceBuf</code> class.
