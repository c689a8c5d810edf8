package kmi.smarts.module.rtewsup;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.module.RockToEW;

/**
 * Class that orchestrates the setup and management of Earthworm
 * 'export' system for the module.
 *
 */
public class EwExportManager
{
       //======================
       // Instance variables:
       //======================
          // Object that contains module configuration parameters (warning:
          // null until startup() method is called):
    protected ModConfigParams modConfigParamsObj = null;
          // Array of EwExporter objects currently in use for module:
    protected EwExporter ewExporterArray[] = new EwExporter[0];
          // Message logo object for data messages (warning: null until startup()
          // method called):
    protected EwMsgLogo dataMessageLogoObj = null;
          // Trace-buffer object used for data messages (warning: null until
          // startup() method called; persistent access provided for performance):
    protected EwTraceBuf dataMsgTraceBufObj = null;
          // Maximum number of samples to be exported per message:
    protected final int MAXSAMPS_PER_TRACBUF = 1000;

   /**
    * Invoked from the <code>onCreate()</code> method to perform initial
    * setup.
    * After this method has been called the other methods may be called.
    *
    */
   public synchronized void startup(ModConfigParams modConfigParams)
   {
      // With a null argument the manager stays unconfigured, and deliverMessage then refuses every
      // message.
      if(modConfigParams == null)    // if invalid arg then just return
         return;
                              // save reference to configuration parameters
                              // object, used in other methods:
      modConfigParamsObj = modConfigParams;
                              // create a "send alive" message (type 3,
                              // heartbeat) that will be sent to Earthworm:
      final EwMessage aliveMsg =
                new EwMessage(new EwMsgLogo(3,
                                            modConfigParams.ewModuleIdVal,
                                            modConfigParams.ewInstallIdVal),
                                EwUtils.stringToBytes(modConfigParams.sendAliveMsgTextStr));
                              // setup and startup export-objects for each
                              // IP/Port value:
      if(modConfigParams.listenPortNumsArr != null)
      {
         ewExporterArray = new EwExporter[modConfigParams.listenPortNumsArr.length];
         for(int i=0; i<modConfigParams.listenPortNumsArr.length; ++i)
         {
            EwExporter exportObj =
                              new EwExporter(modConfigParams.listenPortAddrStr,
                                             modConfigParams.listenPortNumsArr[i],
                                             modConfigParams.maxQueueSizeVal,
                                             modConfigParams.retryDelayMSVal,
                                             modConfigParams.sendAliveIntvlSecsVal,
                                             aliveMsg,
                                             modConfigParams.recvAliveIntvlSecsVal,
                                             modConfigParams.recvAliveMsgTextStr,
                                             modConfigParams.dropTimeoutSecsVal);
            exportObj.start();
            ewExporterArray[i] = exportObj;
         }
      }
                              // create message-logo object for data messages
                              // (type 19, trace-buffer-2):
      dataMessageLogoObj =
              new EwMsgLogo(19, modConfigParams.ewModuleIdVal,
                                                   modConfigParams.ewInstallIdVal);
                              // create default trace-buffer object:
      dataMsgTraceBufObj = new EwTraceBuf();
      // These values stay fixed for every data message; only the per-channel fields and timing are
      // overwritten in deliverMessage.
      dataMsgTraceBufObj.isTraceBuf2Flag = true;
      dataMsgTraceBufObj.pin = 0;
      dataMsgTraceBufObj.dataType = "s4";
      dataMsgTraceBufObj.quality = "";
      dataMsgTraceBufObj.pad = "";
   }

   //----------------------------------------------------------------------------
   /**
    * Invoked from the <code>onQuit()</code> method to terminate the
    * export objects.
    * After this method has been called the other methods will not be called
    * unless the <code>startup()</code> method is called again.
    *
    */
   public synchronized void shutdown()
   {
      // Exporters are only terminated; the array is kept, so calling shutdown twice terminates
      // them again.
      if(ewExporterArray != null)
      {
         for(int i=0; i<ewExporterArray.length; ++i)
            ewExporterArray[i].terminate();
      }
   }

   //----------------------------------------------------------------------------
   /**
    * Prepares a SMARTS 'time-series' data array for delivery to the
    * Earthworm system via trace-buffer message(s).
    * <p>
    * @param chanObj the channel object to which the data object belongs.
    * @param dataObj the data object whose data will be used to prepare
    *                the trace-buffer messages.
    *
    */
   public synchronized void deliverMessage(DigChannel chanObj,SMARTSData dataObj)
   {
                              // abort if no module configuration parameters
                              // setup yet (presumably the startup() method
                              // was not called):
      if(modConfigParamsObj == null)
      {
         RockToEW.usrMsgWarning("EwExportManager:  Module configuration parameters not setup; unable to deliver message");
         return;
      }

                              // check if channel-name matches the user-selected
                              // 'channel names' parameter; skip processing
                              // if no match:
      if(!isSelectedChannelName(chanObj.channelIdStr))
      {
         if(RockToEW.isDebugLevel4())
            RockToEW.usrMsgDebug("EwExportManager.deliverMessage:  No match to 'ChannelNames'" +
                                                                  " parameter; message not delivered");
         return;
      }
                              // use station-name, network-name, channel-name,
                              // location-code, and sampling-rate values of
                              // data object in trace-buffer message:
      dataMsgTraceBufObj.station = chanObj.stationNameStr;
      dataMsgTraceBufObj.network = chanObj.networkNameStr;
      dataMsgTraceBufObj.channel = chanObj.channelIdStr;
      dataMsgTraceBufObj.location = chanObj.locationCodeStr;
      dataMsgTraceBufObj.samplingRate = dataObj.getSPS();
                              // for each section of data up to the max-samples
                              // amount:
      dataMsgTraceBufObj.sampleDataArray = dataObj.getSamples();
      final long startTime = dataObj.getStartTime();
      // Start time is in milliseconds and is converted to seconds, for example 1500 ms becomes 1.5
      // s.
      dataMsgTraceBufObj.startTime = startTime/1000.0;
      final int nSamples = dataObj.getNSamples();
      // Data is split into messages of at most 1000 samples. For 2500 samples the messages start
      // at index 0, 1000 and 2000, with 1000, 1000 and 500 samples.
      int sampIdx = 0, nSampsPerMessage = nSamples;
      if(nSampsPerMessage > MAXSAMPS_PER_TRACBUF)
         nSampsPerMessage = MAXSAMPS_PER_TRACBUF;
      // With zero samples, one message with no samples is still sent before the loop exits.
      while(true)
      {
                              // set number of samples for this message:
         dataMsgTraceBufObj.numSamples = nSampsPerMessage;
                              // add samples-array indexes to trace-buffer
                              // object, or zero values if not needed:
         if(nSampsPerMessage < nSamples)
         {
            dataMsgTraceBufObj.sampArrStartIdx = sampIdx;
            dataMsgTraceBufObj.sampArrLength = nSampsPerMessage;
         }
         else
            dataMsgTraceBufObj.sampArrStartIdx =
                dataMsgTraceBufObj.sampArrLength = 0;
                              // if OK then calculate trace-buffer end-time
                              // from start-time and number-samples, else set
                              // end-time equal to start-time (number of
                              // samples must be one or more for end-time to
                              // be correct):
         if(dataMsgTraceBufObj.numSamples > 0 && dataMsgTraceBufObj.samplingRate > 0.0)
            dataMsgTraceBufObj.endTime = dataMsgTraceBufObj.startTime +
                         (dataMsgTraceBufObj.numSamples - 1) / dataMsgTraceBufObj.samplingRate;
         else
            dataMsgTraceBufObj.endTime = dataMsgTraceBufObj.startTime;
                              // create trace-buffer-data message from the
                              // trace-buffer object:
         final EwMessage messageObj =
              new EwMessage(dataMessageLogoObj,dataMsgTraceBufObj.generateDataBytes());
                              // loop through exporter objects:
         for(int i=0; i<ewExporterArray.length; ++i)
         {
                              // add message to queue in exporter object:
            ewExporterArray[i].addMsgToQueue(messageObj);
         }
                              // increment samples-index value by length of
                              // last message's data:
         sampIdx += nSampsPerMessage;
                              // if all samples completed for this section
                              // of data then break out of loop:
         if(sampIdx >= nSamples)
            break;
                              // limit number of samples in next message to
                              // remaining number:
         nSampsPerMessage = nSamples - sampIdx;
         if(nSampsPerMessage > MAXSAMPS_PER_TRACBUF)
            nSampsPerMessage = MAXSAMPS_PER_TRACBUF;
                              // update start-time for next message:
         if(dataMsgTraceBufObj.samplingRate > 0.0)
            dataMsgTraceBufObj.startTime = startTime/1000.0 +
                                    sampIdx/dataMsgTraceBufObj.samplingRate;
         else
            dataMsgTraceBufObj.startTime = startTime/1000.0;
      }
   }

   //============================================================================
   //Helper methods:
   //============================================================================
         // Determines if specified channel ID is on the list of channels to
         // be processed:
   public boolean isSelectedChannelName(String chIdStr)
   {
      // A null channel-name set means every channel is selected.
      return modConfigParamsObj.channelNamesSetObj == null ?
                          true : modConfigParamsObj.channelNamesSetObj.contains(chIdStr);
   }

}// end of <code>EwExportManager</code> class.
