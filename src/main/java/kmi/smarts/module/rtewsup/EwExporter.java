package kmi.smarts.module.rtewsup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

import kmi.smarts.module.RockToEW;

/**
 * Thread that listens on a TCP port for an Earthworm import connection,
 * serves one import at a time, sends it the queued messages and 'alive'
 * messages, and drops it when its 'alive' messages stop or a send is stuck.
 *
 */
public class EwExporter extends Thread
{
       //======================
       // Class variables:
       //======================
          // Earthworm framing bytes (start, end and escape):
   public static final int STX = 0x02, ETX = 0x03, ESC = 0x1b;
          // Time between checks of the connection, in milliseconds:
   protected static final int CHECK_INTVL_MS = 250;

       //======================
       // Instance variables:
       //======================
          // Configuration values (see ModConfigParams):
   protected final String listenAddrStr;
   protected final int listenPortNum, maxQueueSizeVal, retryDelayMSVal,
               sendAliveIntvlSecsVal, recvAliveIntvlSecsVal, dropTimeoutSecsVal;
   protected final EwMessage aliveMsgObj;
   protected final String recvAliveMsgTextStr;
          // String to be prefixed to messages sent to user-messages:
   protected final String msgPrefixStr;
          // Messages waiting to be sent, oldest first:
   protected final LinkedList<EwMessage> msgQueueObj = new LinkedList<EwMessage>();
          // Listen socket and import connection (null = none):
   protected volatile ServerSocket serverSocketObj = null;
   protected volatile Socket connSocketObj = null;
   protected volatile boolean terminateFlag = false;
          // Time of last 'alive' message received and start time of send in
          // progress (0 = none), in milliseconds:
   protected volatile long lastRecvAliveTimeMs, writeStartTimeMs;

   //=============================================================================
   /**
    * Creates an export thread; <code>start()</code> starts it.
    * @param addr address to listen on (null or empty = all local addresses).
    * @param port port number to listen on.
    * @param maxQueueSize maximum number of messages held; when full the
    *                     oldest is discarded.
    * @param retryDelayMS delay before a failed listen is retried.
    * @param sendAliveIntvlSecs interval for sending <code>aliveMsg</code>
    *                           (0 = none sent).
    * @param aliveMsg the 'alive' message to send.
    * @param recvAliveIntvlSecs time without a received 'alive' message after
    *                           which the connection is dropped (0 = none).
    * @param recvAliveMsgText text of 'alive' messages from the import.
    * @param dropTimeoutSecs time after which an unfinished send drops the
    *                        connection.
    */
   public EwExporter(String addr,int port,int maxQueueSize,int retryDelayMS,
                     int sendAliveIntvlSecs,EwMessage aliveMsg,int recvAliveIntvlSecs,
                     String recvAliveMsgText,int dropTimeoutSecs)
   {
      // The port is put in the thread name so that exporters can be told apart; the reader thread
      // takes this name plus "-reader".
      super("EwExporter-" + port);
      listenAddrStr = addr;
      listenPortNum = port;
      maxQueueSizeVal = maxQueueSize;
      retryDelayMSVal = retryDelayMS;
      sendAliveIntvlSecsVal = sendAliveIntvlSecs;
      aliveMsgObj = aliveMsg;
      recvAliveIntvlSecsVal = recvAliveIntvlSecs;
      recvAliveMsgTextStr = recvAliveMsgText;
      dropTimeoutSecsVal = dropTimeoutSecs;
      msgPrefixStr = "EwExporter (port " + port + "):  ";
   }

   //=============================================================================
   /**
    * Adds a message to the queue of messages to be sent; when the queue is
    * full the oldest message is discarded.
    * @param msgObj the message to add.
    */
   public void addMsgToQueue(EwMessage msgObj)
   {
      // The queue lock is shared with serveConnection(), and notifyAll() wakes a sender that is
      // waiting on an empty queue.
      synchronized(msgQueueObj)
      {
         // This keeps the size at most maxQueueSizeVal. For example, with a maximum of 1000 and
         // 1000 held, the oldest is removed and the size stays 1000. The configuration enforces a
         // minimum of 1.
         if(msgQueueObj.size() >= maxQueueSizeVal)
            msgQueueObj.removeFirst();
         msgQueueObj.addLast(msgObj);
         msgQueueObj.notifyAll();
      }
   }

   //-----------------------------------------------------------------------------
   /**
    * Closes the listen socket and the import connection and ends the thread.
    */
   public void terminate()
   {
      // The flag is set before closing so that the exceptions caused by the closes are taken as
      // shutdown, not logged and retried.
      terminateFlag = true;
      closeObj(serverSocketObj);
      closeObj(connSocketObj);
      // Interrupting wakes a retry sleep or a queue wait. A blocked accept or socket I/O is ended
      // by the closes above instead.
      interrupt();
   }

   //=============================================================================
   public void run()
   {
      // Each accepted import is served to the end before the next accept, so only one import is
      // served at a time. Others wait in the backlog of 50.
      while(!terminateFlag)
      {
         try
         {
                              // if not listening then open listen socket,
                              // else wait for and serve next import:
            if(serverSocketObj == null)
            {
               // A null address binds all local addresses.
               serverSocketObj = new ServerSocket(listenPortNum,50,
                                 (listenAddrStr != null && listenAddrStr.length() > 0) ?
                                         InetAddress.getByName(listenAddrStr) : null);
               RockToEW.usrMsgInfo(msgPrefixStr + "Listening for import connection");
            }
            else
               serveConnection(serverSocketObj.accept());
         }
         catch(Exception ex)
         {
            // Closing the listen socket in terminate() makes accept() throw, and the flag
            // separates that from a real failure.
            if(terminateFlag)
               break;
            RockToEW.usrMsgWarning(msgPrefixStr + "Unable to listen for import connection:  " +
                                        ex + "; retrying in " + retryDelayMSVal + " ms");
            // After any error the listen socket is thrown away and rebuilt on the next pass.
            closeObj(serverSocketObj);
            serverSocketObj = null;
            try
            {
               // A zero delay retries at once. An interrupted sleep just goes back to check the
               // flag.
               sleep(retryDelayMSVal);
            }
            catch(InterruptedException ex2) {}
         }
      }
      // This close covers the exits through break; closing an already closed socket has no effect.
      closeObj(serverSocketObj);
   }

   //-----------------------------------------------------------------------------
   // Sends queued and 'alive' messages to the import until the connection is
   // closed or dropped; a separate thread reads from the import:
   protected void serveConnection(final Socket sockObj)
   {
      // The connection is kept here so terminate() can close it. It is not cleared afterwards.
      connSocketObj = sockObj;
      RockToEW.usrMsgInfo(msgPrefixStr + "Import connected from " +
                                                       sockObj.getRemoteSocketAddress());
      // The alive timer starts at connect, so the import gets a full interval before its first
      // 'alive' message is due.
      lastRecvAliveTimeMs = System.currentTimeMillis();
      writeStartTimeMs = 0;
      // Reading runs on its own thread so its checks still run while a write is blocked. Its close
      // of the socket ends this loop and unblocks the write. It is a daemon thread so it does not
      // keep the JVM running.
      final Thread readerThreadObj = new Thread(() -> readMessages(sockObj),getName() + "-reader");
      readerThreadObj.setDaemon(true);
      readerThreadObj.start();
      try
      {
         final OutputStream outStm = new BufferedOutputStream(sockObj.getOutputStream());
         // Starting at 0 makes the first 'alive' message go out as soon as the import connects.
         long nextAliveTimeMs = 0;
         while(!terminateFlag && !sockObj.isClosed())
         {
            EwMessage msgObj;
            final long nowMs = System.currentTimeMillis();
            // A due 'alive' message is sent ahead of any queued messages.
            if(sendAliveIntvlSecsVal > 0 && nowMs >= nextAliveTimeMs)
            {
               msgObj = aliveMsgObj;
               // For example, an interval of 30 puts the next one 30000 ms later. The long
               // multiply keeps large second counts from overflowing.
               nextAliveTimeMs = nowMs + sendAliveIntvlSecsVal*1000L;
            }
            else
            {
               synchronized(msgQueueObj)
               {
                  // The wait is bounded by 250 ms so that closure, termination and alive deadlines
                  // are rechecked while idle. On timeout pollFirst() gives null.
                  if(msgQueueObj.isEmpty())
                     msgQueueObj.wait(CHECK_INTVL_MS);
                  msgObj = msgQueueObj.pollFirst();
               }
            }
            if(msgObj != null)
            {
               // The reader thread reads this to spot a stuck send, and 0 means no send is in
               // progress. A failed send leaves it set until the next connection resets it.
               writeStartTimeMs = System.currentTimeMillis();
               writeMessage(outStm,msgObj);
               writeStartTimeMs = 0;
               if(RockToEW.isDebugLevel4())
                  RockToEW.usrMsgDebug(msgPrefixStr + "Sent message:  " + msgObj);
            }
         }
      }
      catch(Exception ex)
      {
         // Errors after the reader or terminate() closed the socket are expected and not warned
         // about. The message whose send failed is not requeued.
         if(!terminateFlag && !sockObj.isClosed())
            RockToEW.usrMsgWarning(msgPrefixStr + "Error sending to import:  " + ex);
      }
      closeObj(sockObj);
      RockToEW.usrMsgInfo(msgPrefixStr + "Import connection closed");
   }

   //-----------------------------------------------------------------------------
   // Reads framed messages from the import and drops the connection when no
   // 'alive' message comes in time or a send is stuck:
   protected void readMessages(Socket sockObj)
   {
      final ByteArrayOutputStream msgBufObj = new ByteArrayOutputStream();
      boolean inMsgFlag = false, escFlag = false;
      try
      {
         // The 250 ms read timeout lets the deadline checks run even when the import sends
         // nothing.
         sockObj.setSoTimeout(CHECK_INTVL_MS);
         final InputStream inStm = new BufferedInputStream(sockObj.getInputStream());
         while(true)
         {
            final long nowMs = System.currentTimeMillis();
            // For example, with 60 seconds the connection is dropped once more than 60000 ms pass
            // since the last 'alive' message or since connect.
            if(recvAliveIntvlSecsVal > 0 &&
                             nowMs - lastRecvAliveTimeMs > recvAliveIntvlSecsVal*1000L)
            {
               RockToEW.usrMsgWarning(msgPrefixStr + "No alive message from import in " +
                              recvAliveIntvlSecsVal + " seconds; dropping connection");
               break;
            }
            // The value is read once so the test and the subtraction see the same value while the
            // sender thread resets it.
            final long writeStartMs = writeStartTimeMs;
            if(writeStartMs > 0 && nowMs - writeStartMs > dropTimeoutSecsVal*1000L)
            {
               RockToEW.usrMsgWarning(msgPrefixStr + "Send to import not finished in " +
                                 dropTimeoutSecsVal + " seconds; dropping connection");
               break;
            }
            final int byteVal;
            try
            {
               byteVal = inStm.read();
            }
            catch(SocketTimeoutException ex)
            {
               continue;
            }
            if(byteVal < 0)
            {
               RockToEW.usrMsgInfo(msgPrefixStr + "Connection closed by import");
               break;
            }
                              // STX starts a message, unescaped ETX ends it,
                              // ESC is dropped and keeps the byte after it:
            if(escFlag)
            {
               // An escaped byte is kept even outside a message. Bytes outside a message pile up
               // until the next STX resets the buffer.
               msgBufObj.write(byteVal);
               escFlag = false;
            }
            else if(byteVal == ESC)
               escFlag = true;
            else if(byteVal == STX)
            {
               // A new STX throws away any unfinished message.
               msgBufObj.reset();
               inMsgFlag = true;
            }
            else if(byteVal == ETX && inMsgFlag)
            {
               inMsgFlag = false;
               // toByteArray() gives a copy, so the buffer can be reused for the next message.
               processRecvMessage(msgBufObj.toByteArray());
            }
            else
               msgBufObj.write(byteVal);
         }
      }
      catch(IOException ex)
      {
         if(!sockObj.isClosed())
            RockToEW.usrMsgWarning(msgPrefixStr + "Error reading from import:  " + ex);
      }
      // Closing here ends the sender loop through isClosed() and unblocks a stuck write.
      closeObj(sockObj);
   }

   //-----------------------------------------------------------------------------
   protected void processRecvMessage(byte msgNLogoData[])
   {
      try
      {
         // Only data exactly equal to the configured text refreshes the alive timer. Messages that
         // cannot be read are ignored apart from debug output.
         final EwMessage msgObj = EwMessage.createFromDataBytes(msgNLogoData);
         if(msgObj.getMessageDataAsStr().equals(recvAliveMsgTextStr))
            lastRecvAliveTimeMs = System.currentTimeMillis();
         if(RockToEW.isDebugLevel2())
            RockToEW.usrMsgDebug(msgPrefixStr + "Received message:  " + msgObj.getLogoAndDataAsStr());
      }
      catch(EwUtils.BadMsgDataException ex)
      {
         if(RockToEW.isDebugLevel2())
            RockToEW.usrMsgDebug(msgPrefixStr + "Unreadable message received:  " + ex);
      }
   }

   //-----------------------------------------------------------------------------
   // Writes a message framed by STX and ETX, with STX, ETX and ESC bytes
   // escaped by ESC:
   protected static void writeMessage(OutputStream outStm,EwMessage msgObj) throws IOException
   {
      // This framing is the inverse of readMessages(). For example, data 0x41 0x03 goes out as
      // 0x02 0x41 0x1b 0x03 0x03.
      outStm.write(STX);
      for(byte byteVal : msgObj.getLogoAndMsgDataArray())
      {
         if(byteVal == STX || byteVal == ETX || byteVal == ESC)
            outStm.write(ESC);
         outStm.write(byteVal);
      }
      outStm.write(ETX);
      // Flushing each message is needed because the stream is buffered. Without it, messages,
      // including 'alive' ones, could sit unsent.
      outStm.flush();
   }

   //-----------------------------------------------------------------------------
   protected static void closeObj(Closeable obj)
   {
      try
      {
         // Null is ignored and close errors are dropped, so this can be called on any state.
         if(obj != null)
            obj.close();
      }
      catch(IOException ex) {}
   }

}// end of <code>EwExporter</code> class.
