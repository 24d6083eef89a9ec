import org.junit.jupiter.api.*;

/** One server, started as the README says, for all the tests of a class. */
abstract class SharedServerTest {
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess(true, 8);
    }

    @AfterAll
    static void stop() {
        server.close();
    }
}
