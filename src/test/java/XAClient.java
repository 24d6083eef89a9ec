/*
 * Speaks XAServer's binary protocol for tests over two loopback sockets. The socket on the given
 * port carries every request and answer as DataOutput and DataInput values. The one on port + 1
 * carries compressed data blocks in sessions opened with compression. Each request writes an int
 * code and its fields, then flushes, then reads an answer whose code is checked with assertEquals.
 * That code is usually the request plus one, followed by frc as a short and rc as an int. Tests
 * call these methods in session order: open, setModelSize, load, solve, then result queries and
 * closeSession.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.*;
import java.net.ConnectException;
import java.net.Socket;
import java.util.*;
import java.util.zip.*;

/** A small client of XAServer: the requests it sends, the answers it reads. */
class XAClient implements Closeable {
    /**
     * Row and column name sizes that setModelSize sends to the server.
     */
    static final short ROW_NAME_SIZE = 12, COL_NAME_SIZE = 14;
    final Socket socket, zipSocket;
    final DataInputStream in;
    final DataOutputStream out;
    final int version, release, pid;
    /**
     * The compression streams exist only after open(true). Compressed loads, copies and bulk reads
     * need such a session, or these fields are null.
     */
    private Deflater deflater;
    private DeflaterOutputStream zipOut;
    private DataOutputStream outZ;
    private Inflater inflater;
    private InflaterInputStream zipIn;
    private DataInputStream inZ;

    /** connects to port, then port+1, and reads the greeting */
    XAClient(int port) throws Exception {
        Socket s = null;
        // Retries the main port about 100 times, 100 ms apart, for a server that is still
        // starting. The port + 1 socket gets a single attempt after that.
        for (int tries = 0; s == null; tries++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (tries > 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        zipSocket = new Socket("127.0.0.1", port + 1);
        // A 30-second read timeout makes a silent server fail the test instead of hanging it.
        socket.setSoTimeout(30000);
        zipSocket.setSoTimeout(30000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // The greeting is three ints: version, release and pid. A server that refuses the client
        // sends zeros.
        version = in.readInt();
        release = in.readInt();
        pid = in.readInt();
    }

    /** reads the answer code, frc and rc: { frc, rc } */
    int[] answer(int code) throws IOException {
        // Every answer checked here begins with its code, then frc as a short and rc as an int.
        assertEquals(code, in.readInt());
        return new int[] { in.readShort(), in.readInt() };
    }

    int[] open(boolean compress) throws IOException {
        // Sends code 1000, the client name, the encoding "UTF8" and the compression flag, followed
        // by eight ints.
        out.writeInt(1000);
        out.writeUTF("testclient");
        out.writeUTF("UTF8");
        out.writeBoolean(compress);
        for (int i = 0; i < 5; i++)
            out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(-1);
        out.flush();
        // The streams are built after the request is flushed and reused for every later block. The
        // Deflater and Inflater are reset at each block boundary.
        if (compress) {
            deflater = new Deflater();
            zipOut = new DeflaterOutputStream(zipSocket.getOutputStream(), deflater);
            outZ = new DataOutputStream(zipOut);
            inflater = new Inflater();
            zipIn = new InflaterInputStream(zipSocket.getInputStream(), inflater);
            inZ = new DataInputStream(zipIn);
        }
        return answer(1001);
    }

    int[] command(String command) throws IOException {
        out.writeInt(1100);
        out.writeUTF(command);
        out.flush();
        return answer(1101);
    }

    /**
     * Sends 0, the two name sizes, the item buffer size and three zeros. The buffer size is the
     * number of items setModelSize allows.
     */
    int[] setModelSize(int maxBufItems) throws IOException {
        out.writeInt(1200);
        out.writeInt(0);
        out.writeShort(ROW_NAME_SIZE);
        out.writeShort(COL_NAME_SIZE);
        out.writeInt(maxBufItems);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        return answer(1201);
    }

    /** min -3x - 5y + z with c1: x <= 4, c2: 2y <= 12, c3: 3x + 2y + z <= 18 */
    static final String[] EXAMPLE = { "Obj x -3", "Obj y -5", "Obj z 1", "c1 x 1", "c1 RHS 4", "c2 y 2",
            "c2 RHS 12", "c3 x 3", "c3 y 2", "c3 z 1", "c3 RHS 18" };

    /** opens a session and solves the example: x = 2, y = 6, z = 0, objective -36 */
    Solve openAndSolveExample() throws IOException {
        assertEquals(0, open(false)[0]);
        assertEquals(0, setModelSize(100)[0]);
        assertEquals(0, load(false, EXAMPLE)[0]);
        return solve(false, 0);
    }

    /** loads items written "row column coefficient" */
    int[] load(boolean compressed, String... items) throws IOException {
        // Packs every row name and every column name NUL-terminated into two blocks. For "c1 x 1"
        // it adds "c1\0" and "x\0", then writes the double 1.0 among the values. The header sends
        // the item count and both block sizes so the server can split the data.
        ByteArrayOutputStream rows = new ByteArrayOutputStream(), cols = new ByteArrayOutputStream();
        for (String item : items) {
            String[] f = item.split(" ");
            rows.write((f[0] + "\0").getBytes());
            cols.write((f[1] + "\0").getBytes());
        }
        out.writeInt(1300);
        out.writeInt(items.length);
        out.writeInt(rows.size());
        out.writeInt(cols.size());
        out.writeBoolean(compressed);
        DataOutputStream data = compressed ? outZ : out;
        if (compressed) {
            // The header on the main socket is flushed before compressed data starts. The reset
            // lets the Deflater, finished by an earlier load, begin a new stream.
            out.flush();
            deflater.reset();
        }
        data.write(rows.toByteArray());
        data.write(cols.toByteArray());
        for (String item : items)
            data.writeDouble(Double.parseDouble(item.split(" ")[2]));
        if (compressed)
            zipOut.finish();
        out.flush();
        return answer(1301);
    }

    /**
     * One solve answer. info and doubles are filled only when frc is 0.
     */
    static class Solve {
        int frc, rc, modelStatus, solverStatus;
        double objective;
        int[] info = new int[60];
        double[] doubles = new double[3];
        /** per callback: its int data, then its double data */
        List<int[]> callbackInts = new ArrayList<>();
        List<double[]> callbackDoubles = new ArrayList<>();
    }

    /** 1400; answers the callback numbered stopAt (from 1) with 1422, the others with 1421 */
    Solve solve(boolean buffering, int stopAt) throws IOException {
        out.writeInt(1400);
        out.writeBoolean(buffering);
        out.flush();
        Solve s = new Solve();
        int code;
        // While the server sends 1420, each record holds a short and an int that are not kept,
        // then 15 ints and 10 doubles. Every record gets a reply before the next read. Each solve
        // starts counting at 1, so stopAt 0 never matches and stopAt 1 stops at the first record.
        while ((code = in.readInt()) == 1420) {
            in.readShort();
            in.readInt();
            int[] ints = new int[15];
            double[] doubles = new double[10];
            for (int i = 0; i < ints.length; i++)
                ints[i] = in.readInt();
            for (int i = 0; i < doubles.length; i++)
                doubles[i] = in.readDouble();
            s.callbackInts.add(ints);
            s.callbackDoubles.add(doubles);
            out.writeInt(s.callbackInts.size() == stopAt ? 1422 : 1421);
            out.flush();
        }
        // The final answer after the callbacks must be 1401.
        assertEquals(1401, code);
        s.frc = in.readShort();
        s.rc = in.readInt();
        s.modelStatus = in.readShort();
        s.solverStatus = in.readShort();
        if (s.frc == 0) {
            s.objective = in.readDouble();
            for (int i = 0; i < s.info.length; i++)
                s.info[i] = in.readInt();
            for (int i = 0; i < 3; i++)
                s.doubles[i] = in.readDouble();
        }
        return s;
    }

    /** a request by name with a double in its answer: { frc, rc, value } */
    double[] value(int request, String name, boolean withSize) throws IOException {
        // Some requests need the name's length as a short before the UTF name: dual does, and the
        // activity requests don't. The answer is request + 1 followed by one double.
        out.writeInt(request);
        if (withSize)
            out.writeShort(name.length());
        out.writeUTF(name);
        out.flush();
        int[] a = answer(request + 1);
        return new double[] { a[0], a[1], in.readDouble() };
    }

    double[] columnActivity(String name) throws IOException {
        return value(1500, name, false);
    }

    double[] dual(String name) throws IOException {
        return value(1600, name, true);
    }

    double[] rowActivity(String name) throws IOException {
        return value(1800, name, false);
    }

    /** 1500 answered by 1502: each non-zero column's name and activity */
    Map<String, Double> bulkActivity() throws IOException {
        // The same code as columnActivity, but the tests get 1502 here after a solve with
        // buffering on. The answer gives a count and a flag that says whether the name and value
        // pairs come on the compressed socket.
        out.writeInt(1500);
        out.writeUTF("any");
        out.flush();
        assertEquals(1502, in.readInt());
        int count = in.readInt();
        boolean compressed = in.readBoolean();
        DataInputStream data = compressed ? inZ : in;
        Map<String, Double> activities = new LinkedHashMap<>();
        for (int i = 0; i < count; i++)
            activities.put(data.readUTF(), data.readDouble());
        if (compressed)
            endCompressedBlock();
        return activities;
    }

    private void endCompressedBlock() throws IOException {
        // InflaterInputStream returns -1 once the deflate stream has ended. Reading to that point
        // consumes the block's tail, and the reset lets the next block inflate instead of reading
        // -1 at once.
        while (zipIn.read() != -1) {
        }
        inflater.reset();
    }

    /** 1900: { frc, rc, type, lower, upper, activity, dual, objective, basicLower, basicUpper } */
    double[] information(String name) throws IOException {
        out.writeInt(1900);
        out.writeShort(name.length());
        out.writeUTF(name);
        out.flush();
        int[] a = answer(1901);
        // Fills index 2 with the type int, then reads seven doubles into indices 3 to 9.
        double[] r = { a[0], a[1], in.readInt(), 0, 0, 0, 0, 0, 0, 0 };
        for (int i = 3; i < r.length; i++)
            r[i] = in.readDouble();
        return r;
    }

    /** 2000: the file's lines, or null when the server answers frc 1 */
    List<String> copyFile(String name, boolean compressed) throws IOException {
        out.writeInt(2000);
        out.writeUTF(name);
        out.writeBoolean(compressed);
        out.flush();
        assertEquals(2001, in.readInt());
        // Only frc is read. On a nonzero frc nothing else follows, so the method returns null at
        // once.
        if (in.readShort() != 0)
            return null;
        DataInputStream data = compressed ? inZ : in;
        List<String> lines = new ArrayList<>();
        // Reads UTF lines until the marker line "!?xa?!", which is not added, so empty lines in
        // the file come through.
        for (String line; !(line = data.readUTF()).equals("!?xa?!");)
            lines.add(line);
        if (compressed)
            endCompressedBlock();
        return lines;
    }

    /** 2100: { frc, rc, infoArea... } */
    int[] modelInformation() throws IOException {
        out.writeInt(2100);
        out.flush();
        // frc and rc come first, then the 60 ints of the info area at indices 2 to 61.
        int[] a = answer(2101), r = new int[62];
        r[0] = a[0];
        r[1] = a[1];
        for (int i = 2; i < r.length; i++)
            r[i] = in.readInt();
        return r;
    }

    static class Sensitivity {
        int frc, rc, type;
        double[] var = new double[7];
        String name1, name2;
        double lower, upper;
    }

    /** 2200 objective sensitivity, or 2300 column and row sensitivity */
    Sensitivity sensitivity(int request, String name) throws IOException {
        out.writeInt(request);
        // Only 2300 sends the name length before the name. The full answer body is read even on
        // frc 1, which keeps the stream in step.
        if (request == 2300)
            out.writeShort(name.length());
        out.writeUTF(name);
        out.flush();
        int[] a = answer(request + 1);
        Sensitivity s = new Sensitivity();
        s.frc = a[0];
        s.rc = a[1];
        s.type = in.readInt();
        for (int i = 0; i < s.var.length; i++)
            s.var[i] = in.readDouble();
        s.name1 = in.readUTF();
        s.lower = in.readDouble();
        s.name2 = in.readUTF();
        s.upper = in.readDouble();
        return s;
    }

    int[] setCallbackHandler(int frequency) throws IOException {
        out.writeInt(7000);
        out.writeInt(frequency);
        out.flush();
        return answer(7001);
    }

    /**
     * The answer 8901 carries only frc, which is returned: 0 accepted, 1 refused.
     */
    int trace(boolean on, String file) throws IOException {
        out.writeInt(8900);
        out.writeBoolean(on);
        out.writeUTF(file);
        out.flush();
        assertEquals(8901, in.readInt());
        return in.readShort();
    }

    /**
     * The server sends no answer, so the next request's answer is the next thing on the stream.
     */
    void message(String text) throws IOException {
        out.writeInt(8920);
        out.writeUTF(text);
        out.flush();
    }

    /** 10000: { frc, rc, count } */
    int[] mask(String mask, int numMaskToReturn) throws IOException {
        // Sends the pattern, a 0 and the number of records wanted per fetch. The answer adds the
        // count of matching columns.
        out.writeInt(10000);
        out.writeUTF(mask);
        out.writeInt(0);
        out.writeInt(numMaskToReturn);
        out.flush();
        int[] a = answer(10001);
        return new int[] { a[0], a[1], in.readInt() };
    }

    /** 10010: the columns of one answer, "name index activity", the last with index -1 once none is left */
    List<String> maskColumns(int numMaskToReturn) throws IOException {
        out.writeInt(10010);
        out.flush();
        int frc = answer(10011)[0];
        List<String> columns = new ArrayList<>();
        // An answer with frc 1 holds numMaskToReturn records, otherwise just one. In the masks
        // test, the second "*" fetch with 2 holds z and the closing entry with index -1.
        for (int i = 0; i < (frc == 1 ? numMaskToReturn : 1); i++) {
            // Each record is an index int, an int that is not kept, five doubles (only d[2] is
            // used) and the UTF name.
            int index = in.readInt();
            in.readInt();
            double[] d = new double[5];
            for (int k = 0; k < d.length; k++)
                d[k] = in.readDouble();
            columns.add(in.readUTF() + " " + index + " " + d[2]);
        }
        return columns;
    }

    void closeSession() throws IOException {
        // No answer is read. The server ends the session and closes the connection.
        out.writeInt(9000);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closes both sockets without sending 9000, so a session that is still open is simply cut
        // off.
        socket.close();
        zipSocket.close();
    }
}
