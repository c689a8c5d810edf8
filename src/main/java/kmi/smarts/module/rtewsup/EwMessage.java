package kmi.smarts.module.rtewsup;

/**
 * Class that contains an Earthworm message-logo object and a
 * corresponding message-data byte-array.
 *
 */
public class EwMessage
{
       //======================
       // Instance variables:
       //======================
          // EwMsgLogo object for message:
   public final EwMsgLogo msgLogoObj;
          // Byte-array containing both message-logo and message-data:
   public final byte logoAndMsgDataArray[];

    //=============================================================================
    /**
     * Creates an Earthworm-message-data object.
     * @param mlogoObj the Earthworm-message-logo object associated with the message.
     * @param logoAndMsgData byte-array containing message-logo and
     *                       message-data, or message-data-only if
     *                       <code>isMsgAndLogoArray</code> is false.
     * @param isMsgAndLogoArray true if <code>logoAndMsgData</code>
     *                          begins with message-logo info.
     */
   public EwMessage(EwMsgLogo mlogoObj,byte logoAndMsgData[],boolean isMsgAndLogoArray)
   {
      msgLogoObj = mlogoObj;
      // A null logo is accepted only when the array already holds the logo; otherwise building the
      // logo bytes fails on the null.
      if(logoAndMsgData == null)
         throw new NullPointerException("Message-data array is null");
                    // if message/logo byte-array then just save reference:
      if(isMsgAndLogoArray)
         logoAndMsgDataArray = logoAndMsgData;
                    // if message-data-only byte-array then create proper byte-
                    // array that contains the message-logo and message-data:
      else
      {
         // For data-only input the 9 logo bytes are prepended, so the stored array always begins
         // with the logo.
         final byte logoDataArray[] = mlogoObj.toMsgDataBytes();
         logoAndMsgDataArray =
                    new byte[logoDataArray.length + logoAndMsgData.length];
         System.arraycopy(logoDataArray,0,logoAndMsgDataArray,0,logoDataArray.length);
         System.arraycopy(logoAndMsgData,0,logoAndMsgDataArray,
                                    logoDataArray.length,logoAndMsgData.length);
      }
   }
    /**
     * Creates an Earthworm-message-data object.
     * @param mlogoObj the Earthworm-message-logo object associated with the message.
     * @param msgData byte-array containing message-data.
     */
   public EwMessage(EwMsgLogo mlogoObj,byte msgData[])
   {
      this(mlogoObj,msgData,false);
   }

    /**
     * Returns the byte-array containing both message-logo and message-data.
     * @return the byte-array containing both message-logo and message-data
     * (warning:  this is a reference to the internal byte-array).
     */
   public byte[] getLogoAndMsgDataArray() { return logoAndMsgDataArray; }

   //=============================================================================
   public byte[] createMessageDataArray()
   {
      // Assumes the array holds at least the 9 logo bytes; a shorter array makes the size negative
      // and throws.
      final byte msgDataArray[] =
                          new byte[logoAndMsgDataArray.length-EwMsgLogo.LOGO_BYTES_LEN];
      System.arraycopy(logoAndMsgDataArray,EwMsgLogo.LOGO_BYTES_LEN,
                                               msgDataArray,0,msgDataArray.length);
      return msgDataArray;
   }

   /**
    * Returns the message-type value.
    * @return the message-type value, or -1 on error.
    */
   public int getMessageTypeVal()
   {
      // Returns -1 only when there is no logo object.
      return msgLogoObj!=null ? msgLogoObj.typeVal : -1;
   }

   /**
    * Returns the text in the message-data.
    * @return the text in the message-data.
    */
   public String getMessageDataAsStr()
   {
      return EwUtils.bytesToString(createMessageDataArray()).trim();
   }

   /**
    * Returns the length of the message-data.
    * @return the length of the message-data.
    */
   public int getMessageDataLen() { return logoAndMsgDataArray.length - EwMsgLogo.LOGO_BYTES_LEN; }

   /**
    * Returns a text string containing all logo values for the message.
    * @return a text string containing all logo values for the message.
    */
   public String getLogoInfoStr()
   {
      return msgLogoObj!=null ? ("type=" + msgLogoObj.typeVal +
                                   ", module=" + msgLogoObj.moduleVal + 
                                                  ", instID=" + msgLogoObj.instIdVal) :
                                                                     "<NoMsgLogo>";
   }

   /**
    * Returns a text string containing all logo values, and message-data
    * as text, for the message.
    * @return a text string containing all logo values, and message-data
    *         as text, for the message.
    */
   public String getLogoAndDataAsStr()
   {
      return getLogoInfoStr() + "; \"" + getMessageDataAsStr() + '"';
   }

   //-----------------------------------------------------------------------------
   public String toString()
   {
      return getLogoInfoStr() + ", dataLen=" + getMessageDataLen();
   }

   //-----------------------------------------------------------------------------
   /**
    * Creates an Earthworm-message-data object.
    * @param msgNLogoData byte-array containing message-logo and message-data.
    * @return new EwMessage instance containing message/data.
    * @exception EwUtils.BadMsgDataException if the byte-array did not contain
    *                               both valid message-logo and message-data.
    */
   public static EwMessage createFromDataBytes(byte msgNLogoData[])
                                                     throws EwUtils.BadMsgDataException
   {
      return new EwMessage(EwMsgLogo.createFromDataBytes(msgNLogoData),
                                                               msgNLogoData,true);
   }

}// end of <code>EwMessage</code> class.
