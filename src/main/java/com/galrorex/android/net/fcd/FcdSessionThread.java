/*
 * Runs one remote-control session with a networked player over two TCP sockets. The command socket
 * carries JSON requests and their replies, and the status socket receives pushed JSON state
 * changes. The session thread opens the output streams, starts one reader thread per socket and
 * sends a remote-id command. It then loops with a 10 ms pause per pass, sending a periodic ping
 * and draining a static command queue. Reader threads parse incoming objects into the DeviceStatus
 * singleton and post events to the Handler, which must be set before start(). Album or library
 * refreshes set a wait flag that holds the queue until the matching reply is parsed, and closing
 * stops the readers, closes both sockets and reports how the session ended.
 */
package com.galrorex.android.net.fcd;

import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;

import com.galrorex.android.log.Log;
import com.galrorex.fcd.LibraryGroup;
import com.galrorex.fcd.Playlist;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * As a Thread it can be started only once, and run() ends in close(), which nulls both sockets and
 * readers, so each new session needs a new instance built from freshly connected sockets.
 */
public class FcdSessionThread extends Thread {
       
    private static final String TAG = "FcdSessionThread";

    /**
     * Keys of a command-socket reply object: "cr" names the command the reply answers and "d"
     * carries its data; CmdSocketJsonReader.parseJSONObject reads "cr" first to decide how to
     * parse "d".
     */
    private static final String JSON_PROPERTY_CMDREPLY = "cr";
    private static final String JSON_PROPERTY_DATA = "d";
    
    final int EOL = 0x0A;

    /**
     * Static counter shared by all sessions; the constructor takes its current value as instanceId
     * and increments it, so ids run 0, 1, 2 in creation order and appear in thread names and log
     * lines.
     */
    private static int _instanceCounter = 0;
    private final int instanceId;
    
    /**
     * Codes 1 to 29 line up with STATUS_KEYWORDS: the keyword at index i maps to code i+1, so
     * reordering either list changes which event a status key produces. STAT_UNKNOWN (30) has no
     * keyword and is the fallback in processStatusEvent.
     */
    public enum STATUS_EVENT {
        STAT_SONGNUMBER_CHANGED(1),
        STAT_SONGTIME_CHANGED(2),
        STAT_SONGTOTALTIME_CHANGED(3),
        STAT_SONGNAME_CHANGED(4),
        STAT_PLAYLIST_CHANGED(5),
        STAT_SOURCE_CHANGED(6),
        STAT_PLAYSTAT_CHANGED(7),
        STAT_SOURCESTAT_CHANGED(8),
        STAT_VOLUME_MASTER_CHANGED(9),
        STAT_VOLUME_ACCOMP_CHANGED(10),
        STAT_MUTED_CHANGED(11),
        STAT_PLAY_EXPRESS_CHANGED(12),
        STAT_POWER_STAT_CHANGED(13),
        STAT_REPEAT_CHANGED(14),
        STAT_SHUFFLE_CHANGED(15),
        STAT_UI_LIST_OPENED(16),
        STAT_UI_DIALOG_OPENED(17),
        STAT_UI_DIALOG_STRING_OPENED(18),
        STAT_UI_DIALOG_DATE_OPENED(19),
        STAT_UI_DIALOG_TIME_OPENED(20),
        STAT_UI_DIALOG_VALUE_OPENED(21),
        STAT_UI_SCREEN_MAIN_OPENED(22),
        STAT_UI_DIALOG_HELP_OPENED(23),
        STAT_UI_DIALOG_PROGRESS_OPENED(24),
        STAT_UI_DIALOG_RADIO_OPENED(25),
        STAT_UI_DIALOG_ACCEPTED(26),
        STAT_MIDI_IO_INPUT(27),
        STAT_MIDI_IO_OUTPUT(28),
        STAT_MIDI_IO_OUTPUT_LXR(29),
        STAT_UNKNOWN(30);
        
        /**
         * Filled once in the static block below with every constant keyed by its code, so get() is
         * a single hash lookup; a code with no constant, such as 0 or 31, yields null.
         */
        private static final Map<Integer, STATUS_EVENT> lookupTable = new HashMap<Integer, STATUS_EVENT>();

        static {
            for(STATUS_EVENT s : EnumSet.allOf(STATUS_EVENT.class))
                 lookupTable.put(s.getCode(), s);
        }

        private int code;

        private STATUS_EVENT(int code) {
            this.code = code;
        }

        public int getCode() { 
            return code; 
        }

        public static STATUS_EVENT get(int code) { 
            return lookupTable.get(code); 
        }
    } 

    /**
     * Order is significant: processStatusEvent turns the matching index into an event code by
     * adding one. For example "vol_master" sits at index 8 and becomes code 9,
     * STAT_VOLUME_MASTER_CHANGED, and "guilist_accepted" at index 25 becomes code 26,
     * STAT_UI_DIALOG_ACCEPTED.
     */
    static final String[] STATUS_KEYWORDS = {
                                    "song_no",
                                    "songtime",
                                    "songtimetotal",
                                    "songname",
                                    "playlist",
                                    "source",
                                    "playstat",
                                    "sourcestat",
                                    "vol_master",
                                    "vol_acc",
                                    "muted",
                                    "play_express",
                                    "power_is_off",
                                    "repeat",
                                    "shuffle",
                                    "guilist",
                                    "guidialrespond",
                                    "guidialstring",
                                    "guidialdate",
                                    "guidialtime",
                                    "guidialvalue",
                                    "guidialmainscr",
                                    "guidialhelp",
                                    "guidialprogress",
                                    "guidialradio",
                                    "guilist_accepted",
                                    "midi_io_input",
                                    "midi_io_output",
                                    "midi_io_output_lxr",
                                    
    };
    /**
     * Handler message codes for the refresh wait. They are separate from the NetServiceManager
     * event codes sent elsewhere in this class.
     */
    public static final int MSG_WAIT_FOR_DATA = 101;
    /**
     * Posted by parseLibraryObject when a "gcl" reply is parsed while a CMD_REFRESH_SOURCES wait
     * is active; MSG_ALBUM_READY is the counterpart for a "gcp" reply and CMD_REFRESH_ALBUM, and
     * sendCommandRequest posts MSG_WAIT_FOR_DATA when such a wait starts.
     */
    public static final int MSG_SOURCES_READY = 102;
    public static final int MSG_ALBUM_READY = 103;
    
    /**
     * Outcome passed as the obj of EVENT_SESSION_TERMINATED: DEVICE_NO_CONNECTION is set when an
     * init() attempt throws, DEVICE_LOST_CONNECTION when the loop sees the command socket drop or
     * a reader thread stop.
     */
    public enum NetErrorCode {
        NO_ERROR,
        DEVICE_BAD_ADDRESS,
        DEVICE_NO_CONNECTION,
        DEVICE_LOST_CONNECTION,
    }
    /**
     * Keeps its last assigned value and starts as NO_ERROR, so a session ended through
     * requestClose(false) without any failure reports NO_ERROR with EVENT_SESSION_TERMINATED.
     */
    NetErrorCode errorCode = NetErrorCode.NO_ERROR;

    /**
     * Remote address of the command socket, fixed at construction; init() publishes it as
     * NetworkStatus.device_ip and it also names the thread and appears in close() logging.
     */
    public final InetAddress deviceHost;
    String deviceHostString;
    String deviceName;
            
    /**
     * Process-wide singletons; the reader threads write parsed state into device, and many events
     * posted to the Handler only announce that state, for example GUI events whose value is null.
     */
    DeviceStatus device =null;
    NetworkStatus netStatus = null;
    /**
     * Bound of the search loop in processStatusEvent; it equals the 29 entries of STATUS_KEYWORDS,
     * so a keyword appended to the array is matched there only if this count is raised as well.
     */
    final static int MAX_STATUS_KEYWORDS = 29;
    
    private Socket clientCmdSocket = null;
    private Socket clientStatusSocket = null;
    SocketJsonReader cmdSocketReader = null;
    SocketJsonReader statusSocketReader = null;
    enum status_parse_mode {STATUS_PARSE_ID, STATUS_PARSE_VALUE};
    status_parse_mode statp_mode;
    private DataOutputStream cmdOS = null;
    private DataOutputStream statusOS = null;
    StringBuffer cmdBuffer = null;
    StringBuffer statusBuffer = null;
    protected final Semaphore cmdBufMutex = new Semaphore(1, true);
    protected final Semaphore statusBufMutex = new Semaphore(1, true);
    /**
     * Set by sendCommandRequest and cleared by the command reader after the matching reply, by
     * resetWaitForData or by close(); while it is true the run loop leaves queued commands unsent,
     * and lastDeviceCommand records which reply will clear it.
     */
    private boolean waitForData = false; 
    
    private Handler handler;
    
    private static int MAX_CMDREQUEST_QUEUE_SIZE = 20;
    /**
     * Static, so one queue is shared by every FcdSessionThread instance; enqueueCommandRequest
     * appends and the run loop removes from the front. The size constant is only the ArrayList's
     * initial capacity.
     */
    private static ArrayList<CommandRequest> commandRequestQueue = new ArrayList<CommandRequest>(MAX_CMDREQUEST_QUEUE_SIZE);
    private DeviceCommand lastDeviceCommand;
    
    /*
     * This class is used to enqueue commands during active waitForData period.
     */
    private class CommandRequest {
        /**
         * cmd and value are later passed unchanged to sendCommandRequest, so the value string is
         * parsed and formatted only when the run loop actually sends the request.
         */
        DeviceCommand cmd;
        String value;
        CommandRequest(DeviceCommand newCmd, String newValue ) {
            cmd = newCmd;
            value = newValue;
        }
    }
    
    /**
     * Volatile because requestClose and sendCommandRequest may set it from other threads while the
     * run loop polls it each pass; requested_terminate tells close() whether the ending was asked
     * for.
     */
    volatile  boolean terminate = false;
    volatile boolean requested_terminate = false;
    /**
     * Set by init() only after both readers have started and cleared by close() or a failed
     * remote-id send; run() keeps retrying init() only while it is false.
     */
    public boolean isConnected = false;
    /**
     * Running totals for the two sockets, each increased in sendCommandRequest by the written
     * text's length plus one per request.
     */
    public long txCmdBytes = 0;
    public long txStatusBytes = 0;
    
    /**
     * Handler payload for EVENT_SESSION_STATUS_UPDATE. value is the raw status string, or null for GUI events whose
     * data was already stored in DeviceStatus.
     */
    public class FcdSessionEvent {
        public final STATUS_EVENT eventType;
        public final Object value;
        
        public FcdSessionEvent(STATUS_EVENT type, Object val) {
            eventType = type;
            value = val;
        }
    }
    
    /**
     * Exact, case-sensitive match against STATUS_KEYWORDS; null or empty gives false. Since status
     * keys reach processStatusEvent only through this test, its case-insensitive comparison never
     * widens what is accepted: "Song_No" is rejected here and skipped.
     */
    private boolean isStatusKeyword(String keyword) {
        boolean result = false;
        if((keyword==null) || (keyword.isEmpty())) 
            return result;
        else {
            for (String s : STATUS_KEYWORDS) {
                if ( s.equals(keyword) ) 
                	return true;
            }
        }
        return result;
    }
    
    /**
     * Both sockets are expected to be connected already: deviceHost comes from the command
     * socket's remote address, which Socket.getInetAddress returns as null for an unconnected
     * socket, and then the thread keeps its default name.
     */
    public FcdSessionThread(Socket cmdSocket, Socket statSocket) {
        super();
        synchronized(this){ 
            instanceId = _instanceCounter++;  
        }
        
        clientCmdSocket = cmdSocket;
        clientStatusSocket = statSocket;
        deviceHost =  clientCmdSocket.getInetAddress();
        device = DeviceStatus.getInstance();
        netStatus = NetworkStatus.getInstance();
        if (deviceHost != null) {
        	// The name combines the instance id and host address, such as FcdSessionThread_3_
        	// followed by the address, so concurrent sessions can be told apart in thread
        	// listings.
        	setName("FcdSessionThread_" + instanceId + "_" + deviceHost.getHostAddress());
        }
 
    }

    /**
     * Must be called before start(): run(), close(), the reader parse routines and
     * sendCommandRequest all post to this Handler without a null check, and run() only logs when
     * it is missing.
     */
    public void setHandler(Handler newHandler) {
        handler= newHandler;
    }
    
    void setHost(String host) {
        deviceHostString = host;
    }

    void setDeviceName(String devName) {
        deviceName = devName;
    }

    /*
     * Clears the wait-for-data state so that queued command requests are sent again.
     */
    public void resetWaitForData() {
        Log.d(TAG, "setWaitForData " + " current state: " + waitForData + " lastDeviceCommand: " + lastDeviceCommand );
        // Clearing lastDeviceCommand as well means a late "gcp" or "gcl" reply no longer posts
        // MSG_ALBUM_READY or MSG_SOURCES_READY, because both parse routines require it to match
        // along with waitForData.
        waitForData = false;
        lastDeviceCommand = null;
    }
    
    /**
     * Creates the two output streams, then starts one daemon reader per socket so the readers
     * never keep the process alive. isConnected is set only at the end, so an exception from
     * getOutputStream leaves it false and lets run() try again.
     */
    public void init() throws Exception {
        Log.d(TAG, "Init #" + instanceId + " " + deviceHost.getHostAddress());
        
        terminate = false;

        
        cmdOS = new DataOutputStream(clientCmdSocket.getOutputStream());
        statusOS = new DataOutputStream(clientStatusSocket.getOutputStream());
        cmdBuffer = new StringBuffer();
        statusBuffer = new StringBuffer();
        // instanceName only prefixes the reader's log lines; the thread name set next is the same
        // for every session, so the id in instanceName is what tells the readers apart in logs.
        cmdSocketReader = new CmdSocketJsonReader(clientCmdSocket);
        cmdSocketReader.setName("cmdSocketReader");
        cmdSocketReader.setDaemon(true);
        cmdSocketReader.instanceName = "cmdSocketJsonReader_"+instanceId;
        cmdSocketReader.start();
        statusSocketReader = new StatusSocketJsonReader(clientStatusSocket);
        statusSocketReader.setName("statusSocketReader");
        statusSocketReader.instanceName = "statusSocketJsonReader_"+instanceId;
        statusSocketReader.setDaemon(true);
        statusSocketReader.start();
        isConnected = true;
        // publish the connected device address
        netStatus.device_ip = deviceHost;
    }
    
    /**
     * Order of work: up to three init() attempts, the remote-id command, EVENT_SESSION_OPENED, the
     * polling loop until terminate is set, then EVENT_SESSION_CLOSED and close().
     */
    public void run() {
        Log.d(TAG, "run() #" + instanceId);
        
        // Try to init device socket communication channels
        int retry_count = 3;

        if (handler == null)
            Log.e(TAG, "No UI handler set!");
        
        // retry_count-- > 0 is true for 3, 2 and 1, so init() runs at most three times with no
        // pause between attempts, and the loop stops early once an attempt sets isConnected.
        while (!isConnected && retry_count-- > 0) {
            try {
                init();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                errorCode = NetErrorCode.DEVICE_NO_CONNECTION;
            }
        }

        // With every attempt failed, terminate makes run() skip the remote-id send and the main
        // loop, and errorCode stays DEVICE_NO_CONNECTION for the EVENT_SESSION_TERMINATED that
        // close() posts.
        if (!isConnected)
            terminate = true;
        
        if (!terminate) {
            /*
             * Send init commands...
             */
            try {
                // The first request on a new connection identifies this client to the device; it
                // goes out as {"c":"rid","p":"AndroidV01"}.
                sendCommandRequest(DeviceCommand.CMD_SET_REMOTE_ID, "AndroidV01");
            } catch (Exception ex) {
            		Log.e(TAG, "Init Commands Send - Exception:" + ex.getMessage());
            		isConnected = false;
            		terminate = true;
            }
        }
        
        
        // device.isConnected mirrors the session state for code that reads DeviceStatus; close()
        // sets it back to false.
        if (isConnected) {
            device.isConnected = true;
        }
       
        // Pass counter for the keep-alive ping: the ping fires once lcount exceeds 1000 and lcount
        // then restarts, so with a 10 ms sleep per pass a ping goes out roughly every ten seconds
        // or a little more, since each pass also takes processing time.
        int lcount = 0;
        Log.d(TAG, "run() net loop #" + instanceId);
        // EVENT_SESSION_OPENED is sent even when init or the remote-id command failed. In that case
        // the loop is skipped, and EVENT_SESSION_CLOSED and EVENT_SESSION_TERMINATED follow
        // immediately.
        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_OPENED));
        
        while (!terminate) {
            try {
                  // The sleep is the loop's only pause; requestClose() interrupts it, so a
                  // requested close is noticed without waiting for the sleep to run out.
                  Thread.sleep(10);  
            } catch (InterruptedException e) {
              Log.d(TAG, "Interupted!!!!");
              if (terminate)
                break;
            }
            
            if (!clientCmdSocket.isConnected()) {
                Log.d(TAG, "player device cmd socket disconnected.");
                terminate = true;
                errorCode = NetErrorCode.DEVICE_LOST_CONNECTION;
                break;
            }

            // A reader sets its own terminate after its stream keeps reporting END_DOCUMENT or
            // when its requestClose is called; either way the session ends here with
            // DEVICE_LOST_CONNECTION.
            if ((cmdSocketReader.terminate) || (statusSocketReader.terminate)) {
                Log.d(TAG, "socketReader error! terminate...");
                terminate = true;
                errorCode = NetErrorCode.DEVICE_LOST_CONNECTION;
                break;
            }
            
            if (lcount > 1000) {
                // call ping to keep connection alive
                sendCommandRequest(DeviceCommand.CMD_PING, null);
                lcount = 0;
            }
            lcount++;
        
            /*
             * If command queue is not empty and no data is awaited, send the queued requests.
             */
            while ( (waitForData == false) && (commandRequestQueue.size() > 0)) {
                try {
                    // The head entry is removed only after its send returns, so a request whose
                    // send throws stays at the front of the queue and is tried again.
                    sendCommandRequest(commandRequestQueue.get(0).cmd, commandRequestQueue.get(0).value);
                    commandRequestQueue.remove(0);
                } catch (Exception ex) {
                    Log.e(TAG, "Error sending queued cmd: " + ex.getMessage());
                }
            }
        }

        Log.d(TAG, "Terminating. #" + instanceId + " requested:" + requested_terminate);
        // Posted before close() both for requested and for failure endings, so the handler sees
        // CLOSED first and, for an unrequested ending, TERMINATED afterwards.
        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_CLOSED));
        close();
    }

    /**
     * Callable from any thread. requested=true makes close() skip EVENT_SESSION_TERMINATED, while
     * requested=false still ends the session but reports it as terminated with the current
     * errorCode; the interrupt wakes the run loop from its sleep.
     */
    public void requestClose(boolean requested) {
        terminate = true;
        requested_terminate = requested;
        interrupt();
    }
    
    /**
     * Signals both readers before closing the sockets; closing a socket is what ends a read
     * blocked inside it. If a close throws IOException, the assignments after it are skipped and
     * the error is logged, but the notification below still runs.
     */
    private void close() {
        Log.d(TAG, "close() " + deviceHost.getHostAddress() + " #" + instanceId);
        try {
            // The wait state is cleared first, so a reply still being parsed during shutdown does
            // not post MSG_ALBUM_READY or MSG_SOURCES_READY.
            waitForData = false;
            lastDeviceCommand = null;
            if (cmdSocketReader != null)
                cmdSocketReader.requestClose();
            if (statusSocketReader != null)
                statusSocketReader.requestClose();
            
            clientStatusSocket.close();
            clientCmdSocket.close();
            device.isConnected = false;
            isConnected = false;
            cmdSocketReader = null;
            statusSocketReader = null;
            clientStatusSocket = null;
            clientCmdSocket = null;
        } catch (IOException ex) {
                Log.e(TAG, "Error:" + ex.getMessage());
        }

        /*
         * Notify the handler that the session terminated unexpectedly.
         */
        if (!requested_terminate) {
        		// EVENT_SESSION_TERMINATED carries errorCode only when the session ended on its own; a
        		// close through requestClose(true) ends silently after EVENT_SESSION_CLOSED.
        		handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_TERMINATED, errorCode));
        }
    }
    
    /**
     * Shared read loop for both sockets: subclasses supply only parseJSONObject, which is called
     * once per top-level JSON object with the reader positioned at BEGIN_OBJECT and must consume
     * that whole object before returning.
     */
    private abstract class SocketJsonReader extends Thread {
        private JsonReader		 jsonReader;
        private final Socket		 socket;
        private InputStreamReader isr;

        String instanceName = "SocketJsonReader";
        
        /**
         * Set by requestClose() or by the END_DOCUMENT limit in run(); the session thread polls
         * this flag and ends the session when either reader has set it.
         */
        volatile  boolean terminate = false;
        public long json_objects_parsed = 0;
        public long json_objects_failed = 0;
        /**
         * Counts passes of the outer loop that ended at END_DOCUMENT; once it exceeds 20 the
         * reader stops.
         */
        public long json_document_end = 0;
        
        public SocketJsonReader(Socket s) {
            super();
            socket = s;
        }
        
        public void run() {
            if (socket.isClosed()) {
               Log.e(TAG, instanceName+": Socket is closed!");
               return;
            }
            try {
                if (!socket.getKeepAlive())
                    socket.setKeepAlive(true);
                // The byte stream is buffered and decoded as UTF-8 before JSON parsing; keep-alive
                // is switched on for the socket first if it is off.
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                isr = new InputStreamReader(bis , "UTF-8");
                jsonReader = new JsonReader(isr);
                // Lenient mode lets one JsonReader read a continuing stream of top-level values
                // one after another, which is how both sockets deliver their messages; strict mode
                // accepts only one top-level value.
                jsonReader.setLenient(true);
                
                /*
                *  JSON Data Streaming loop for each status line.
                */
                while (!terminate) {
                    try {
                        if (socket.isClosed()) {
                           Log.e(TAG, instanceName+": Socket is closed!");
                           break;
                        }
                        
                        // peek() blocks until the next token can be read. Top-level values that
                        // are not objects are skipped with a warning, so a stray string or number
                        // does not stop the stream.
                        JsonToken jtok = jsonReader.peek();
                        while ((jtok != JsonToken.END_DOCUMENT) && (!terminate)) {
                            if (jtok == JsonToken.BEGIN_OBJECT) {
                            		parseJSONObject(jsonReader);
                            } else {
                                Log.w(TAG, instanceName+": Expected JSON Object. Skipping...");
                                jsonReader.skipValue();
                            }
                            jtok = jsonReader.peek();
                        }
                        
                        // Reached when peek() reports END_DOCUMENT, meaning the peer's stream
                        // ended; the outer loop tries again, and the 21st such pass sets
                        // terminate. An IOException skips this count: it is logged and the loop
                        // simply retries.
                        json_document_end++;
                        if (json_document_end > 20) {
                            terminate = true;
                            Log.w(TAG, instanceName+":JSON END_DOCUMENT ");
                        }
                    } catch (SocketException ex) {
                           Log.w(TAG, instanceName+": SocketException " +ex.getMessage());
                    } catch (IOException ex) {
                           Log.w(TAG, instanceName+": IOException " + ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                  ex.printStackTrace();
            } finally {
                // The finally block closes the JsonReader and the character reader whichever way
                // the loop ended.
                try {
                    jsonReader.close();
                    isr.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        
        /**
         * Called from the session's close(). It sets terminate for the loop checks and interrupts
         * the thread, but a read blocked in plain socket I/O ends only when close() then closes
         * the socket.
         */
        public void requestClose() {
            Log.d(TAG, instanceName+": requestClose");
            terminate = true;
            interrupt();
        }
        
        /**
         * Implementations run on the reader thread, so their writes to DeviceStatus and their
         * Handler messages happen off the session thread.
         */
        abstract protected void parseJSONObject(JsonReader reader) throws IOException;
    }
    
    /**
     * Parses replies on the command socket. Only the "gcp" playlist reply and the "gcl" library
     * reply carry data that is stored; every other reply is consumed and dropped.
     */
    private class CmdSocketJsonReader extends SocketJsonReader {
        public CmdSocketJsonReader(Socket s) {
            super(s);
        }
        
        /**
         * Relies on key order within the reply: "cr" must come before "d", because the data object
         * is dispatched on the cr value read so far. {"cr":"gcp","d":{...}} fills the playlist,
         * whereas {"d":{...},"cr":"gcp"} logs a warning and skips the data.
         */
        protected void parseJSONObject(JsonReader reader) throws IOException {
            String cmd_r = null;
            
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                // A null value is skipped up front so that the typed next* calls below never meet
                // a JSON null; every parse routine below follows the same rule.
                if (token == JsonToken.NULL) {
                		// token is null - not paired with any valid name...
                    Log.d(TAG,  instanceName+" parseJSONObject NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if (name.equals(JSON_PROPERTY_CMDREPLY)) {
                    cmd_r = reader.nextString();				// remember command reply for further parsing 
                } else if (name.equals(JSON_PROPERTY_DATA)) {
                    if (token == JsonToken.STRING) {
                        // A string "d" is read and discarded; only object data is parsed and
                        // stored.
                        reader.nextString();
                    } else if (token == JsonToken.BEGIN_OBJECT) {
                        if (cmd_r == null) {
                            Log.w(TAG,  instanceName+" parseJSONObject  cmd_r not set prior data!");
                            reader.skipValue();
                        } else if (cmd_r.equals("gcp"))
                            parsePlaylistObject(reader);
                        else if (cmd_r.equals("gcl"))
                            parseLibraryObject(reader);
                        else {
                            Log.w(TAG,  instanceName+" parseJSONObject  Unknown data format for cmd_r:" + cmd_r);
                            reader.skipValue();
                        }
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
        }
        
        /**
         * String fields are taken in any key order; gen and yr are read only when numeric and
         * otherwise skipped with a warning, leaving 0. A song object without "fn" is consumed but
         * not added, so fn is the one required field.
         */
        void parsePlaylistSong(JsonReader reader) throws IOException {
            String fn = null, ty = null, ti = null, ath = null, al = null, as = null; 
            int gen = 0, year = 0;
            
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parsePlaylistSong NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if (name.equals("fn"))
                    fn = reader.nextString();
                else if (name.equals("ty"))
                    ty = reader.nextString();
                else if (name.equals("ti"))
                    ti = reader.nextString();
                else if (name.equals("ath"))
                    ath = reader.nextString();
                else if (name.equals("al"))
                    al = reader.nextString();
                else if (name.equals("as"))
                    as = reader.nextString();
                else if ((name.equals("gen")) && (token == JsonToken.NUMBER) )
                    gen = reader.nextInt();
                else if ((name.equals("yr")) && (token == JsonToken.NUMBER) )
                    year = reader.nextInt();
                else {
                    Log.w(TAG,  instanceName+" parsePlaylistSong unexpected token. name:" + name + " token:" + token.toString());
                    reader.skipValue();
                }
            }
            reader.endObject();
            
            if ( fn!=null )
                device.playlist.addSong(fn, ty, ti, ath, al, as, gen, year);
        }
       
        /*
         * Process JSON array and iterate through items.
         */
        void parsePlaylistSongs(JsonReader reader) throws IOException {
            // Each object element becomes at most one song through parsePlaylistSong; null and
            // non-object elements are skipped, so [ {...}, null, 5 ] yields at most one song.
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parsePlaylistSongs NULL token.");
                    reader.skipValue();
                    continue;
                }
                if (token == JsonToken.BEGIN_OBJECT) 
                    parsePlaylistSong(reader);
                else {
                    Log.w(TAG,  instanceName+" parsePlaylistSongs unexpected token.");
                    reader.skipValue();
                }
            }
            reader.endArray();
            
        }
       
        /* 
         * Process Playlist object (reply to "gcp").
         */
        void parsePlaylistObject(JsonReader reader) throws IOException {
            // The song list is cleared before parsing, so each "gcp" reply replaces the previous
            // songs instead of appending, and a reply without "songs" leaves the list empty. name,
            // spc and link are assigned only when present as strings.
            device.playlist.resetSongList();
                        
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parsePlaylistObject NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if ( name.equals("songs") && (token == JsonToken.BEGIN_ARRAY)) {
                    parsePlaylistSongs(reader);
                } else if ((name.equals("name")) && (token == JsonToken.STRING))
                    device.playlist.name =reader.nextString();
                else if ((name.equals("spc")) && (token == JsonToken.STRING))
                    device.playlist.spc =reader.nextString();
                else if ((name.equals("link")) && (token == JsonToken.STRING))
                    device.playlist.link =reader.nextString();
                else if ((name.equals("ver")) && (token == JsonToken.STRING))
                		reader.skipValue();
                else if ((name.equals("pmed")) && token == JsonToken.BEGIN_ARRAY) {
                    // pmed and pgrp replace the playlist's lists with freshly built ones; "ver" is
                    // consumed without being stored.
                    device.playlist.pmedia = parseNumericArray(reader);
                } else if ((name.equals("pgrp")) && token == JsonToken.BEGIN_ARRAY) {
                    device.playlist.pgroups = parseNumericArray(reader);
                } else {
                    Log.w(TAG,  instanceName+" parsePlaylistObject unexpected token:" + name + " type:" + token.toString() );
                    reader.skipValue();
                }
            }
            reader.endObject();
            // The current song's title and artist come from the new album.
            device.setCurrentSong(device.currentSongNum);
            /*
             * Check if data processing is waited for. 
             * If so send data refreshed message to the handler.
             */
            if ((waitForData) && (lastDeviceCommand == DeviceCommand.CMD_REFRESH_ALBUM)) {
                // The READY message is posted before the flag is cleared, and the run loop resumes
                // draining the queue on its next pass once waitForData reads false.
                handler.sendMessage(Message.obtain(handler, MSG_ALBUM_READY, null));
                
                waitForData = false;
                lastDeviceCommand = null;
            }
        }
        
        void parseLibraryMedia(JsonReader reader) throws IOException {
            // Consumes one media object field by field without storing any of its values in
            // device.library.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseLibraryMedia NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if ((name.equals("name")) && (token == JsonToken.STRING)) {
                    Log.d(TAG,  instanceName+" parseLibraryMedia found name:" + name);
                    reader.skipValue();
                } else {
                    Log.w(TAG,  instanceName+" parseLibraryMedia Unexpected token. name:" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        void parseLibraryMediaArray(JsonReader reader) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseLibraryMediaArray NULL token.");
                    reader.skipValue();
                    continue;
                }
                if (token == JsonToken.BEGIN_OBJECT)
                	parseLibraryMedia(reader);
                else {
                    Log.w(TAG,  instanceName+" parseLibraryMediaArray unexpected token.");
                    reader.skipValue();
                }
            }
            reader.endArray();
        }
        
        /*
         * Process Library Group object. 
         */
        void parseLibraryGroup(JsonReader reader) throws IOException {
            // drmid and mgrp are read as longs whatever token they hold, whereas lock and copy are
            // read only as booleans; mgrp and exp are consumed without being kept. A group without
            // a string "name" is dropped after parsing.
            String group_name=null; long group_drmid=0; boolean  group_lock=false, group_copy = false;
            reader.beginObject();
            while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken token = reader.peek();
                    
                    if (token == JsonToken.NULL) {
                        Log.d(TAG,  instanceName+" parseLibraryGroup NULL token. name:" + name);
                        reader.skipValue();
                        continue;
                    }
                	if ((name.equals("name")) && (token == JsonToken.STRING)) {
                	    group_name = reader.nextString();
                	} else if (name.equals("drmid"))
                	    group_drmid = reader.nextLong();
                	else if (name.equals("mgrp"))
            	        reader.nextLong();
                	else if ((name.equals("lock")) && (token == JsonToken.BOOLEAN) )
                	    group_lock = reader.nextBoolean();
                	else if ((name.equals("copy")) && (token == JsonToken.BOOLEAN) )
                	    group_copy = reader.nextBoolean();
                	else if ((name.equals("exp")) && (token == JsonToken.STRING)) 
                		reader.nextString();
                	else {
                		Log.w(TAG,  instanceName+" parseLibraryGroup Unexpected token. name:" + name);
                		reader.skipValue();
                	}
            }
            reader.endObject();
            if (group_name != null) {
                // lock and copy are set on the group object that addGroup returns, after it has
                // been added with its name and drmid.
                LibraryGroup g = device.library.addGroup(group_name, group_drmid);
                g.lock = group_lock;
                g.copyright = group_copy;
            }
        }
                
        void parseLibraryGroups(JsonReader reader) throws IOException {
            
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseLibraryGroups NULL token.");
                    reader.skipValue();
                    continue;
                }
                if (token == JsonToken.BEGIN_OBJECT)
                    parseLibraryGroup(reader);
                else {
                    Log.w(TAG,  instanceName+" parseLibraryGroups unexpected token.");
                    reader.skipValue();
                }
            }
            reader.endArray();
        }
                        
        /**
         * Returns a new list holding only the numeric elements in order: [3, null, "x", 7] gives
         * [3, 7], and [] gives an empty list rather than null.
         */
        List<Long> parseNumericArray(JsonReader reader) throws IOException {
            long itm;
            List<Long> data = new ArrayList<Long>();
            
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseNumericArray NULL token.");
                    reader.skipValue();
                    continue;
                }
                if (token == JsonToken.NUMBER) {
                     itm = reader.nextLong();
                     data.add(Long.valueOf(itm));
                } else {
                     Log.w(TAG,  instanceName+" parseNumericArray unexpected token.");
                    reader.skipValue();
                }
            }
            reader.endArray();
            return data;
        }
        
        /**
         * pgrp and pmed stay null when their keys are absent but become lists, possibly empty,
         * when present, so the two cases stay distinct. Unlike parseLibraryGroup, drmid is read
         * only when numeric. The playlist is added only when it has a name, and its lists are
         * attached only if addPlaylist returns a playlist.
         */
        void parseLibraryPlaylist(JsonReader reader) throws IOException {
            
            long pl_drmid = 0;
            String pl_name = null, pl_dir = null, pl_spc = null, pl_link = null;
            boolean pl_lock = false, pl_copy = false;
            List<Long> pl_pgrp = null;
            List<Long> pl_pmed = null;
            
            reader.beginObject();
            while ( reader.hasNext() ) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseLibraryPlaylist NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if ((name.equals("name")) && (token == JsonToken.STRING)) {
                    pl_name = reader.nextString();
                }
                else if ((name.equals("drmid")) && (token == JsonToken.NUMBER))
                    pl_drmid = reader.nextLong();
                else if ((name.equals("dir")) && (token == JsonToken.STRING))
                    pl_dir = reader.nextString();
                else if ((name.equals("spc")) && (token == JsonToken.STRING))
                    pl_spc = reader.nextString();
                else if ((name.equals("link")) && (token == JsonToken.STRING))
                    pl_link = reader.nextString();
                else if ((name.equals("lock")) && (token == JsonToken.BOOLEAN))
                    pl_lock = reader.nextBoolean();
                else if ((name.equals("copy")) && (token == JsonToken.BOOLEAN))
                    pl_copy = reader.nextBoolean();
                else if ((name.equals("ver")) && (token == JsonToken.NUMBER))
                    reader.nextLong();
                else if ((name.equals("exp")) && (token == JsonToken.STRING))
                    reader.nextString();
                else if ( (name.equals("pgrp")) && (token == JsonToken.BEGIN_ARRAY) ) {
                    pl_pgrp = parseNumericArray(reader);
                } else if ( (name.equals("pmed")) && (token == JsonToken.BEGIN_ARRAY) ) {
                    pl_pmed = parseNumericArray(reader);
                } else {
                    Log.w(TAG,  instanceName+" parseLibraryPlaylist Unexpected token. name:" + name + " token:" + token.toString());
                    reader.skipValue();
                }
            }
            reader.endObject();
            
            if (pl_name != null) {
                Playlist pl = device.library.addPlaylist(pl_name, pl_dir, pl_spc, pl_link, pl_drmid, pl_lock, pl_copy);
                if (pl!=null) {
                	pl.pgroups = pl_pgrp;
                	pl.pmedia = pl_pmed;
                }
            }
        }
               
        void parseLibraryPlaylists(JsonReader reader) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseLibraryPlaylists NULL token.");
                    reader.skipValue();
                    continue;
                }
                if (token == JsonToken.BEGIN_OBJECT) 
                    parseLibraryPlaylist(reader);
                else {
                    Log.w(TAG,  instanceName+" parseLibraryPlaylists unexpected token.");
                    reader.skipValue();
                }
            }
            reader.endArray();
        }

        void parseLibraryObject(JsonReader reader) throws IOException {
            // The library is cleared first, so each "gcl" reply rebuilds it from its "media",
            // "groups" and "playlists" arrays, and a section missing from the reply simply stays
            // empty.
            device.library.resetLibrary();
                        
            reader.beginObject();                
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseLibraryObject NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if ((name.equals("media")) && (token == JsonToken.BEGIN_ARRAY) ) {
                    parseLibraryMediaArray(reader);
                } else if ((name.equals("groups")) && (token == JsonToken.BEGIN_ARRAY) ) {
                    parseLibraryGroups(reader);
                } else if ( (name.equals("playlists")) && (token == JsonToken.BEGIN_ARRAY) ) {
                    parseLibraryPlaylists(reader);
                } else {
                    Log.w(TAG,  instanceName+" parseLibraryObject Unexpected token. name:" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            
            /*
             * Check if data processing is waited for. 
             * If so send data refreshed message to the handler.
             */
            if ((waitForData) && (lastDeviceCommand == DeviceCommand.CMD_REFRESH_SOURCES)) {
                handler.sendMessage(Message.obtain(handler, MSG_SOURCES_READY, null));
                
                waitForData = false;
                lastDeviceCommand = null;
            }
        }
    }

    /**
     * Parses pushed status objects. One object may hold several keys, and each key is handled on
     * its own in order, so {"song_no":"3","vol_master":"40"} yields two separate status updates.
     */
    private class StatusSocketJsonReader extends SocketJsonReader {
        public StatusSocketJsonReader(Socket s) {
            super(s);
        }
        
        protected void parseJSONObject(JsonReader reader) throws IOException {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken token = reader.peek();
                    
                    if (token == JsonToken.NULL) {
                        Log.d(TAG,  instanceName+" parseJSONObject NULL token. name:" + name);
                        reader.skipValue();
                        continue;
                    }
                    // Object-valued GUI keys first fill the GUI list in DeviceStatus and then post
                    // an event whose value is null, so the handler receives the event only after
                    // the data is in place.
                    if ( (name.equals("guilist")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_LIST_OPENED, null)));
                    } else if ( (name.equals("guidialrespond")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_OPENED, null)));
                    } else if ( (name.equals("guidialstring")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_STRING_OPENED, null)));
                    } else if ( (name.equals("guidialdate")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_DATE_OPENED, null)));
                    } else if ( (name.equals("guidialtime")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_TIME_OPENED, null)));
                    } else if ( (name.equals("guidialvalue")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_VALUE_OPENED, null)));
                    } else if ( (name.equals("guidialprogress")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_PROGRESS_OPENED, null)));
                    } else if ( (name.equals("guidialradio")) && (token == JsonToken.BEGIN_OBJECT) ) {
                        parseGuiListObject(reader);
                        handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_RADIO_OPENED, null)));
                    } else if (  isStatusKeyword(name) && (token == JsonToken.STRING) ) {
                   		String value = reader.nextString();
                            /* 
                             * This method will set properly DeviceStatus object fields, or 
                             * raise handler message to the activity
                             */
                            processStatusEvent(name, value);
                        } else {
                        		Log.w(TAG, instanceName+" parseJSONObject skipping:"+name);
                        		reader.skipValue();
                        }
                }
                reader.endObject();
        }
       
        void parseGuiListItem(JsonReader reader) throws IOException {
            // Items without "t" are dropped; "id" defaults to -1 when absent.
            long item_id=-1; String item_title=null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseGuiListItem NULL token. name:" + name);
                    reader.skipValue();
                    continue;
                }
                if (name.equals("id")) 
                    item_id = reader.nextLong();
                else if (name.equals("t")) {
                    item_title = reader.nextString();
                } else { 
                    reader.skipValue();
                }
            }
            reader.endObject();
            
            if (item_title != null)
                device.addGuiListItem(item_id, item_title);
        }

        void parseGuiListItemsArray(JsonReader reader) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseGuiListItemsArray NULL token.");
                    reader.skipValue();
                    continue;
                }
                if (token == JsonToken.BEGIN_OBJECT)
                    parseGuiListItem(reader);
                else {
                    Log.d(TAG, instanceName+" parseGuiListItemsArray Unexpected token.");
                    reader.skipValue();
                }
            }
            reader.endArray();
        }
        
        /**
         * Items, title and default item are reset before parsing, so a dialog that omits "t" or
         * "dflt" ends up with a null title and -1 rather than the previous dialog's values.
         */
        void parseGuiListObject(JsonReader reader) throws IOException {
            device.resetGuiListItems();
            device.guiListTitle = null;
            device.guiListDefaultItem = -1;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken token = reader.peek();
                
                if (token == JsonToken.NULL) {
                    Log.d(TAG,  instanceName+" parseGuiListObject NULL token.");
                    reader.skipValue();
                    continue;
                }
                if ((name.equals("items")) && (token == JsonToken.BEGIN_ARRAY) ) {
                    parseGuiListItemsArray(reader);
                } else if ((name.equals("t"))) {
                    device.guiListTitle = reader.nextString();
                } else if ((name.equals("dflt"))) {
                    device.guiListDefaultItem = reader.nextLong();
                } else {
                    Log.d(TAG, instanceName+" parseGuiListObject Unexpected token. name:" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

    }

    /**
     * Runs on the status reader thread. The key is compared case-insensitively with the first
     * MAX_STATUS_KEYWORDS entries and the index plus one is looked up as an event code; a key
     * found nowhere stays STAT_UNKNOWN and reaches the default branch, which logs it and posts
     * nothing.
     */
    private void processStatusEvent(String key, String value) {
        STATUS_EVENT event = STATUS_EVENT.STAT_UNKNOWN;
        boolean notify = true;
        
        for (int i=0; i< MAX_STATUS_KEYWORDS; i++) {
            if (key.equalsIgnoreCase(STATUS_KEYWORDS[i])) {
                event = STATUS_EVENT.get(i+1);
                break;
            }
        }
        
        // Any exception while applying a value is logged and swallowed, and since the notification
        // sits inside the try, no event is posted: vol_master "loud" makes Integer.parseInt throw,
        // leaving volumeMaster unchanged and the handler uninformed.
        try {
            switch(event) {
            case STAT_SONGNUMBER_CHANGED:
                device.setCurrentSong(Integer.parseInt(value));
                break;
            case STAT_SONGTIME_CHANGED:
                device.setSongTime(value);
                break;
            case STAT_SONGTOTALTIME_CHANGED:
                Log.d(TAG, "STAT_SONGTOTALTIME_CHANGED " + value);
                device.setSongTimeTotal(value);
                break;
            case STAT_SONGNAME_CHANGED:
                device.currentSongTitle = value;
                Log.d(TAG, "STAT_SONGNAME_CHANGED " + value);
                break;
            case STAT_PLAYLIST_CHANGED:
                Log.d(TAG, "STAT_PLAYLIST_CHANGED " + value);
                handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(event, value)));
                break;
            case STAT_SOURCE_CHANGED:
                Log.d(TAG, "STAT_SOURCE_CHANGED " + value);
                device.updateSource(value);
                break;        	  
            case STAT_PLAYSTAT_CHANGED:
                Log.d(TAG, "STAT_PLAYSTAT_CHANGED " + value);
                device.setPlaybackStatus(value);
                // Flags DeviceStatus for a UI refresh in addition to the event posted after the
                // switch.
                device.needUIUpdate = true;
                break;
            case STAT_SOURCESTAT_CHANGED:
                Log.d(TAG, "STAT_SOURCESTAT_CHANGED " + value);
                // A source status change asks for the playlist again. The request is queued rather
                // than sent, so the session thread sends gcp on a later pass once no other refresh
                // is awaited, and the reply replaces device.playlist.
                enqueueCommandRequest(DeviceCommand.CMD_REFRESH_ALBUM, null);
                break;
            case STAT_VOLUME_MASTER_CHANGED:
                device.volumeMaster = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            case STAT_VOLUME_ACCOMP_CHANGED:
                device.volumeAccompaniment = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            // No DeviceStatus field is set for muted or power state, but notify stays true, so the
            // raw value is still posted to the handler.
            case STAT_MUTED_CHANGED:
                break;
            case STAT_PLAY_EXPRESS_CHANGED:
                device.playbackExpression = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            case STAT_POWER_STAT_CHANGED:
                break;
            case STAT_REPEAT_CHANGED:
                device.repeatStatus = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            case STAT_SHUFFLE_CHANGED:
                device.shuffleStatus = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            case STAT_UI_DIALOG_ACCEPTED:
                break;
            case STAT_UI_LIST_OPENED:
            case STAT_UI_DIALOG_OPENED:
            case STAT_UI_DIALOG_STRING_OPENED:
            case STAT_UI_DIALOG_DATE_OPENED:
            case STAT_UI_DIALOG_TIME_OPENED:
            case STAT_UI_DIALOG_VALUE_OPENED:
            case STAT_UI_DIALOG_PROGRESS_OPENED:
            case STAT_UI_DIALOG_RADIO_OPENED:
                // WARNING! These events are now handled by dedicated parse routines in the
                // JSON reader...
                Log.w(TAG, "processStatusEvent STAT_UI_* should be handled in JSONReader parsing routines value:" + value );
                // notify is cleared, so string-valued GUI keys produce only this warning; their
                // object-valued forms post their own events in
                // StatusSocketJsonReader.parseJSONObject.
                notify = false;
                break;
            case STAT_UI_SCREEN_MAIN_OPENED:
                // The main-screen event is only logged here and is then posted with its value.
                Log.d(TAG, "Main Screen Opened: "+value);
                break;
            case STAT_MIDI_IO_INPUT:
                device.midiIOInput = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            case STAT_MIDI_IO_OUTPUT:
                device.midiIOOutput = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            case STAT_MIDI_IO_OUTPUT_LXR:
                device.midiIOOutputLxr = Integer.parseInt(value);
                device.needUIUpdate = true;
                break;
            // Also reached by STAT_UI_DIALOG_HELP_OPENED ("guidialhelp") and STAT_UNKNOWN, since
            // neither has a case above.
            default:
            	  Log.w(TAG, "UNHANDLED STATUS EVENT:" + key + " value:"+value);
            	  notify = false;
            }
            
            if (notify)
                handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(event, value)));

        } catch (Exception ex ) {
            Log.e(TAG, "Error processing status buffer event: " + ex.getClass().getSimpleName() + " " +ex.getMessage(), ex);
        }
    }

    /**
     * Returns false instead of throwing on an IOException. DataOutputStream.writeBytes sends only
     * the low eight bits of each char, so one byte goes out per character of data.
     */
    public boolean writeData(String data, DataOutputStream os) {
        boolean res= true;
        
        try { 
            os.writeBytes(data);

        } catch (IOException ex) {
                Log.e(TAG, "writeData IOException:" + ex.getMessage());
                res = false;
        }
        return res;
    }

    /**
     * Each constant is turned into its JSON request text by the switch in sendCommandRequest; the
     * constant order carries no meaning on the wire.
     */
    public enum DeviceCommand {
        CMD_KEYPRESS,
        CMD_KEY_DOWN,
        CMD_KEY_UP,
        CMD_SET_VOLUME_MASTER,
        CMD_SET_VOLUME_ACCOMP,
        CMD_SELECT_SOURCE,
        CMD_SELECT_SONG,
        CMD_LIST_ITEM_SELECT,
        CMD_LIST_ITEM_OPTIONS,
        CMD_REFRESH_STATUS,
        CMD_REFRESH_ALBUM,
        CMD_REFRESH_SOURCES,
        CMD_PLAY,
        CMD_PAUSE,
        CMD_STOP,
        CMD_RECORD,
        CMD_NEXT_SONG,
        CMD_PREV_SONG,
        CMD_GET_FEATURE_STAT_RADIO,
        CMD_GET_FEATURE_STAT_TCP_REMOTE,
        CMD_SET_FEATURE_CODE_RADIO,
        CMD_SET_FEATURE_CODE_TCP_REMOTE,
        CMD_SET_REMOTE_ID,
        CMD_OPEN_MENU,
        CMD_PRESS_EXIT,
        CMD_PRESS_ENTER,
        CMD_PING,
        CMD_OPEN_INET_RADIO, 
        CMD_SET_JUMP_POINT,
        CMD_SET_MIDIIO_INPUT,
        CMD_SET_MIDIIO_OUTPUT,
        CMD_SET_MIDIIO_OUTPUT_LXR,
    }
    
    /**
     * Callable from any thread, including the status reader: the request is only appended here and
     * is sent in arrival order by a run loop while waitForData is false. Because the queue is
     * static, it is drained by whichever running session reaches it.
     */
    public void enqueueCommandRequest( DeviceCommand cmd, String data) {
        try {
            commandRequestQueue.add(new CommandRequest(cmd, data));
        } catch (Exception ex) {
            Log.e(TAG, "Error adding command request: " + ex.getMessage(), ex);
        }
    }

    // Escapes a value placed inside a JSON string literal.
    private static String jsonEscape(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\c becomes a\"b\\c. Null stays null, which String.format then
        // prints as the text null.
        if (s == null)
            return null;
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Builds one JSON text for cmd and writes it to the command socket, or to the status socket
     * for CMD_REFRESH_STATUS. Numeric commands parse data first; if it is null or not an integer,
     * data_int stays -1, so CMD_KEYPRESS with "42" sends {"c":"sks","p":42} but with "x" sends
     * {"c":"sks","p":-1}.
     */
    public void sendCommandRequest( DeviceCommand cmd, String data) {
        String cmdStr = null;
        String statusStr = null;
        int data_int = -1;
        boolean need2waitForData = false;
        
        try {        
            data_int = Integer.valueOf(data);
        } catch (Exception ex) {	/* IGNORE */ }
        
        switch (cmd) {
            case CMD_KEYPRESS:
                cmdStr = String.format("{\"c\":\"sks\",\"p\":%d}", data_int);
                break;
            case CMD_KEY_DOWN:
                cmdStr = String.format("{\"c\":\"sk1\",\"p\":%d}", data_int);
                break;
            case CMD_KEY_UP:
                cmdStr = String.format("{\"c\":\"sk0\",\"p\":%d}", data_int);
                break;
            case CMD_SET_VOLUME_MASTER:
                cmdStr = String.format("{\"c\":\"smv\",\"p\":%d}", data_int);
                break;
            case CMD_SET_VOLUME_ACCOMP:
                cmdStr = String.format("{\"c\":\"sav\",\"p\":%d}", data_int);
                break;
            case CMD_SELECT_SOURCE:
                // Commands with a string parameter quote and escape data; null data becomes
                // "p":"null".
                cmdStr = String.format("{\"c\":\"acp\",\"p\":\"%s\"}", jsonEscape(data));
                break;
            case CMD_SELECT_SONG:
                cmdStr = String.format("{\"c\":\"acs\",\"p\":%d}", data_int);
                break;
            case CMD_LIST_ITEM_SELECT:
                cmdStr = String.format("{\"c\":\"lsl\",\"p\":\"%s\"}", jsonEscape(data));
                break;
            case CMD_LIST_ITEM_OPTIONS:
                cmdStr = String.format("{\"c\":\"osl\",\"p\":\"%s\"}", jsonEscape(data));
                break;
            case CMD_REFRESH_STATUS:
                // The only request sent over the status socket, so it never starts a wait for
                // data.
                statusStr = "{\"c\":\"refresh\"}";
                break;
            case CMD_REFRESH_ALBUM:
                // "gcp" and "gcl" are the reply names CmdSocketJsonReader dispatches on, so these
                // two requests are the ones whose reply data gets stored in DeviceStatus.
                cmdStr = "{\"c\":\"gcp\"}"; 
                break;
            case CMD_REFRESH_SOURCES:
                cmdStr = "{\"c\":\"gcl\"}";
                break;
            case CMD_PLAY:
                cmdStr = "{\"c\":\"doplay\"}";
                break;
            case CMD_PAUSE:
                cmdStr  = "{\"c\":\"dopause\"}";
                break;
            case CMD_STOP:
                cmdStr  = "{\"c\":\"dostop\"}";
                break;
            case CMD_NEXT_SONG:
                cmdStr  = "{\"c\":\"dosongnext\"}";
                break;
                case CMD_PREV_SONG:
                cmdStr  = "{\"c\":\"dosongprev\"}";
                break;
            case CMD_GET_FEATURE_STAT_RADIO:
                cmdStr = "{\"c\":\"gfe\",\"p\":\"feat_rd\"}";
                break;
            case CMD_GET_FEATURE_STAT_TCP_REMOTE:
                cmdStr = "{\"c\":\"gfe\",\"p\":\"feat_tcr\"}";
                break;
            case CMD_SET_REMOTE_ID:
                cmdStr = String.format("{\"c\":\"rid\",\"p\":\"%s\"}", jsonEscape(data)); 
                break;
            case CMD_OPEN_MENU:
                // Simulated key press
                cmdStr = "{\"c\":\"sks\",\"p\":5}";
                break;
            case CMD_PRESS_EXIT:
                // Simulated key press
                cmdStr = "{\"c\":\"sks\",\"p\":11}";
                break;
            case CMD_PRESS_ENTER:
                // Simulated key press
                cmdStr = "{\"c\":\"sks\",\"p\":16}";
                break;
            case CMD_PING:
                // Send ping request
                cmdStr = "{\"c\":\"ping\",\"p\":"+ System.currentTimeMillis() +"}";
                break;
            case CMD_OPEN_INET_RADIO:
                cmdStr = "{\"c\":\"inetradio\"}";
                break;
            case CMD_SET_JUMP_POINT:
                // data is inserted unquoted and unescaped as a raw JSON value: "12" gives
                // {"c":"wind","p":12}, while null gives "p":null.
                cmdStr = String.format("{\"c\":\"wind\",\"p\":%s}", data);
                break;
            case CMD_SET_MIDIIO_INPUT:
                cmdStr = String.format("{\"c\":\"set_midi_io_input\",\"p\":%d}", data_int);
                break;
            case CMD_SET_MIDIIO_OUTPUT:
                cmdStr = String.format("{\"c\":\"set_midi_io_output\",\"p\":%d}", data_int);
                break;
            case CMD_SET_MIDIIO_OUTPUT_LXR:
                cmdStr = String.format("{\"c\":\"set_midi_io_output_lxr\",\"p\":%d}", data_int);
                break;
                
            // Commands without a case, such as CMD_RECORD, leave both strings null, so nothing is
            // written and no wait starts.
            default:
            	  Log.w(TAG, "sendCommandRequest Unhandled CMD " + cmd );
        }
        
        if(cmdStr!= null) {
            Log.d(TAG, "SEND CMD:" + cmdStr);
            // A missing or closed command socket ends the session: terminate is set and the method
            // returns before any wait state is set, so no MSG_WAIT_FOR_DATA is posted.
            if ((clientCmdSocket == null) || (clientCmdSocket.isClosed()) ) {
                Log.e(TAG, "Socket is not connected. Can't send data.");
                terminate = true;
                return;
            }
            // The wait state starts before the write, so a reply that arrives at once still finds
            // it; a failed write clears it again, so a failed send never blocks the queue. The
            // matching parse routine on the reader thread clears it.
            if (!terminate) {
                if (cmd == DeviceCommand.CMD_REFRESH_SOURCES) {
                    lastDeviceCommand = DeviceCommand.CMD_REFRESH_SOURCES;
                    waitForData = true;
                    need2waitForData = true;
                }
                if (cmd == DeviceCommand.CMD_REFRESH_ALBUM) {
                    lastDeviceCommand = DeviceCommand.CMD_REFRESH_ALBUM;
                    waitForData = true;
                    need2waitForData = true;
                }
            }
            try {
                cmdOS.writeBytes(cmdStr);
                txCmdBytes += cmdStr.length() + 1;				// count bytes transfered over the network
            } catch (IOException ex) {
                    Log.e(TAG, "Writing cmd data exception:" + ex.getMessage());
                    terminate = true;
            }
            if (terminate) {
                waitForData = false;
                lastDeviceCommand = null;
                need2waitForData = false;
            }
        }
        if(statusStr!= null) {
		    Log.d(TAG, "SEND STATUS:" + statusStr);
            
            // The status path sets no wait state; a failed write ends the session just as on the
            // command socket.
            if (!clientStatusSocket.isConnected() ) {
                Log.d(TAG, "Socket is not connected. Can't send data.");
                terminate = true;
                return;
            }            
            try {
                statusOS.writeBytes(statusStr);
                txStatusBytes += statusStr.length() + 1; 				// count bytes transfered over the network
            } catch (IOException ex) {
                    Log.e(TAG, "Writing status data exception:" + ex.getMessage());
                    terminate = true;
            }           
        }
        
        // Posted only when a gcp or gcl request was written and the session is not terminating,
        // telling the handler a refresh reply is pending; MSG_ALBUM_READY or MSG_SOURCES_READY
        // follows when that reply is parsed.
        if (need2waitForData) {
        		handler.sendMessage(Message.obtain(handler, MSG_WAIT_FOR_DATA, null));
        }
    }

}
