/*
 * Serves one network client per thread as a remote front end to a native optimization library that
 * is loaded when the class initializes. run sends a version handshake, then loops reading an int
 * method code from the control socket and dispatching it: open a solver session, size and load
 * model data in batches, solve, and query activities, duals, sensitivity ranges, masked columns or
 * a server-side file. Most replies start with the method code plus one. Session state lives in
 * fields shared across cases and with RT1Callback. Code 9000 or an exception ends the loop,
 * releases the native session and closes both sockets.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class srvOptimizer extends java.lang.Thread {
    // Local Constants
    private final boolean debuggingMore = false;
    private final boolean debuggingZip = false;
    private final boolean debuggingTry = false;
    /**
     * Sent with ReleaseNo and ProcessId as the three-int handshake at the start of run; when the
     * native library failed to load, three zeros are sent instead, so a version of 0 marks a
     * server without a solver.
     */
    private final int VersionNo = 8;
    private final int ReleaseNo = 2;
    /**
     * Buffer size in bytes for the buffered control streams and the deflater output stream; the
     * inflater gets a separate buffer of 1024 * 1024 = 1048576 bytes.
     */
    private final int IOBufferSize = 4096;
    // Local variables

    private static boolean linkError = false;
    /**
     * Counts LoadPoint (1300) requests over the session.
     */
    private int flush_count = 0;
    // ...these result fields populated upon return from an API call...
    private final int callBackRespondingLimit = 50;
    private int callBackResponding = 0;
    /**
     * Set at the start of an open request (1000) and cleared just before XADONE runs; both the
     * close request and the cleanup after the loop check it, so the same session is not closed
     * twice.
     */
    private boolean xaAvailable = false;
    /**
     * Return code of the most recent native call; most replies write it as a short right after the
     * method code.
     */
    private short frc;
    /**
     * Return-code array shared by all native calls, of which only rc[0] goes back to the client.
     * It is allocated with 25 slots in the open request (1000), so native calls need 1000 to have
     * run first.
     */
    private int[] rc;
    /**
     * One-element arrays used as output parameters: XASOLV writes the model and solver status into
     * slot 0, and the solve reply and its log record read them from there.
     */
    private short[] modelStatus = { 0 };
    private short[] solverStatus = { 0 };
    // ...these input fields initiate an API call...
    private short colNameSize = 14;
    /**
     * Name widths in bytes for the load buffers and name lookups; the defaults hold until a
     * setModelSize request (1200) replaces both with client values.
     */
    private short rowNameSize = 12;
    /**
     * Byte counts that a LoadPoint request (1300) reads into rowName and colName; each must not
     * exceed the buffer lengths set in 1200, or readFully throws IndexOutOfBoundsException.
     */
    private int rowBufPointer = 0;
    private int colBufPointer = 0;
    /**
     * Allocated in 1000 as 3 * (rowNameSize + colNameSize) bytes, which with the default widths 12
     * and 14 is 3 * 26 = 78.
     */
    private byte[] NameByte = null;
    private int noItems = 0;
    /**
     * Capacity of one load batch, set in 1200; it sizes coef and the two name buffers, and a 1300
     * batch with more items than this fails with ArrayIndexOutOfBoundsException while filling
     * coef.
     */
    private int maxBufItems = 10000;
    private int memMax = 0;
    private int memRsrv = 0;
    private int XAMessageWindowStatus = -1; // -1 Console, 1=Off, 0=On
    /**
     * Model information block filled by XAMODEL; slot 0 is set to the array's byte length in 1000,
     * and the solve reply, the model-information reply and the end-of-session CPU line all read
     * from it.
     */
    private int[] infoArea = new int[60];
    /**
     * Load buffers handed to XARCCI in 1200 and refilled in place by each 1300 batch before
     * XARCCM, so every batch reuses the same arrays.
     */
    private byte[] rowName = null;
    private byte[] colName = null;
    private double[] coef;
    /**
     * Fixed at 15 ints and 10 doubles in 1000; RT1Callback sends every slot of both on each
     * callback, so the client must read exactly that many values.
     */
    private int[] IntCallbackData;
    private double[] DoubleCallbackData;

    // Network data requester/client info.
    private String requestor;
    private int portNumber;
    /**
     * Chosen by the client in the open request; when true, the deflate and inflate streams over
     * ZIPSocket are built and bulk data may travel compressed.
     */
    private boolean useCompression = false;
    /**
     * Control connection: method codes, replies, callback frames and uncompressed bulk data all
     * travel over the in and out streams built on it.
     */
    private java.net.Socket ServerSocket = null;
    /**
     * Buffered data streams over the control socket, created at the start of run; replies collect
     * in the buffer and reach the client only on flush, which is why each case flushes after its
     * last write.
     */
    private java.io.DataInputStream in = null;
    private java.io.DataOutputStream out = null;
    /**
     * Second connection used only by the compressed streams; each compressed block is a complete
     * deflate stream, ended with finish when sending and read to end-of-stream when receiving.
     */
    private java.net.Socket ZIPSocket = null;
    /**
     * Inflater-side chain, created in 1000 when compression is on; LoadPoint resets inInflater
     * before each compressed batch so every batch is decoded as a new deflate stream.
     */
    private java.util.zip.InflaterInputStream inZip = null;
    private java.util.zip.Inflater inInflater = null;
    private java.io.DataInputStream inZ = null;
    private java.io.BufferedInputStream inZBuf = null;
    /**
     * Deflater-side chain over ZIPSocket; senders reset outDeflater before a block and call
     * outZip.finish after it, because a finished deflater makes DeflaterOutputStream reject
     * further writes until it is reset.
     */
    private java.util.zip.DeflaterOutputStream outZip = null;
    private java.util.zip.Deflater outDeflater = null;
    private java.io.DataOutputStream outZ = null;
    private java.io.BufferedOutputStream outZBuf = null;
    private java.io.PrintWriter logServerOutputWriter = null;
    /**
     * Client host name from the open request; it appears in console lines and log records and
     * stays null if 1000 never arrives.
     */
    private String localHost = null;
    /**
     * Process id from the caller; it is sent in the handshake and begins each log record as pid=.
     */
    private int ProcessId = 0;
    // ------------------------------------//
    private String ServerResponse;
    /**
     * Set when run starts; the end-of-session console line reports elapsed seconds measured from
     * it.
     */
    private java.util.Date begTime;

    /**
     * Scratch string for names decoded from native byte buffers with UTFormat and trimmed, shared
     * by the bulk activity and sensitivity replies.
     */
    private String wName;
    /**
     * Model dimensions copied from infoArea[26] and infoArea[20] after a successful solve and 0
     * until then; NumberOfColumns sizes the activity cache and splits name indices into columns
     * and rows.
     */
    private int NumberOfRows = 0;
    private int NumberOfColumns = 0;

    /**
     * Client flag read in the solve request; when set, solve also fetches all column activities in
     * one native call so a later activity request can return every nonzero column at once.
     */
    private boolean bufferingActivityValues;
    private double[] bufColActivity;
    /**
     * Count of nonzero entries in bufColActivity; the activity request switches to its bulk reply
     * only when this reaches 256.
     */
    private int bufNonZro;

    /**
     * Loop index kept as a field and shared by run's loops and RT1Callback; the solve case also
     * stores XAACTC's return code in it.
     */
    private int i;
    /**
     * Current method code, kept in a field so the failure log record can name the request being
     * served when an exception occurs.
     */
    private int SrvMethod;

    private boolean debugging = false;
    /**
     * Sequence number on trace lines; it restarts at 1 when tracing is turned on and advances on
     * each Leaving line.
     */
    private int CallSequenceCount = 0;
    /**
     * Open only while debugging is true; every trace write in this class is guarded by that flag.
     */
    private java.io.PrintWriter TraceOutputWriter = null;
    /**
     * Charset name used to decode native name bytes into Strings; the open request replaces it
     * with the client's value.
     */
    private String UTFormat = "UTF8";
    /**
     * How many mask records a getMaskColumnData reply (10010) carries; set by setupMaskColumn
     * (10000) and kept for later requests.
     */
    private int numMaskToReturn = 1;

    static {
        // Tries the XtoG library first and the alternate only if that fails; linkError stays true
        // only when both loads fail, and run then refuses every connection after the handshake.
        String altLibrary = "xav16";
        linkError = true;
        try {
            System.loadLibrary("XtoG");
            System.out.println("Using XtoG ");
            linkError = false;
        } catch (UnsatisfiedLinkError MissingXtoG) {
            linkError = true;
            System.out.println("Missing XtoG Routines XtoG." + MissingXtoG);
        }

        if (linkError) {
            try {
                System.loadLibrary(altLibrary);
                System.out.println("Using " + altLibrary);
                linkError = false;
            } catch (UnsatisfiedLinkError MissingAPI) {
                linkError = true;
                System.out.println("Missing XA Toolkit Routines " + altLibrary
                        + " " + MissingAPI);
            }
        }
    }

    /**
     * Stores the two sockets, client id, port, process id and log writer without using them;
     * streams are opened later in run, on the new thread.
     */
    public srvOptimizer(java.net.Socket ss, java.net.Socket zs, String uid,
            int p, int pid, java.io.PrintWriter slog) {
        super();
        ServerSocket = ss;
        ZIPSocket = zs;
        requestor = uid;
        portNumber = p;
        ProcessId = pid;
        logServerOutputWriter = slog;
    }

    /**
     * Runs the whole session on this thread: handshake, request loop until method 9000 or an
     * exception, then native cleanup and socket close. A handshake failure logs
     * portconnectionfailure=1, closes what it can and returns before any native call.
     */
    @Override
    public void run() {
        // start of run
        begTime = new java.util.Date();
        // Prefixes for the comma-separated key=value log records; IReq begins a record and the
        // others start with a comma.
        String DReq = "," + "starttime=";
        String PReq = "," + "port=";
        String HReq = "," + "who=";
        String IReq = "pid=";
        double SolverTime;
        java.text.DecimalFormat fmt;
        try {
            // Get initial data Areas/Streams
            in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                    ServerSocket.getInputStream(), IOBufferSize));
            out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                    ServerSocket.getOutputStream(), IOBufferSize));
            // With no native library, the handshake carries three zeros in place of version,
            // release and pid, and the thrown IOException sends control to the failure path below.
            if (linkError) {
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.flush();
                throw new IOException("...problems linking to XA Solver module.");
            }
            // Handshake of three big-endian ints, flushed so the client can read them before it
            // sends its first method code.
            out.writeInt(VersionNo);
            out.writeInt(ReleaseNo);
            out.writeInt(ProcessId);
            out.flush();

        } catch (IOException ee) {
            // Handshake failure: the peer's port and address are logged, then each stream and
            // socket is closed in its own try so one failed close cannot skip the rest.
            String record = IReq + ProcessId + PReq + ServerSocket.getPort()
                    + HReq + ServerSocket.getInetAddress() + DReq
                    + System.currentTimeMillis() + "," + "portconnectionfailure=1";
            logServerOutputWriter.println(record);
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                ServerSocket.close();
            } catch (Exception e) {
            }
            try {
                ZIPSocket.close();
            } catch (Exception e) {
            }
            System.out.println(ee.getMessage());
            return;
        }

        try {
            do {
                // Each request starts with one int method code. Codes outside 0..100000 are
                // treated as a close request (9000), which ends the loop; in-range codes without a
                // case read nothing more and are ignored.
                SrvMethod = in.readInt();
                if ((SrvMethod < 0) || (SrvMethod > 100000)) {
                    ServerResponse = "...Srv.........out of sink method "
                            + SrvMethod;
                    System.out.println(ServerResponse);
                    SrvMethod = 9000;
                }
                switch (SrvMethod) {

                // Open: reads host name, charset name and compression flag, optionally builds the
                // compressed streams, then reads five rc ints, the two memory sizes and the
                // message-window status before starting the native session.
                case 1000: {
                    localHost = in.readUTF();
                    UTFormat = in.readUTF();
                    useCompression = in.readBoolean();
                    if (useCompression) {
                        try {
                            outDeflater = new java.util.zip.Deflater();
                            outZip = new java.util.zip.DeflaterOutputStream(
                                    ZIPSocket.getOutputStream(),
                                    outDeflater, IOBufferSize);
                            outZ = new java.io.DataOutputStream(outZip);

                            inInflater = new java.util.zip.Inflater();
                            inZip = new java.util.zip.InflaterInputStream(
                                    ZIPSocket.getInputStream(),
                                    inInflater,
                                    1024 * 1024);
                            inZ = new java.io.DataInputStream(inZip);
                            inInflater.reset();

                        } catch (Exception ee) {
                            // report the failure and end the session
                            out.writeInt(SrvMethod + 1);
                            // The failure reply is code 1001 with frc 1 and rc 991; setting
                            // SrvMethod to 9000 makes the do-while end once this break leaves the
                            // switch.
                            out.writeShort(1);
                            out.writeInt(991);
                            out.flush();
                            SrvMethod = 9000;
                            break;
                        }
                    }

                    System.out.println(".Pid: " + ProcessId + " Serving Client: "
                            + localHost + " " + begTime);
                    if (debugging) {
                        ServerResponse = CallSequenceCount + " Entering openConnection ";
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // Instance variable initializations
                    infoArea = new int[60];
                    // Slot 0 carries the array's size in bytes: 4 bytes per int times 60 slots
                    // gives 240.
                    infoArea[0] = 4 * infoArea.length;
                    rc = new int[25];

                    NameByte = new byte[3 * (rowNameSize + colNameSize)];
                    IntCallbackData = new int[15];
                    DoubleCallbackData = new double[10];

                    // The client sends exactly five ints, which fill rc[0..4] before XAINIT; the
                    // other twenty slots start at 0.
                    for (i = 0; i < 5; i++) {
                        rc[i] = in.readInt();
                    }
                    memMax = in.readInt();
                    memRsrv = in.readInt();
                    XAMessageWindowStatus = in.readInt();
                    // Set before XAINIT, so the close and cleanup paths call XAMODEL and XADONE
                    // even when XAINIT returns an error code.
                    xaAvailable = true;
                    // A missing native entry point here prints a stack trace and ends run at once,
                    // without sending a reply.
                    try {
                        // Initialize the native solver session
                        frc = XAINIT(rc, memMax, memRsrv,
                                XAMessageWindowStatus, (short) 0);
                    } catch (UnsatisfiedLinkError MissingAPI) {
                        MissingAPI.printStackTrace();
                        return;
                    }

                    // Send the communications buffer to the client
                    // Collect the rc area for passing back info to the client.
                    out.writeInt(SrvMethod + 1);
                    // Reply for 1000 is code 1001, frc as a short and rc[0] as an int; most later
                    // cases reuse this three-field header.
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving openConnection frc " + frc + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // end of method #1000
                    break;
                }

                // Passes one client command string to XACLP and replies with the header only.
                case 1100: {
                    // **** Start of XACLP method

                    String command = in.readUTF();

                    if (debugging) {
                        ServerResponse = CallSequenceCount + " Entering XACLP "
                                + command;
                        TraceOutputWriter.println(ServerResponse);
                    }
                    frc = XACLP(rc, command);
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving XACLP frc " + frc + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 1100
                    break;
                }

                case 1200: {
                    // ****** Start of setModelSize method.

                    noItems = in.readInt();
                    // Widths and batch capacity from the client replace the defaults; later loads,
                    // name lookups and name-sized buffers all use these values.
                    rowNameSize = in.readShort();
                    colNameSize = in.readShort();
                    maxBufItems = in.readInt();
                    int MaxRow = in.readInt();
                    int MaxCol = in.readInt();
                    int MaxNzos = in.readInt();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering setModelSize(XARCCI) "
                                + " noItems " + noItems + " rowNameSize "
                                + rowNameSize + " colNameSize " + colNameSize
                                + " maxBufItems " + maxBufItems + " MaxRow "
                                + MaxRow + " MaxCol " + MaxCol + " MaxNzos "
                                + MaxNzos;

                        TraceOutputWriter.println(ServerResponse);
                    }
                    // Each buffer holds maxBufItems + 1 names of width + 1 bytes; with 10000 items
                    // and rowNameSize 12 that is 10001 * 13 = 130013 bytes. A second 1200 replaces
                    // the arrays, discarding the previous ones.
                    rowName = new byte[(maxBufItems + 1) * (rowNameSize + 1)];
                    colName = new byte[(maxBufItems + 1) * (colNameSize + 1)];

                    coef = new double[maxBufItems];

                    // XARCCI receives the new buffers and the model limits; the same constant 9 is
                    // also passed to XARCCM in every 1300 batch.
                    frc = XARCCI(rc, rowName, colName, coef, rowNameSize,
                            colNameSize, noItems, MaxRow, MaxCol, MaxNzos,
                            (short) 9);

                    // Send the communications buffers to the client
                    // Collect the rc area for passing back info to the client.
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving setModelSize(XARCCI) frc " + frc + " rc "
                                + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 1200
                    break;

                }

                case 1300: {

                    // ******* Start of LoadPoint method call

                    flush_count++;

                    // Batch header: item count, byte counts for the row and column name areas, and
                    // whether the payload follows compressed on ZIPSocket or inline on the control
                    // stream.
                    noItems = in.readInt();
                    rowBufPointer = in.readInt();
                    colBufPointer = in.readInt();

                    boolean compressed = in.readBoolean();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering LoadPoint(XARCCM) " + " noItems "
                                + noItems;
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // Compressed batch: resetting the inflater starts a new deflate stream, names
                    // and coefficients are read in the same order as the plain branch, and the
                    // stream is read to its end so the whole block is consumed. This branch needs
                    // compression enabled in 1000, since inInflater is null otherwise.
                    if (compressed) {
                        inInflater.reset();
                        inZ.readFully(rowName, 0, rowBufPointer);
                        inZ.readFully(colName, 0, colBufPointer);
                        for (i = 0; i < noItems; i++) {
                            coef[i] = inZ.readDouble();
                        }
                        // drain the rest of the compressed block
                        while (inZip.read() != -1) {
                        }
                        inInflater.finished();
                    } else {
                        in.readFully(rowName, 0, rowBufPointer);
                        in.readFully(colName, 0, colBufPointer);
                        for (i = 0; i < noItems; i++) {
                            coef[i] = in.readDouble();
                        }
                    }
                    // noItems tells XARCCM how many coef entries are valid; entries past it still
                    // hold values from earlier batches because the arrays are never cleared.
                    frc = XARCCM(rc, rowName, colName, coef, noItems, (short) 9);

                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving LoadPoint(XARCCM) frc " + frc + " rc "
                                + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 1300
                    break;

                }

                // Solve: reads the buffering flag, runs XASOLV, sends status and, on success, the
                // objective, the full infoArea and three doubles, logs a summary record, and may
                // then cache all column activities.
                case 1400: {

                    // ******* Start of Solve method call

                    if (debugging) {
                        ServerResponse = CallSequenceCount + " Entering Solve.";
                        TraceOutputWriter.println(ServerResponse);
                    }
                    long TimeStart = System.currentTimeMillis();

                    bufferingActivityValues = in.readBoolean();

                    // Any RT1Callback frames written while XASOLV runs go out on the same control
                    // stream before this reply, so the client must handle 1420 frames while
                    // waiting for 1401.
                    frc = XASOLV(rc, modelStatus, solverStatus);

                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    // The solve header adds modelStatus and solverStatus as shorts after frc and
                    // rc[0]; the remaining fields follow only when frc is 0, so the client must
                    // check frc before reading further.
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.writeShort(modelStatus[0]);
                    out.writeShort(solverStatus[0]);
                    double[] objective = { 0.0 };

                    if (frc == 0) {
                        // Fetches the activity of the item named Obj using the row name width; the
                        // return code lands in i and is not sent.
                        i = XAACTC(rc, "Obj", objective, rowNameSize);
                        frc = XAMODEL(rc, infoArea);

                        out.writeDouble(objective[0]);
                        // Sends all 60 infoArea ints in slot order, then three doubles that
                        // XAGETDOUBLE returns for offsets 2, 4 and 6 of the same array.
                        for (i = 0; i < infoArea.length; i++) {
                            out.writeInt(infoArea[i]);
                        }
                        out.writeDouble(XAGETDOUBLE(infoArea, 2));
                        out.writeDouble(XAGETDOUBLE(infoArea, 4));
                        out.writeDouble(XAGETDOUBLE(infoArea, 6));

                        // Dimensions change only on a successful solve; both feed the activity
                        // cache below and the row/column split in the sensitivity cases.
                        NumberOfRows = infoArea[26];
                        NumberOfColumns = infoArea[20];
                    }
                    // One log record per solve, written even when frc is nonzero; the infoArea
                    // fields then hold what the last XAMODEL call or the setup in 1000 left there.
                    ServerResponse = IReq + ProcessId + HReq + localHost + DReq
                            + TimeStart + ","
                            + "endtime=" + System.currentTimeMillis() + ","
                            + "modsts=" + modelStatus[0] + "," + "solsts="
                            + solverStatus[0] + "," + "memory="
                            + infoArea[16] + "," + "row="
                            + NumberOfRows + "," + "column=" + NumberOfColumns
                            + "," + "binary=" + infoArea[21] + ","
                            + "integer=" + infoArea[22] + ","
                            + "nonzro=" + infoArea[10] + ","
                            + "iteration=" + infoArea[9] + ","
                            + "lptime=" + infoArea[11] + ","
                            + "iptime=" + infoArea[12] + ","
                            + "cpu%=" + infoArea[27];
                    logServerOutputWriter.println(ServerResponse);

                    // The reply is flushed before the activity cache is built, so the client does
                    // not wait on that work.
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving Solve(XASOLV) frc " + frc + " rc "
                                + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // Activity cache: the index range is set to columns 0..NumberOfColumns-1, for
                    // example "Set IndexRange 0 4" for 5 columns; one XAACT call fills
                    // bufColActivity, nonzeros are counted only if it succeeded, and the second
                    // range command is sent either way. With 0 columns the array is empty and the
                    // range sent is 0 -1.
                    if ((frc == 0) && bufferingActivityValues) {
                        bufNonZro = 0;
                        bufColActivity = new double[NumberOfColumns];
                        frc = XACLP(rc, "Set IndexRange 0 "
                                + (NumberOfColumns - 1));
                        frc = XAACT(rc, 0, bufColActivity);
                        if (frc == 0) {
                            for (i = 0; i < NumberOfColumns; i++) {
                                if (bufColActivity[i] != 0.0) {
                                    bufNonZro++;
                                }
                            }
                        }
                        frc = XACLP(rc, "Set IndexRange -1 -1 ");
                    }

                    // End of method 1400
                    break;

                }

                // Activity query: with the cache active and at least 256 nonzeros, the reply lists
                // every nonzero column and the requested name is ignored; otherwise only the named
                // column's activity is returned.
                case 1500: {

                    // ******* Start of getColumnActivity method call

                    double[] activity = { 0.0 };
                    // This local String hides the colName byte-buffer field for the rest of the
                    // case.
                    String colName = in.readUTF();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getColumnActivity " + colName;
                        TraceOutputWriter.println(ServerResponse);
                    }

                    if (this.bufferingActivityValues
                            && (bufNonZro >= 256)) {
                        // Bulk reply header: code 1502 instead of 1501, then the entry count and a
                        // flag telling which connection carries the entries; it has no frc or rc.
                        out.writeInt(SrvMethod + 2);
                        out.writeInt(bufNonZro);
                        byte[] columnName = new byte[colNameSize];
                        // Compressed entries travel on ZIPSocket as one deflate stream: the header
                        // is flushed on the control stream first, the deflater is reset so it
                        // accepts input again, and finish ends the block.
                        if (outZ != null) {
                            // **** Send compressed column names and their
                            // activities
                            out.writeBoolean(true);
                            out.flush();
                            outDeflater.reset();
                            // Each nonzero column is written as its trimmed name and value in
                            // column order; the loop visits the same entries counted into
                            // bufNonZro, so the count sent matches the entries that follow.
                            for (i = 0; i < NumberOfColumns; i++) {
                                if (bufColActivity[i] != 0.0) {
                                    frc = XANAME(rc, i, columnName);
                                    wName = new String(columnName, UTFormat).trim();
                                    outZ.writeUTF(wName);
                                    outZ.writeDouble(bufColActivity[i]);
                                }
                            }
                            outZip.finish();
                        } else {
                            // **** Send uncompressed column names and their
                            // activities
                            out.writeBoolean(false);
                            for (i = 0; i < NumberOfColumns; i++) {
                                if (bufColActivity[i] != 0.0) {
                                    frc = XANAME(rc, i, columnName);
                                    wName = new String(columnName, UTFormat).trim();
                                    out.writeUTF(wName);
                                    out.writeDouble(bufColActivity[i]);
                                }
                            }
                            out.flush();
                        }
                    } else {
                        // The single lookup uses the column name width; the row activity request
                        // (1800) makes the same call with the row width.
                        frc = XAACTC(rc, colName, activity, colNameSize);
                        // check errors or get the infoArea
                        out.writeInt(SrvMethod + 1);
                        out.writeShort(frc);
                        out.writeInt(rc[0]);
                        out.writeDouble(activity[0]);
                    }
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getColumnActivity(XAACTC) frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 1500
                    break;
                }

                case 1600: {

                    // ******* Start of getColumnDual method call

                    // This same method is also used to fetch the Row Dual data.

                    double[] dual = { 0.0 };

                    // The width arrives from the client rather than from colNameSize or
                    // rowNameSize, which is what lets rows and columns share this path.
                    short colNamSize = in.readShort();
                    String colName = in.readUTF();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getColumn/RowDual " + colName
                                + " Len " + colNamSize;
                        TraceOutputWriter.println(ServerResponse);
                    }
                    frc = XADUALC(rc, colName, dual, colNamSize);
                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.writeDouble(dual[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getColumn/RowDual(XADUALC) frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // End of method 1600
                    break;
                }

                case 1800: {

                    // ******* Start of getRowActivity method call

                    double[] activity = { 0.0 };
                    // Reply layout matches the single lookup in 1500: header plus one double.
                    String rowName = in.readUTF();

                    frc = XAACTC(rc, rowName, activity, rowNameSize);
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.writeDouble(activity[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getRowActivity frc " + frc + " rc "
                                + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 1800
                    break;
                }

                case 1900: {

                    // ******* Start of getColumn/RowInformation method call

                    double[] Lower = { 0.0 };
                    // Outputs start at zero and are sent whatever frc is, so the reply always has
                    // the same length.
                    double[] Upper = { 0.0 };
                    int[] Type = { 0 };
                    double[] Acty = { 0.0 };
                    double[] Dual = { 0.0 };
                    double[] Obj = { 0.0 };
                    double[] BasicUpper = { 0.0 };
                    double[] BasicLower = { 0.0 };

                    short NameSize = in.readShort();
                    String Name = in.readUTF();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getColumn/RowInformation: Name "
                                + Name + " NameSize " + NameSize;
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // The name width comes from the client, so rows and columns both work; Type is
                    // sent first in the reply although it is the third output argument.
                    frc = XAVAR(rc, -2, Name, NameSize, Lower, Upper, Type,
                            Acty, Dual, Obj, BasicLower, BasicUpper);

                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.writeInt(Type[0]);
                    out.writeDouble(Lower[0]);
                    out.writeDouble(Upper[0]);
                    out.writeDouble(Acty[0]);
                    out.writeDouble(Dual[0]);
                    out.writeDouble(Obj[0]);
                    out.writeDouble(BasicLower[0]);
                    out.writeDouble(BasicUpper[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getColumn/RowInformation frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // End of method 1900
                    break;
                }

                case 2000: {
                    // ******* Start of copyFileFromServer method call

                    BufferedReader cbr = null;
                    // File copy: the name and compression flag are read, the request is logged,
                    // and the header is code 2001 plus frc only; frc 1 means the file could not be
                    // opened or lies outside the server's folder, and nothing follows it.
                    String inrec;

                    String fileName = in.readUTF();
                    boolean compressed = in.readBoolean();
                    ServerResponse = IReq + ProcessId + HReq + localHost + DReq
                            + System.currentTimeMillis() + ","
                            + "copyfilefromserver=" + fileName;
                    logServerOutputWriter.println(ServerResponse);
                    out.writeInt(SrvMethod + 1);

                    frc = 0;
                    try {
                        // inServerFolder throws FileNotFoundException, an IOException, for names
                        // resolving outside the working folder, so those get frc 1 like an
                        // unreadable file. FileReader decodes with the platform default charset.
                        cbr = new BufferedReader(new FileReader(inServerFolder(fileName)));
                    } catch (IOException ioee) {
                        frc = 1;
                    }
                    out.writeShort(frc);
                    out.flush();
                    // Lines go out one writeUTF each, ended by the sentinel string; a line whose
                    // encoded form exceeds 65535 bytes makes writeUTF throw, the reader is closed
                    // and the exception ends the session. Compressed copies need the streams from
                    // 1000.
                    if (frc == 0) {
                        try {
                            if (compressed) {
                                outDeflater.reset();
                                while ((inrec = cbr.readLine()) != null) {
                                    outZ.writeUTF(inrec);
                                }
                                outZ.writeUTF("!?xa?!");
                                // finish closes the deflate stream, so the client's inflater
                                // reaches end-of-stream right after the sentinel.
                                outZip.finish();
                            } else {
                                while ((inrec = cbr.readLine()) != null) {
                                    out.writeUTF(inrec);
                                }
                                out.writeUTF("!?xa?!");
                                out.flush();
                            }
                            cbr.close();
                        } catch (IOException ioee) {
                            cbr.close();
                            throw ioee;
                        }
                    }
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving copyFileFromServer";
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 2000
                    break;
                }

                case 2100: {
                    // ******* Start of getModelInformation method call

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getModelInformation ";
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // XAMODEL refreshes infoArea; all 60 ints follow the header regardless of frc.
                    frc = XAMODEL(rc, infoArea);
                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    for (i = 0; i < infoArea.length; i++) {
                        out.writeInt(infoArea[i]);
                    }
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getModelInformation frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 2100
                    break;
                }

                case 2200: {
                    // ******* Start of getObjectiveSensitivity method call

                    int[] index = { 0 };
                    // Objective sensitivity: the column name becomes an index, XAANAL fills two
                    // item indices with their values, XAVAR adds the column's details on success,
                    // and each item index is turned into a name for the reply.
                    double[] BasicLower = { 0.0 };
                    double[] BasicUpper = { 0.0 };
                    int[] NameIndex1 = { 0 };
                    int[] NameIndex2 = { 0 };

                    String ColumnName = in.readUTF();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getObjectiveSensitivity ColumnName "
                                + ColumnName;
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // Only index[0] from this call is used; its return value is not kept.
                    XANDXNUM(rc, index, ColumnName, colNameSize);
                    frc = XAANAL(rc, index[0], NameIndex1, BasicLower,
                            NameIndex2, BasicUpper);
                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    double[] Lower = { 0.0 };
                    double[] Upper = { 0.0 };
                    int[] Type = { 0 };
                    double[] Acty = { 0.0 };
                    double[] Dual = { 0.0 };
                    double[] Obj = { 0.0 };
                    double[] VarBasicLower = { 0.0 };
                    double[] VarBasicUpper = { 0.0 };

                    // XAVAR runs only when XAANAL succeeded; otherwise the eight zeroed values are
                    // still sent so the reply keeps its length.
                    if (frc == 0) {
                        frc = XAVAR(rc, index[0], ColumnName, colNameSize,
                                Lower, Upper, Type, Acty, Dual, Obj,
                                VarBasicLower, VarBasicUpper);
                    }
                    out.writeInt(Type[0]);
                    out.writeDouble(Lower[0]);
                    out.writeDouble(Upper[0]);
                    out.writeDouble(Acty[0]);
                    out.writeDouble(Dual[0]);
                    out.writeDouble(Obj[0]);
                    out.writeDouble(VarBasicLower[0]);
                    out.writeDouble(VarBasicUpper[0]);
                    // Index 0 or above is a column when below NumberOfColumns and a row otherwise,
                    // which picks the buffer width: with 100 columns, index 103 uses rowNameSize.
                    // Before any successful solve NumberOfColumns is 0, so every index uses the
                    // row width. -1 becomes UnB and -2 or below becomes ???.
                    if (NameIndex1[0] >= 0) {
                        int nameSize = rowNameSize;
                        if (NameIndex1[0] < NumberOfColumns) {
                            nameSize = colNameSize;
                        }
                        byte[] Name = new byte[nameSize];
                        XANAME(rc, NameIndex1[0], Name);
                        wName = new String(Name, UTFormat).trim();
                    } else {
                        if (NameIndex1[0] == -1) {
                            wName = "UnB";
                        }
                        if (NameIndex1[0] <= -2) {
                            wName = "???";
                        }
                    }
                    out.writeUTF(wName);
                    out.writeDouble(BasicLower[0]);
                    // Same mapping for the second item, so the reply ends name, value, name,
                    // value.
                    if (NameIndex2[0] >= 0) {
                        int nameSize = rowNameSize;
                        if (NameIndex2[0] < NumberOfColumns) {
                            nameSize = colNameSize;
                        }
                        byte[] Name = new byte[nameSize];
                        XANAME(rc, NameIndex2[0], Name);
                        wName = new String(Name, UTFormat).trim();
                    } else {
                        if (NameIndex2[0] == -1) {
                            wName = "UnB";
                        }
                        if (NameIndex2[0] <= -2) {
                            wName = "???";
                        }
                    }
                    out.writeUTF(wName);
                    out.writeDouble(BasicUpper[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getObjectiveSensitivity frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 2200
                    break;
                }

                case 2300: {
                    // ******* Start of getColumn/RowSensitivity method call

                    int[] index = { 0 };
                    // Same reply layout as 2200, but the client sends the name width, so the item
                    // may be a row or a column, and XAANALA supplies the ranges.
                    double[] BasicLower = { 0.0 };
                    double[] BasicUpper = { 0.0 };
                    int[] NameIndex1 = { 0 };
                    int[] NameIndex2 = { 0 };

                    short NameSize = in.readShort();
                    String colName = in.readUTF();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getColumn/RowSensitivity Name "
                                + colName + " NameSize " + NameSize;
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // The index found here with the client's width is passed to XAANALA and, on
                    // success, to XAVAR together with the name.
                    XANDXNUM(rc, index, colName, NameSize);
                    frc = XAANALA(rc, index[0], NameIndex1, BasicLower,
                            NameIndex2, BasicUpper);
                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    double[] Lower = { 0.0 };
                    double[] Upper = { 0.0 };
                    int[] Type = { 0 };
                    double[] Acty = { 0.0 };
                    double[] Dual = { 0.0 };
                    double[] Obj = { 0.0 };
                    double[] VarBasicLower = { 0.0 };
                    double[] VarBasicUpper = { 0.0 };

                    if (frc == 0) {
                        frc = XAVAR(rc, index[0], colName, NameSize, Lower,
                                Upper, Type, Acty, Dual, Obj,
                                VarBasicLower, VarBasicUpper);
                    }
                    out.writeInt(Type[0]);
                    out.writeDouble(Lower[0]);
                    out.writeDouble(Upper[0]);
                    out.writeDouble(Acty[0]);
                    out.writeDouble(Dual[0]);
                    out.writeDouble(Obj[0]);
                    out.writeDouble(VarBasicLower[0]);
                    out.writeDouble(VarBasicUpper[0]);

                    // Name mapping as in the objective sensitivity case: indices below
                    // NumberOfColumns use the column width, higher ones the row width, -1 becomes
                    // UnB and -2 or below ???.
                    if (NameIndex1[0] >= 0) {
                        int nameSize = rowNameSize;
                        if (NameIndex1[0] < NumberOfColumns) {
                            nameSize = colNameSize;
                        }
                        byte[] Name = new byte[nameSize];
                        XANAME(rc, NameIndex1[0], Name);
                        wName = new String(Name, UTFormat).trim();
                    } else {
                        if (NameIndex1[0] == -1) {
                            wName = "UnB";
                        }
                        if (NameIndex1[0] <= -2) {
                            wName = "???";
                        }
                    }
                    out.writeUTF(wName);
                    out.writeDouble(BasicLower[0]);
                    if (NameIndex2[0] >= 0) {
                        int nameSize = rowNameSize;
                        if (NameIndex2[0] < NumberOfColumns) {
                            nameSize = colNameSize;
                        }
                        byte[] Name = new byte[nameSize];
                        XANAME(rc, NameIndex2[0], Name);
                        wName = new String(Name, UTFormat).trim();
                    } else {
                        if (NameIndex2[0] == -1) {
                            wName = "UnB";
                        }
                        if (NameIndex2[0] <= -2) {
                            wName = "???";
                        }
                    }
                    out.writeUTF(wName);
                    out.writeDouble(BasicUpper[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getColumn/RowSensitivity frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 2300
                    break;
                }

                case 7000: {
                    // ******* Start of setCallbackHandler method call
                    int CallBackFrequency = in.readInt();

                    // Callback setup: the frequency in seconds goes to XACLP, then XART1 registers
                    // RT1Callback by name; only the second return code reaches the client.
                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering setCallbackHandler: Callback Frequency (Seconds) "
                                + CallBackFrequency;
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // Set the frequency of delivery in seconds.
                    frc = XACLP(rc, "Set CBFrequency " + CallBackFrequency);
                    // Register interest to the XA/MP Server for the RT1
                    // callbacking.
                    frc = XART1(rc, "RT1Callback");

                    // Note: the RT1Callback() method will send the callback
                    // data back to the client.

                    out.writeInt(SrvMethod + 1);
                    // From here on the client must be ready for 1420 callback frames on the
                    // control stream, each needing an int answer, ahead of later replies.
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.flush();

                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving setCallbackHandler: " + "frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // end of method 7000
                    break;

                }

                case 8900: {

                    // ******* Start of setTraceStatus method call

                    boolean status = in.readBoolean();
                    // Trace toggle: turning on an active trace or off an inactive one changes
                    // nothing. The reply is code 8901 and frc only, so rc[0] set to 400 on failure
                    // is not part of it.
                    String TraceFileName = in.readUTF();
                    frc = 0;
                    if (status) {
                        if (!debugging) {
                            debugging = true;
                            CallSequenceCount = 1;
                            try {
                                // The trace file must resolve inside the working folder; a name
                                // outside it throws FileNotFoundException and is handled like any
                                // failure to open.
                                TraceOutputWriter = new java.io.PrintWriter(
                                        new java.io.FileWriter(inServerFolder(TraceFileName)));
                                ServerResponse = "" + CallSequenceCount++
                                        + " Begin Server Trace.";
                                TraceOutputWriter.println(ServerResponse);
                            } catch (java.io.IOException ioe) {
                                debugging = false;
                                frc = 1;
                                rc[0] = 400;
                            }
                        }
                    } else {
                        if (debugging) {
                            debugging = false;
                            ServerResponse = "" + CallSequenceCount++
                                    + " End Server Trace.";
                            TraceOutputWriter.println(ServerResponse);
                            TraceOutputWriter.close();
                        }
                    }

                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.flush();
                    // End of method 8900
                    break;
                }

                case 8920: {

                    // Message: the text is printed on the server console and no reply is sent, so
                    // the client must not wait for one.
                    String text = in.readUTF();
                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering sendMessageToServer..." + text;
                        TraceOutputWriter.println(ServerResponse);
                    }

                    System.out.println("**Message received from " + localHost);
                    System.out.println(text);

                    if (debugging) {
                        ServerResponse = "" + CallSequenceCount++
                                + " Leaving sendMessageToServer";
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // Note: no output to be sent back to the client.
                    // End of method 8920
                    break;
                }

                // Close: ends any trace, then, if a session is open, runs XAMODEL before XADONE,
                // leaving fresh values in infoArea for the CPU figure printed after the loop. No
                // reply is sent; the loop condition ends the session.
                case 9000: {
                    // ******* Start of Close method call
                    if (debugging) {
                        debugging = false;
                        ServerResponse = "" + CallSequenceCount++
                                + " End Server Trace.";
                        TraceOutputWriter.println(ServerResponse);
                        TraceOutputWriter.close();
                    }
                    if (xaAvailable) {
                        xaAvailable = false;
                        // Finish off the user's work...
                        frc = XAMODEL(rc, infoArea);
                        frc = XADONE(rc);

                    }

                    // End of method 9000 or close()
                    break;
                }

                case 10000: {
                    // ******* Start of setupMaskColumn method call

                    int[] maskCode = { 0 };

                    // Mask setup: name, code and the per-reply record count arrive together;
                    // XAMASK leaves the matching-column count in maskCode[0], which is sent after
                    // the header.
                    String maskName = in.readUTF();
                    maskCode[0] = in.readInt();

                    numMaskToReturn = in.readInt();

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering setupMaskColumn " + " Mask "
                                + maskName + " maskCode " + maskCode[0];
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // set the column mask
                    frc = XAMASK(rc, maskName, maskCode);
                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    out.writeInt(maskCode[0]);
                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving setupMaskColumn frc " + frc + " rc "
                                + rc[0] + " Count " + maskCode[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 10000
                    break;
                }

                case 10010: {

                    // ******* Start of getMaskColumnData method call

                    int[] maskCode = { 0 };
                    // Mask data: the first XAGETC call always yields a record, and only when it
                    // returns 1 are numMaskToReturn - 1 more fetched, so with numMaskToReturn 5
                    // the reply holds 5 records. The loop never stops early, and a record whose
                    // call returned 0 carries mask code -1.
                    int[] detail = { 0 };
                    double[] Lower = { 0.0 };
                    double[] Upper = { 0.0 };
                    double[] Acty = { 0.0 };
                    double[] Dual = { 0.0 };
                    double[] Obj = { 0.0 };

                    if (debugging) {
                        ServerResponse = CallSequenceCount
                                + " Entering getMaskColumnData   ";
                        TraceOutputWriter.println(ServerResponse);
                    }

                    // The name buffer holds colNameSize bytes and is reused for every record; each
                    // name is decoded with UTFormat and trimmed.
                    byte[] name = new byte[colNameSize];
                    frc = XAGETC(rc, maskCode, name, colNameSize, Lower, Upper,
                            detail, Acty, Dual, Obj);
                    // check errors or get the infoArea
                    out.writeInt(SrvMethod + 1);
                    out.writeShort(frc);
                    out.writeInt(rc[0]);
                    if (frc == 0) {
                        maskCode[0] = -1;
                    }
                    out.writeInt(maskCode[0]);
                    out.writeInt(detail[0]);
                    out.writeDouble(Lower[0]);
                    out.writeDouble(Upper[0]);
                    out.writeDouble(Acty[0]);
                    out.writeDouble(Dual[0]);
                    out.writeDouble(Obj[0]);

                    String colName = new String(name, UTFormat).trim();
                    out.writeUTF(colName);

                    if (frc == 1) {
                        for (i = 1; i < numMaskToReturn; i++) {
                            frc = XAGETC(rc, maskCode, name, colNameSize,
                                    Lower, Upper, detail, Acty, Dual, Obj);
                            if (frc == 0) {
                                maskCode[0] = -1;
                            }
                            out.writeInt(maskCode[0]);
                            out.writeInt(detail[0]);
                            out.writeDouble(Lower[0]);
                            out.writeDouble(Upper[0]);
                            out.writeDouble(Acty[0]);
                            out.writeDouble(Dual[0]);
                            out.writeDouble(Obj[0]);

                            colName = new String(name, UTFormat).trim();
                            out.writeUTF(colName);
                        }
                    }

                    out.flush();
                    if (debugging) {
                        ServerResponse = CallSequenceCount++
                                + " Leaving getColumn/RowInformation frc " + frc
                                + " rc " + rc[0];
                        TraceOutputWriter.println(ServerResponse);
                    }
                    // End of method 10010
                    break;
                }

                }
            } while (SrvMethod != 9000);
            // Client has terminated this session with Server

            SolverTime = (new java.util.Date().getTime() - begTime.getTime()) * .001;
            // Elapsed session time in seconds: 12345 ms gives 12.345, printed as 12.3 by this
            // pattern.
            fmt = new java.text.DecimalFormat("#,###,###,##0.0");
            System.out.println("..Pid: " + ProcessId + " Client: " + localHost
                    + " Processed in " + fmt.format(SolverTime)
                    + " seconds. " + infoArea[27] + "% CPU");

            // debugging is cleared here, so the shutdown block below skips the trace on the normal
            // path.
            if (debugging) {
                debugging = false;
                ServerResponse = "" + CallSequenceCount++
                        + " End Server Trace.";
                TraceOutputWriter.println(ServerResponse);
                TraceOutputWriter.close();
            }

        } catch (Exception e0) {
            // Any exception in the loop, including the EOFException readInt throws when the client
            // drops the connection, is logged as serverportconnectionfailure=2 with the method
            // code being served; a failure while logging is ignored so cleanup still runs.
            try {
                String record = IReq + ProcessId + "," + "SrvMethod="
                        + SrvMethod + "," + "starttime=" + System.currentTimeMillis()
                        + "," + "serverportconnectionfailure=2,message=" + "\""
                        + e0.getMessage() + "\"";
                logServerOutputWriter.println(record);
            } catch (Exception e) {
            }
        }

        // normal shutdown for client...
        try {
            // Closes the trace if an exception left it open.
            if (debugging) {
                debugging = false;
                ServerResponse = CallSequenceCount++ + " End Server Trace.";
                TraceOutputWriter.println(ServerResponse);
                TraceOutputWriter.close();
            }

        } catch (Exception ie) {
        }

        // Releases the native session if neither a close request nor an earlier step did;
        // xaAvailable is cleared first so this runs once.
        if (xaAvailable) {
            xaAvailable = false;
            // Finish off the user's work...
            frc = XAMODEL(rc, infoArea);
            frc = XADONE(rc);
        }
        // Sockets and streams are closed last, after native cleanup.
        closeAllConnections();
    }

    /**
     * Closes every socket and stream that exists, each in its own try so one failure does not stop
     * the rest; closing a socket also closes the streams obtained from it, so later closes may
     * find them already closed.
     */
    private void closeAllConnections() {

        if (ServerSocket != null) {
            try {
                ServerSocket.close();
            } catch (Exception cs) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception ci) {
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception co) {
            }
        }
        if (ZIPSocket != null) {
            try {
                ZIPSocket.close();
            } catch (Exception cus) {
            }
        }
        if (inZip != null) {
            try {
                inZip.close();
            } catch (Exception cui) {
            }
        }
        if (inZ != null) {
            try {
                inZ.close();
            } catch (Exception ci) {
            }
        }

        if (outZip != null) {
            try {
                outZip.close();
            } catch (Exception cuo) {
            }
        }
        if (outZ != null) {
            try {
                outZ.close();
            } catch (Exception co) {
            }
        }
    }

    // -------------------------------------------------------------------------------
    // private methods
    // -------------------------------------------------------------------------------

    // A file that a client names must lie inside the folder the server runs in.
    private static String inServerFolder(String fileName) throws IOException {
        // The appended separator makes the prefix test match whole folder names: with the server
        // in /work/opt, /work/opt/a.txt passes, while /work/optX/a.txt and ../a.txt resolve
        // outside and throw. The name as given, not its canonical form, is returned for opening.
        String folder = new java.io.File(".").getCanonicalPath() + java.io.File.separator;
        if (!new java.io.File(fileName).getCanonicalPath().startsWith(folder)) {
            throw new java.io.FileNotFoundException(fileName + " is outside " + folder);
        }
        return fileName;
    }

    /**
     * Callback frame: code 1420, frc and rc[0] from GetXART1CallBackData, then the 15 ints and 10
     * doubles. It then blocks for one int from the client; an answer of 1422, or any exception
     * during the exchange, leads to XAMSGINPUT with 26, and any other answer does nothing more. It
     * shares frc, rc, i, in and out with run.
     */
    private void RT1Callback() {

        if (debugging) {
            ServerResponse = ".. " + CallSequenceCount
                    + " Server Calling Client's CallbackRoutine.";
            TraceOutputWriter.println(ServerResponse);
        }
        // Called by the solver core
        // Pass the real-time information back to the user's (i.e. client) call
        // back routine
        frc = GetXART1CallBackData(rc, IntCallbackData, DoubleCallbackData);
        try {
            out.writeInt(1420);
            out.writeShort(frc);
            out.writeInt(rc[0]);
            for (i = 0; i < IntCallbackData.length; i++) {
                out.writeInt(IntCallbackData[i]);
            }
            for (i = 0; i < DoubleCallbackData.length; i++) {
                out.writeDouble(DoubleCallbackData[i]);
            }
            out.flush();

            // read back the control chars
            if (in.readInt() == 1422) {
                frc = XAMSGINPUT(rc, (short) 26);
            }
        } catch (Exception e) {
            frc = XAMSGINPUT(rc, (short) 26);
        }
        if (debugging) {
            ServerResponse = ".. " + CallSequenceCount++
                    + " Server continues after Calling Client " + "frc " + frc
                    + " rc " + rc[0];
            TraceOutputWriter.println(ServerResponse);
        }
    }

    // ---------------------------------------------------------------------------------
    // Description - XAINIT initializes an instance of XA/MP. XAINIT must be
    // called before beginning modeling or using other XA/MP routines.
    // Syntax - XAINIT(int rc[ ],int memMax,int memRsrv, int MessageWindowStatus,
    // short subRoutine)
    // rc=Return Code array; rc[0]=Return Code from XAINIT
    // memMax=Maximum amount of memory to use for this XA/MP session
    // memRsrv=Amount of memory to reserve for this user
    // MessageWindowStatus=The status of the message window
    // subRoutine=The XA/MP version assumed for this session
    // ---------------------------------------------------------------------------------
    public native short XAINIT(int[] rc, int memMax, int memRsrv,
            int MessageWindowStatus, short subRoutine);

    // ---------------------------------------------------------------------------------
    // Description - XACLP executes a command line, such as reading a command
    // file or setting solver options.
    // Syntax - XACLP(int rc[ ],String command)
    // rc[0]=The return code
    // command = A string representing a CLP command
    // ---------------------------------------------------------------------------------
    public native short XACLP(int[] rc, String command);

    // ---------------------------------------------------------------------------------
    // Description - XADONE disassociates from the current XA/MP session and
    // frees its resources.
    // Syntax - XADONE(int rc[ ])
    // rc[0]=The return code
    // ---------------------------------------------------------------------------------
    public native short XADONE(int[] rc);

    // ---------------------------------------------------------------------------------
    // Description - XARCCI establishes the storage space associated with the
    // constraint matrix.
    // Syntax - XARCCI(int rc[ ],byte[ ]rowName,byte[ ] colName,double[ ]
    // coef, short rowNameSize,short colNameSize,int noItems, int maxRow, int
    // maxCol, int maxNzo, short MaxSize)
    // rowName= byte array of the names of each row
    // colName= byte array of the names of each column
    // coef= array of coef values for each column
    // rowNameSize= length of each row name
    // colNameSize= length of each column name
    // noItems= number of items in this message
    // maxRow= maximum number of rows in the model
    // maxCol= maximum number of columns in the model
    // maxNzo= maximum number of non-zero coef values in the model
    // ---------------------------------------------------------------------------------
    public native short XARCCI(int[] rc, byte[] rowName, byte[] colName,
            double[] coef, short rowNameSize, short colNameSize, int noItems,
            int MaxRow, int MaxCol, int MaxNzos, short MaxSize);

    // ---------------------------------------------------------------------------------
    // Description - XARCCM loads a message of model information into the
    // current XA/MP session.
    // Syntax - XARCCM(int rc[ ],byte[ ]rowName,byte[ ] colName,double[ ]
    // coef, int noItems, short messageSize)
    // rowName= byte array of the names of each row
    // colName= byte array of the names of each column
    // coef= coef values
    // noItems= number of items loaded in this message
    // ---------------------------------------------------------------------------------
    public native short XARCCM(int[] rc, byte[] rowName, byte[] colName,
            double[] coef, int noItems, short messageSize);

    // ---------------------------------------------------------------------------------
    // Description - XASOLV executes the solver engine
    // Syntax - XASOLV(int rc[ ], short [ ] modelStatus,short[ ] solverStatus)
    // modelStatus=status of the model
    // solverStatus=status of the solver engine
    // ---------------------------------------------------------------------------------
    public native short XASOLV(int[] rc, short[] modelStatus,
            short[] solverStatus);

    // ---------------------------------------------------------------------------------
    // Description - XAACTC obtains the activity level for the requested column
    // (or row).
    // Syntax - XAACTC(int rc[ ],String colName, double [ ] colActivity, short
    // colNameSize)
    // colName=the column name
    // colActivity=returned activity value
    // colNameSize= length of the given name
    // ---------------------------------------------------------------------------------
    public native short XAACTC(int[] rc, String colName, double[] colActivity,
            short colNameSize);

    // ---------------------------------------------------------------------------------
    // Description - XADUALC obtains the dual value for the requested column
    // (or row).
    // Syntax - XADUALC(int rc[ ],String colName, double [ ] colDual, short
    // colNameSize)
    // colName=the column name
    // colDual=returned dual value
    // colNameSize= length of the given name
    // ---------------------------------------------------------------------------------
    public native short XADUALC(int[] rc, String colName, double[] colDual,
            short colNameSize);

    // ---------------------------------------------------------------------------------
    // Description - XASTONAM obtains the XA internal name for either the
    // requested row or column.
    // Syntax - XASTONAM(short NameSize, int rc[ ], int index, String name)
    // ---------------------------------------------------------------------------------
    public native void XASTONAM(short NameSize, int[] rc, int index,
            String name);

    // ---------------------------------------------------------------------------------
    // Description - XAVAR obtains the type, bounds and solution values for
    // either the requested row or column.
    // Syntax - XAVAR(int [] rc, int index, String name, short NameSize,
    // double [] Lower, double [] Upper, int [] Type, double [] Acty,
    // double [] Dual, double [] Obj, double [] BasicLower,
    // double [] BasicUpper)
    // index=integer representing the row/column, or -2 to look up by name
    // ---------------------------------------------------------------------------------
    public native short XAVAR(int[] rc, int index, String name, short NameSize,
            double[] Lower, double[] Upper, int[] Type, double[] Acty,
            double[] Dual, double[] Obj, double[] BasicLower,
            double[] BasicUpper);

    // ---------------------------------------------------------------------------------
    // Description - XAMASK sets up a mask for selecting columns by name.
    // Syntax - XAMASK (int [] rc, String name, int [] maskCode)
    // name=the mask
    // maskCode=mask code in, count of matching columns out
    // ---------------------------------------------------------------------------------
    public native short XAMASK(int[] rc, String name, int[] maskCode);

    // ---------------------------------------------------------------------------------
    // Description - XAGETC fetches the data of the next column matching the
    // current mask.
    // Syntax - XAGETC(int [] rc,int [] maskCode, byte[] name, short
    // namesize, double [] lower, double [] upper, int [] detail, double []
    // acty, double [] dual,double[] obj);
    // ---------------------------------------------------------------------------------
    public native short XAGETC(int[] rc, int[] maskCode, byte[] name,
            short NameSize, double[] lower, double[] upper, int[] detail,
            double[] acty, double[] dual, double[] obj);

    // ---------------------------------------------------------------------------------
    // Description - XAACT gets activity values for many items in one call.
    // Syntax - XAACT( int rc[ ],int index, double [ ] value)
    // index=index of the requested information
    // value= the values returned
    // ---------------------------------------------------------------------------------
    public native short XAACT(int[] rc, int index, double[] value);

    // ---------------------------------------------------------------------------------
    // Description - XADUAL gets dual values for many items in one call.
    // Syntax - XADUAL( int rc[ ],int index, double [ ] value)
    // index=index of the requested information
    // value= the values returned
    // ---------------------------------------------------------------------------------
    public native short XADUAL(int[] rc, int index, double[] value);

    // ---------------------------------------------------------------------------------
    // Description - XAMODEL fills an array with the XA/MP model information.
    // Syntax - XAMODEL( int rc[ ], int[ ] incomingModelInfo);
    // incomingModelInfo=an integer array to store requested info.
    // ---------------------------------------------------------------------------------
    public native short XAMODEL(int[] rc, int[] incomingModelInfo);

    // ---------------------------------------------------------------------------------
    // Description - XART1 registers a routine to be called back during the
    // course of solving the model.
    // Syntax - XART1( int rc[ ], String cbRoutine);
    // cbRoutine=The name of routine to invoke during solution progress.
    // ---------------------------------------------------------------------------------
    public native short XART1(int[] rc, String cbRoutine);

    // ---------------------------------------------------------------------------------
    // Description - GetXART1CallBackData fetches the real-time data to pass
    // back to the client.
    // Syntax - GetXART1CallBackData( int rc[ ], int[ ] intData, double[ ] doubleData)
    // intData = int[ ] array of integer items
    // doubleData = double[ ] array of double items
    // ---------------------------------------------------------------------------------
    public native short GetXART1CallBackData(int[] rc, int[] intData,
            double[] doubleData);

    /**
     * In this class called only from RT1Callback, with 26, after the client answers 1422 or the
     * exchange fails.
     */
    public native short XAMSGINPUT(int[] rc, short where);

    /**
     * Fills Name with the fixed-width name of the item at index; callers size the buffer from
     * colNameSize or rowNameSize and trim the decoded String.
     */
    public native short XANAME(int[] rc, int index, byte[] Name);

    /**
     * Converts a name of the given width to an item index in index[0]; the sensitivity cases pass
     * that index on to the range call and to XAVAR.
     */
    public native short XANDXNUM(int[] rc, int[] index, String Name,
            short NameSize);

    /**
     * Used by the objective sensitivity case (2200): NameIndex1 with BasicLower describes one end
     * and NameIndex2 with BasicUpper the other; indices of -1 and -2 or below are turned into UnB
     * and ??? before sending.
     */
    public native short XAANAL(int[] rc, int index, int[] NameIndex1,
            double[] BasicLower, int[] NameIndex2, double[] BasicUpper);

    /**
     * Counterpart of XAANAL used by 2300 for items named with a client-given width; the reply
     * treats its outputs the same way.
     */
    public native short XAANALA(int[] rc, int index, int[] NameIndex1,
            double[] BasicLower, int[] NameIndex2, double[] BasicUpper);

    /**
     * Returns a double for the given offset into the int array; the solve reply calls it at
     * offsets 2, 4 and 6 of infoArea.
     */
    public native double XAGETDOUBLE(int[] infoArea, int index);

}
