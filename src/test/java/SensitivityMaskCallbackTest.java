/*
 * Checks objective and bound sensitivity, column masks and solve callbacks against one shared
 * server, through XAClient. Most tests open and solve the example model first, whose optimum is x
 * = 2, y = 6, z = 0 with objective -36. They then compare the decoded answer fields with values
 * worked out from that optimum. Each test opens its own client, and its requests run in order on
 * that one session.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

/** Sensitivity, column masks and solve progress callbacks, on the example model. */
class SensitivityMaskCallbackTest extends SharedServerTest {
    /**
     * Expected bound for a side of a range that the server reports as unbounded, paired with the
     * name "UnB".
     */
    static final double MAX = Double.MAX_VALUE;

    /**
     * One sensitivity answer must carry frc 0, then the name and value at each end of its range,
     * with values matched to within 1e-9.
     */
    static void assertRange(XAClient.Sensitivity s, String name1, double lower, String name2, double upper) {
        assertEquals(0, s.frc);
        assertEquals(name1, s.name1);
        assertEquals(lower, s.lower, 1e-9);
        assertEquals(name2, s.name2);
        assertEquals(upper, s.upper, 1e-9);
    }

    @Test
    void objectiveSensitivity() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.openAndSolveExample();
            // Request 2200 gives the range for x's cost -3: from -7.5, with c2 named, up to 0,
            // with c3 named.
            XAClient.Sensitivity x = client.sensitivity(2200, "x");
            assertRange(x, "c2", -7.5, "c3", 0.0);
            // var[2] matches x's activity 2 and var[4] matches its cost -3.
            assertEquals(2.0, x.var[2], 1e-9);
            assertEquals(-3.0, x.var[4], 1e-9);
            // z is non-basic with reduced cost 2: its cost 1 may fall to -1
            assertRange(client.sensitivity(2200, "z"), "z", -1.0, "UnB", MAX);
        }
    }

    @Test
    void boundSensitivity() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.openAndSolveExample();
            // Request 2300 on a row ranges its right-hand side 18. y stays at 6 through c2, so c3
            // gives 3x = RHS - 12. At 12, x falls to 0, and at 24, x reaches c1's bound 4.
            XAClient.Sensitivity c3 = client.sensitivity(2300, "c3");
            assertRange(c3, "x", 12.0, "c1", 24.0);
            // var[2] matches c3's activity 18 at the optimum.
            assertEquals(18.0, c3.var[2], 1e-9);
            // c1 is not binding: its right-hand side may fall to its activity
            assertRange(client.sensitivity(2300, "c1"), "c1", 2.0, "UnB", MAX);
            // Asked for the column x, 2300 answers a range that is unbounded below and ends at x's
            // value 2 above.
            assertRange(client.sensitivity(2300, "x"), "UnB", -MAX, "x", 2.0);
        }
    }

    @Test
    void unknownNameIsAnErrorAndTheSessionGoesOn() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.openAndSolveExample();
            // An unknown name yields frc 1, rc 3 and the name "???". Both request kinds still read
            // a full answer, so the stream stays aligned for the next request.
            XAClient.Sensitivity s = client.sensitivity(2200, "nothing");
            assertEquals(1, s.frc);
            assertEquals(3, s.rc);
            assertEquals("???", s.name1);
            assertEquals(1, client.sensitivity(2300, "nothing").frc);
            assertRange(client.sensitivity(2300, "c3"), "x", 12.0, "c1", 24.0);
        }
    }

    @Test
    void sensitivityNeedsAnOptimum() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            // No solve happens here, so the sensitivity request comes before any optimum exists.
            client.open(false);
            client.setModelSize(10);
            client.load(false, "Obj x -1", "r1 x 1", "r1 RHS 1");
            // Without an optimum, sensitivity is refused with rc 6.
            assertEquals(6, client.sensitivity(2200, "x").rc);
            // The repeated item "r1 x -1" replaces the coefficient 1, so r1 no longer caps x. The
            // solve then ends with model status 6, and sensitivity is still refused.
            client.load(false, "r1 x -1");
            assertEquals(6, client.solve(false, 0).modelStatus);
            assertEquals(6, client.sensitivity(2300, "r1").rc);
            // The session keeps taking commands after the refused requests.
            assertEquals(0, client.command("Set CBFrequency 1")[0]);
        }
    }

    @Test
    void masks() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.openAndSolveExample();
            // The example has three columns, and "?" yields count 3. With one record per fetch, x,
            // y and z come back in order, followed by an entry with an empty name and index -1.
            assertArrayEquals(new int[] { 0, 0, 3 }, client.mask("?", 1));
            assertEquals(List.of("x 0 2.0"), client.maskColumns(1));
            assertEquals(List.of("y 1 6.0"), client.maskColumns(1));
            assertEquals(List.of("z 2 0.0"), client.maskColumns(1));
            assertEquals(List.of(" -1 0.0"), client.maskColumns(1));
            // With two records per fetch, "*" gives x and y first. The second fetch gives z plus
            // the closing entry with index -1.
            assertArrayEquals(new int[] { 0, 0, 3 }, client.mask("*", 2));
            assertEquals(List.of("x 0 2.0", "y 1 6.0"), client.maskColumns(2));
            List<String> last = client.maskColumns(2);
            assertEquals("z 2 0.0", last.get(0));
            assertTrue(last.get(1).contains(" -1 "), last.toString());
            // "??" finds no column here, so the first fetch already returns the closing entry.
            assertArrayEquals(new int[] { 0, 0, 0 }, client.mask("??", 1));
            assertEquals(List.of(" -1 0.0"), client.maskColumns(1));
        }
    }

    @Test
    void callbacksUntilTheEnd() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.open(false);
            // Frequency 0 is accepted with { 0, 0 }. solve(false, 0) then answers every callback
            // with 1421, so the solve runs to the end.
            assertArrayEquals(new int[] { 0, 0 }, client.setCallbackHandler(0));
            client.setModelSize(20);
            client.load(false, XAClient.EXAMPLE);
            XAClient.Solve s = client.solve(false, 0);
            assertTrue(s.callbackInts.size() >= 3, "callbacks: " + s.callbackInts.size());
            int[] last = s.callbackInts.get(s.callbackInts.size() - 1);
            // The last callback's first int matches info[9] of the final answer, and its first
            // double matches the final objective -36.
            assertEquals(s.info[9], last[0]);
            assertEquals(-36.0, s.callbackDoubles.get(s.callbackInts.size() - 1)[0], 1e-9);
            assertEquals(0, s.solverStatus);
            assertEquals(5, s.modelStatus);
            assertEquals(-36.0, s.objective, 1e-9);
        }
    }

    @Test
    void callbackStopsTheSolve() throws Exception {
        try (XAClient client = new XAClient(server.port)) {
            client.open(false);
            client.setCallbackHandler(0);
            client.setModelSize(20);
            client.load(false, XAClient.EXAMPLE);
            // stopAt 1 answers the first callback with 1422. The solve then stops after that one
            // callback with solver status 13, not at model status 5, and info[9] is 0.
            XAClient.Solve s = client.solve(false, 1);
            assertEquals(1, s.callbackInts.size());
            assertEquals(13, s.solverStatus);
            assertNotEquals(5, s.modelStatus);
            assertEquals(0, s.info[9]);
        }
    }
}
