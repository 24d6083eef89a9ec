import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.Test;

/** Starting XAServer, stopping it with Z or XAServerKill, and its ping line. */
class ServerTest {

    static String runKill(int port) throws Exception {
        Process kill = new ProcessBuilder(ServerProcess.javaCommand(), "-cp", ServerProcess.TARGET + "/classes",
                "XAServerKill", "127.0.0.1", "" + port).redirectErrorStream(true).start();
        // All output is read before waiting, so the child never blocks on a full pipe.
        String output = new String(kill.getInputStream().readAllBytes());
        assertEquals(0, kill.waitFor());
        return output;
    }

    @Test
    void startsListensAndStopsOnZ() throws Exception {
        try (ServerProcess server = new ServerProcess(true, 3)) {
            try (XAClient client = new XAClient(server.port)) {
                assertEquals(8, client.version);
            }
            // The client has disconnected by now, and stopping with Z also writes the log's last
            // line.
            server.stop();
            String console = server.console();
            assertTrue(console.contains("XA Optimizer Class Server Version 8.0"), console);
            assertTrue(console.contains("Port " + server.port), console);
            assertTrue(console.contains("..Remote Shutdown Machine: No Machine"), console);
            assertTrue(console.contains("..Max Concurrent Clients:  3"), console);
            assertTrue(console.contains("Server shutting down."), console);
            // After a stop with Z, the log's last line is "servershutdown=1".
            assertTrue(server.log().trim().endsWith("servershutdown=1"), server.log());
        }
    }

    @Test
    void remoteShutdownFromTheNamedMachine() throws Exception {
        try (ServerProcess server = new ServerProcess(true, 1, "0", "127.0.0.1")) {
            assertTrue(runKill(server.port).contains("XAServer shutdown requested on Machine: 127.0.0.1"));
            server.waitForExit();
            assertTrue(server.console().contains("Kill request ACCEPTED from: 127.0.0.1"), server.console());
            assertTrue(server.console().contains("Server shutting down."), server.console());
        }
    }

    @Test
    void remoteShutdownIgnoredFromOtherMachines() throws Exception {
        try (ServerProcess server = new ServerProcess(true, 1)) {
            runKill(server.port);
            server.waitFor("Kill request IGNORED from: 127.0.0.1", 10);
            // Waits 3.5 seconds after the ignored request, then checks that the process is alive
            // and still opens sessions.
            Thread.sleep(3500);
            assertTrue(server.process.isAlive());
            try (XAClient client = new XAClient(server.port)) {
                assertArrayEquals(new int[] { 0, 0 }, client.open(false));
            }
        }
    }

    @Test
    void killWithNoServer() throws Exception {
        // freePorts returns a port nobody is listening on, so XAServerKill finds no server there.
        int port = ServerProcess.freePorts();
        assertTrue(runKill(port).contains("XAServer not running on machine: 127.0.0.1 Port: " + port));
    }

    @Test
    void pingLineEachInterval() throws Exception {
        // A ping interval of "1" should print a ping line within 75 seconds, which leaves time for
        // the start.
        try (ServerProcess server = new ServerProcess(true, 1, "1")) {
            server.waitFor("..Ping: ", 75);
        }
    }
}
