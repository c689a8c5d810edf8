package kmi.smarts.module.rtewsup;

/**
 * Class that contains the logo for an Earthworm message.
 *
 */
public class EwMsgLogo
{
       //======================
       // Instance variables:
       //======================
          // Values of logo in message:
   public final int typeVal, moduleVal, instIdVal;

          // Earthworm message-logo bytes size:
   public static final int LOGO_BYTES_LEN = 9;

    //=============================================================================
    /**
     * Creates an Earthworm-message-logo object.
     * @param typeVal the type value for the message logo.
     * @param moduleVal the module value for the message logo.
     * @param instIdVal the installation-ID value for the message logo.
     * @throws IllegalArgumentException if one or more values are not in the
     *                                  range 0-255.
     */
   public EwMsgLogo(int typeVal,int moduleVal,int instIdVal)
                                                       throws IllegalArgumentException
   {
      // Each value must fit three decimal digits and one byte, so the range 0-255 is enforced.
      if(typeVal < 0 || typeVal > 255 || moduleVal < 0 || moduleVal > 255 ||
                                                  instIdVal < 0 || instIdVal > 255)
         throw new IllegalArgumentException("Message logo value(s) out of bounds");
      this.typeVal = typeVal;
      this.moduleVal = moduleVal;
      this.instIdVal = instIdVal;
   }

    /**
     * Returns a byte-array containing the Earthworm-message-data
     * representation of the message.
     * @return a byte-array containing the Earthworm-message-data
     * representation of the message.
     */
   public byte[] toMsgDataBytes()
   {
      // The logo is written as three right-aligned 3-character fields in the order instId, module,
      // type; for example 1, 2, 3 become "  1  2  3".
      return EwUtils.stringToBytes(valToStr(instIdVal) +
                                    valToStr(moduleVal) + valToStr(typeVal));
   }

   protected String valToStr(int val)
   {
      return val<10 ? ("  "+val) : ((val<100) ? (" "+val) : (""+val));
   }


   //=============================================================================
   /**
    * Creates an Earthworm-message-logo object.
    * @param msgDataBytes byte-array from which to extract the message-logo
    *                     information.
    * @return a new EwMsgLogo instance that contains the message-logo data.
    * @exception EwUtils.BadMsgDataException if the byte-array did not contain
    *                                        valid message-logo data.
    */
    public static EwMsgLogo createFromDataBytes(byte msgDataBytes[])
                                                     throws EwUtils.BadMsgDataException
    {
       final String logoStr = EwUtils.bytesToString(msgDataBytes,0,LOGO_BYTES_LEN);
       // Fewer than 9 characters means the data is too short to hold a complete logo.
       if(logoStr.length() < LOGO_BYTES_LEN)
          throw new EwUtils.BadMsgDataException("No enough data for message logo (\"" +
                                                                       logoStr + "\")");
       try
       {
          // The fields are parsed in the same order as toMsgDataBytes writes them, and passed to
          // the constructor in type, module, instId order.
          final int instId = Integer.parseInt(logoStr.substring(0,3).trim());
          final int moduleId = Integer.parseInt(logoStr.substring(3,6).trim());
          final int msgType = Integer.parseInt(logoStr.substring(6,9).trim());
          return new EwMsgLogo(msgType,moduleId,instId);
       }
       catch(NumberFormatException ex)
       {
          throw new EwUtils.BadMsgDataException("Error parsing message logo values (\"" +
                                                                       logoStr + "\")");
       }
       catch(IllegalArgumentException ex)
       {
          // Values that parse but fall outside 0-255 are reported as bad message data as well.
          throw new EwUtils.BadMsgDataException(ex.getMessage() +
                                                           " (\"" + logoStr + "\")");
       }
    }

}// end of <code>EwMsgLogo</code> class.
