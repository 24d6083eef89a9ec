/*
 * Exercises whole client sessions through XAClient. It covers the greeting and open, busy and
 * library-less servers, commands, plain and compressed loading, solving, result queries, file
 * copy, tracing and session close. Most tests share the class's server and open a fresh client
 * each, which also shows that sessions on one server stay apart. Tests that need a one-client
 * limit, a missing library or a log holding only their own session start a ServerProcess of their
 * own. They stop it with Z before reading its log.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;

/** Client sessions against XAServer and the solver stand-in. */
class SessionTest extends SharedServerTest {

    @Test
    void openPlainAndCompressed() throws Exception {
        // Two clients on the shared server each get their own pid, and both plain and compressed
        // opens answer { 0, 0 }.
        try (XAClient plain = new XAClient(server.port); XAClient compressed = new XAClient(server.port)) {
            assertEquals(8, plain.version);
            assertEquals(2, plain.release);
            assertArrayEquals(new int[] { 0, 0 }, plain.open(false));
            assertArrayEquals(new int[] { 0, 0 }, compressed.open(true));
            assertNotEquals(plain.pid, compressed.pid);
        }
    }

    @Test
    void busyServerAnswersZeros() throws Exception {
        // With a limit of one client, the second connection, made while the first session is open,
        // gets a greeting whose version, release and pid add up to 0.
        try (ServerProcess one = new ServerProcess(true, 1); XAClient first = new XAClient(one.port)) {
            first.open(false);
            try (XAClient second = new XAClient(one.port)) {
                assertEquals(0, second.version + second.release + second.pid);
            }
            one.stop();
            // The busy refusal shows up in the log as "serverbusy=1".
            assertTrue(one.log().contains("serverbusy=1"), one.log());
        }
    }

    @Test
    void serverWithoutLibraryAnswersZeros() throws Exception {
        // The server can't load its native library, so a client's greeting adds up to 0. The
        // console reports "Missing XtoG" and the log records "portconnectionfailure=1".
        try (ServerProcess bare = new ServerProcess(false, 1)) {
            try (XAClient client = new XAClient(bare.port)) {
                assertEquals(0, client.version + client.release + client.pid);
            }
            bare.waitFor("Missing XtoG", 10);
            bare.stop();
            assertTrue(bare.log().contains("portconnectionfailure=1"), bare.log());
        }
    }

    @Test
    void knownAndUnknownCommands() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.open(false);
            // "Set CBFrequency 5" answers { 0, 0 }. "Solve Quickly" and "Set IndexRange 5 2" both
            // answer { 1, 4 }, while "Set IndexRange -1 -1" is accepted.
            assertArrayEquals(new int[] { 0, 0 }, client.command("Set CBFrequency 5"));
            assertArrayEquals(new int[] { 1, 4 }, client.command("Solve Quickly"));
            assertArrayEquals(new int[] { 1, 4 }, client.command("Set IndexRange 5 2"));
            assertArrayEquals(new int[] { 0, 0 }, client.command("Set IndexRange -1 -1"));
        }
    }

    @Test
    void loadPlainAndCompressedThenSolve() throws Exception {
        // An own server keeps this session alone in the log, so the log checks below match only
        // this session's model.
        try (ServerProcess own = new ServerProcess(true, 1); XAClient client = new XAClient(own.port)) {
            client.open(true);
            client.setModelSize(20);
            String[] e = XAClient.EXAMPLE;
            // Loads are cumulative: the first five items go plain and the remaining six
            // compressed, and together they make the full example.
            assertArrayEquals(new int[] { 0, 0 }, client.load(false, Arrays.copyOfRange(e, 0, 5)));
            assertArrayEquals(new int[] { 0, 0 }, client.load(true, Arrays.copyOfRange(e, 5, e.length)));
            XAClient.Solve s = client.solve(false, 0);
            assertEquals(0, s.frc);
            assertEquals(5, s.modelStatus);
            assertEquals(0, s.solverStatus);
            assertEquals(-36.0, s.objective, 1e-9);
            assertEquals(-36.0, s.doubles[0], 1e-9);
            assertTrue(s.doubles[1] >= 0 && s.doubles[2] > 0);
            // The example has 3 columns (x, y, z) and 4 rows (Obj, c1, c2, c3). Its 8 nonzeros are
            // 3 in Obj, 1 in c1, 1 in c2 and 3 in c3, and info[20], info[26] and info[10] hold
            // these counts.
            assertEquals(3, s.info[20]);
            assertEquals(4, s.info[26]);
            assertEquals(8, s.info[10]);
            assertTrue(s.info[9] > 0);
            assertEquals(240, s.info[0]);
            // closeSession reads no answer. The wait for "Processed in" makes sure the session has
            // ended before Z stops the server and the log is read.
            client.closeSession();
            own.waitFor("Processed in", 10);
            own.stop();
            // The log line for the session holds the same statuses and sizes as the solve answer.
            assertTrue(own.log().contains("modsts=5,solsts=0,"), own.log());
            assertTrue(own.log().contains("row=4,column=3,binary=0,integer=0,nonzro=8,"), own.log());
        }
    }

    @Test
    void modelRules() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.open(false);
            client.setModelSize(20);
            // a repeated item replaces the earlier one; a row with no RHS is <= 0
            client.load(false, "Obj a -1", "Obj b -1", "r1 a 1", "r1 RHS 8", "r1 RHS 3", "r2 b 2", "r2 a -1",
                    "r2 b 1");
            // The item with the 17-character column name is refused with { 1, 5 }, and r3 never
            // enters the model.
            assertArrayEquals(new int[] { 1, 5 }, client.load(false, "r3 columnNameTooLong 1"));
            // The model works out to r1: a <= 3, since RHS 3 replaces 8, and r2: b - a <= 0, since
            // b's 1 replaces 2 and r2 has no RHS. Minimising -a - b then gives a = b = 3 and
            // objective -6.
            XAClient.Solve s = client.solve(false, 0);
            assertEquals(-6.0, s.objective, 1e-9);
            assertEquals(3.0, client.columnActivity("b")[2], 1e-9);
            // The unknown row r3 answers frc 1, rc 3 and value 0.
            assertArrayEquals(new double[] { 1, 3, 0 }, client.rowActivity("r3"));
        }
    }

    @Test
    void results() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.openAndSolveExample();
            assertEquals(2.0, client.columnActivity("x")[2], 1e-9);
            assertEquals(6.0, client.columnActivity("y")[2], 1e-9);
            // The duals check the optimum. z's reduced cost is its cost 1 minus c3's dual -1 times
            // 1, which is 2. x's is -3 - (0·1 + -1·3) = 0, and y's is -5 - (-1.5·2 + -1·2) = 0.
            assertEquals(-1.5, client.dual("c2")[2], 1e-9);
            assertEquals(-1.0, client.dual("c3")[2], 1e-9);
            assertEquals(0.0, client.dual("c1")[2], 1e-9);
            assertEquals(2.0, client.dual("z")[2], 1e-9);
            assertEquals(2.0, client.rowActivity("c1")[2], 1e-9);
            assertEquals(-36.0, client.rowActivity("Obj")[2], 1e-9);
            // frc, rc, type, lower, upper, activity, dual, objective
            assertArrayEquals(new double[] { 0, 0, 2, 0, Double.MAX_VALUE, 2, 0, -3 },
                    Arrays.copyOf(client.information("x"), 8), 1e-9);
            assertArrayEquals(new double[] { 0, 0, 3, -Double.MAX_VALUE, 18, 18, -1, 0 },
                    Arrays.copyOf(client.information("c3"), 8), 1e-9);
            // modelInformation puts frc and rc first, so info[k] sits at index k + 2. Indices 22
            // and 28 therefore hold the 3 columns and 4 rows.
            int[] model = client.modelInformation();
            assertEquals(0, model[0]);
            assertEquals(3, model[2 + 20]);
            assertEquals(4, model[2 + 26]);
            // Asking about an unknown column, even after valid queries, answers frc 1, rc 3 and
            // value 0, and the next query still works.
            assertArrayEquals(new double[] { 1, 3, 0 }, client.columnActivity("w"));
            assertEquals(1, client.information("w")[0]);
            assertEquals(18.0, client.rowActivity("c3")[2], 1e-9);
        }
    }

    @Test
    void sessionsShareNoModel() throws Exception {
        // Each session keeps its own model: second solves r: a <= 7 to -7 while first keeps x = 2.
        // Each session sees the other's column name as unknown, with frc 1.
        try (XAClient first = new XAClient(server.port); XAClient second = new XAClient(server.port)) {
            first.openAndSolveExample();
            second.open(false);
            second.setModelSize(10);
            second.load(false, "Obj a -1", "r a 1", "r RHS 7");
            assertEquals(-7.0, second.solve(false, 0).objective, 1e-9);
            assertEquals(2.0, first.columnActivity("x")[2], 1e-9);
            assertEquals(1, first.columnActivity("a")[0]);
            assertEquals(1, second.columnActivity("x")[0]);
        }
    }

    @Test
    void bulkActivitiesPlainAndCompressed() throws Exception {
        // Builds 300 rows of the form ri: xi <= i + 1, with each xi at cost -1. The optimum sets
        // every xi to i + 1, so the objective is -(1 + ... + 300) = -45150 and all 300 activities
        // are nonzero.
        String[] items = new String[900];
        for (int i = 0; i < 300; i++) {
            items[3 * i] = "Obj x" + i + " -1";
            items[3 * i + 1] = "r" + i + " x" + i + " 1";
            items[3 * i + 2] = "r" + i + " RHS " + (i + 1);
        }
        for (boolean compressed : new boolean[] { false, true }) {
            try (XAClient client = new XAClient(server.port)) {
                client.open(compressed);
                client.setModelSize(items.length);
                client.load(compressed, items);
                // The solve runs with buffering on, and bulkActivity follows it in both plain and
                // compressed sessions.
                assertEquals(-45150.0, client.solve(true, 0).objective, 1e-6);
                Map<String, Double> activities = client.bulkActivity();
                assertEquals(300, activities.size());
                assertEquals(300.0, activities.get("x299"), 1e-9);
                // A second bulk request answers again in full, starting from x0 = 1.
                assertEquals(1.0, client.bulkActivity().get("x0"), 1e-9);
            }
        }
    }

    @Test
    void copyFilePlainCompressedMissingAndOutsideTheFolder() throws Exception {
        // The file sits in the server's working folder. The plain client names it by absolute path
        // and the compressed client by its bare name, and the empty middle line must survive.
        Path file = server.dir.resolve("model.txt");
        Files.write(file, Arrays.asList("first line", "", "last line"));
        try (XAClient plain = new XAClient(server.port); XAClient compressed = new XAClient(server.port)) {
            plain.open(false);
            compressed.open(true);
            assertEquals(Arrays.asList("first line", "", "last line"), plain.copyFile(file.toString(), false));
            assertEquals(Arrays.asList("first line", "", "last line"), compressed.copyFile("model.txt", true));
            assertEquals(Arrays.asList("last line"), compressed.copyFile("model.txt", true).subList(2, 3));
            // A missing file, an absolute path just beside the server's folder and a relative path
            // leading out of it all answer null.
            assertNull(plain.copyFile("missing.txt", false));
            Path outside = Files.write(server.dir.resolveSibling(server.dir.getFileName() + ".txt"), Arrays.asList("x"));
            assertNull(plain.copyFile(outside.toString(), false));
            assertNull(compressed.copyFile("../" + outside.getFileName(), true));
            Files.delete(outside);
        }
    }

    @Test
    void traceHoldsTheCallsInBetweenAndMessagesReachTheConsole() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.open(false);
            client.command("Unknown");
            // A trace path leading out of the server's folder answers 1 and creates no file.
            assertEquals(1, client.trace(true, "../" + server.dir.getFileName() + ".trace"));
            assertFalse(Files.exists(server.dir.resolveSibling(server.dir.getFileName() + ".trace")));
            assertEquals(0, client.trace(true, "trace.txt"));
            client.message("hello from the trace test");
            client.command("Set CBFrequency 3");
            assertEquals(0, client.trace(false, "trace.txt"));
            client.command("Set CBFrequency 4");
            // The message request gets no answer, so waiting for its text on the console confirms
            // the server handled it. The command before it, which was answered, has finished too,
            // so trace.txt is complete before it is read.
            server.waitFor("hello from the trace test", 10);
            List<String> trace = Files.readAllLines(server.dir.resolve("trace.txt"));
            // Trace lines are numbered from 1. The CBFrequency 3 command, sent while tracing,
            // appears, and the CBFrequency 4 command, sent after tracing stopped, does not.
            assertEquals("1 Begin Server Trace.", trace.get(0));
            assertTrue(trace.contains("3 Entering XACLP Set CBFrequency 3"), trace.toString());
            assertTrue(trace.get(trace.size() - 1).endsWith("End Server Trace."), trace.toString());
            assertFalse(trace.toString().contains("CBFrequency 4"));
        }
    }

    @Test
    void closeEndsTheSession() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.openAndSolveExample();
            // After request 9000 the server closes the connection, so the next read sees end of
            // stream (-1).
            client.closeSession();
            assertEquals(-1, client.in.read());
            // The console line at session end names the pid and the client name "testclient" that
            // open sent.
            server.waitFor("..Pid: " + client.pid + " Client: testclient Processed in ", 10);
        }
    }
}
