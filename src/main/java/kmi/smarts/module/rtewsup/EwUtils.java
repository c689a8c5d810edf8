package kmi.smarts.module.rtewsup;

import java.nio.charset.StandardCharsets;

/**
 * Utility methods and classes for Earthworm messages.
 *
 */
public class EwUtils
{
   //=============================================================================
   /**
    * Converts a string to a byte-array, one byte per character.
    * @param str the string to convert.
    * @return a new byte-array.
    */
   public static byte[] stringToBytes(String str)
   {
      // ISO-8859-1 maps characters 0-255 to one byte each; other characters become '?'.
      return str.getBytes(StandardCharsets.ISO_8859_1);
   }

   /**
    * Converts a byte-array to a string, one character per byte.
    * @param byteArr the byte-array to convert.
    * @return a new string.
    */
   public static String bytesToString(byte byteArr[])
   {
      return new String(byteArr,StandardCharsets.ISO_8859_1);
   }

   /**
    * Converts a section of a byte-array to a string, one character per byte.
    * The section is clipped at the end of the array, so a short array gives
    * a short string.
    * @param byteArr the byte-array to convert.
    * @param offs the index of the first byte to convert.
    * @param len the number of bytes to convert.
    * @return a new string.
    */
   public static String bytesToString(byte byteArr[],int offs,int len)
   {
      // For example, a 10-byte array with offs 8 and len 5 gives 2 characters. offs itself must
      // still lie within the array.
      return new String(byteArr,offs,Math.max(0,Math.min(len,byteArr.length-offs)),
                                                        StandardCharsets.ISO_8859_1);
   }

   //=============================================================================
   /**
    * Exception thrown when message data cannot be interpreted.
    */
   public static class BadMsgDataException extends Exception
   {
      public BadMsgDataException(String msgStr)
      {
         super(msgStr);
      }
   }

}// end of <code>EwUtils</code> class.
