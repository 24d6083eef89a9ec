/*
 * Launches XAServer in a separate JVM, in a new temporary working folder, on a port whose next two
 * ports were free too. A daemon reader thread gathers the server's merged output into a buffer.
 * The constructor returns only after the client limit line appears there. Tests then poll that
 * buffer with waitFor, stop the server by typing Z on its input, and read the log file it leaves
 * in the folder. close kills the process whatever its state.
 */
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;

/** Starts XAServer as its own process, the way the README says, in a temporary folder. */
class ServerProcess implements Closeable {
    /**
     * Absolute path, because the server runs in the temporary folder and must still find the built
     * classes and the native library.
     */
    static final String TARGET = Paths.get("target").toAbsolutePath().toString();
    final Path dir;
    final Process process;
    final int port;
    /**
     * StringBuffer is synchronized: the reader thread appends to it while test threads read it.
     */
    private final StringBuffer console = new StringBuffer();

    /** arguments after the port: pingMinutes and shutdownMachine, if any */
    ServerProcess(boolean withLibrary, int maxClients, String... more) throws IOException {
        dir = Files.createTempDirectory("xaserver");
        port = freePorts();
        // Without the library, java.library.path points at the new, empty temporary folder, so no
        // native library is found there.
        String[] command = { javaCommand(), "-Djava.library.path=" + (withLibrary ? TARGET : dir.toString()),
                "-cp", TARGET + "/classes", "XAServer", "" + maxClients, "" + port };
        command = concat(command, more);
        // Merging stderr into stdout lets a single reader see every line and keeps either pipe
        // from filling up.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Drains the output until the process closes it. If nobody drained it, the server could
        // block on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null;)
                    console.append(line).append('\n');
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The constructor blocks until the server prints this line, so callers can connect at
        // once. It fails after 20 seconds.
        waitFor("..Max Concurrent Clients:", 20);
    }

    static String javaCommand() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** a port P with P+1 and P+2 free too */
    static int freePorts() throws IOException {
        while (true) {
            int p;
            try (ServerSocket s = new ServerSocket(0)) {
                p = s.getLocalPort();
            }
            // Skips ports above 65000 so that p + 2 stays within the valid port range.
            if (p > 65000)
                continue;
            try (ServerSocket a = new ServerSocket(p); ServerSocket b = new ServerSocket(p + 1);
                    ServerSocket c = new ServerSocket(p + 2)) {
                return p;
            } catch (IOException e) {
            }
        }
    }

    String console() {
        return console.toString();
    }

    /** waits until the console holds text; fails after the given seconds */
    void waitFor(String text, int seconds) {
        // Polls the buffer every 100 ms until the text appears or the deadline passes. On failure
        // it includes the console output gathered so far.
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!console().contains(text)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no \"" + text + "\" on the console:\n" + console());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Z and Enter at the console; waits for the server to end */
    void stop() throws Exception {
        // The server reads Z and a newline from its console as the stop command. Flushing sends it
        // now.
        process.getOutputStream().write("Z\n".getBytes());
        process.getOutputStream().flush();
        waitForExit();
    }

    void waitForExit() throws Exception {
        // Fails if the process is still running after 20 seconds.
        if (!process.waitFor(20, TimeUnit.SECONDS))
            throw new AssertionError("the server did not end:\n" + console());
        Thread.sleep(200);
    }

    /** the server's log, server_<time>.log in its working folder */
    String log() throws IOException {
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(dir, "server_*.log")) {
            // Returns the first log file whose name matches. If there is none, iterator().next()
            // throws NoSuchElementException.
            return Files.readString(logs.iterator().next());
        }
    }

    @Override
    public void close() {
        // Ends the process even if a test failed before stopping it. The call has no effect on a
        // process that already ended.
        process.destroyForcibly();
    }
}
