/*
 * Runs the client program in a child JVM against a TCPServer child started through the
 * TCPServerTest helpers. The tests check the config the client prints and how it handles a refused
 * connection. Each test kills its child processes afterwards.
 */
package cs250.hw3;

import static cs250.hw3.TCPServerTest.finish;
import static cs250.hw3.TCPServerTest.freePort;
import static cs250.hw3.TCPServerTest.startJava;
import static cs250.hw3.TCPServerTest.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class SubmissionOneClientTest 
{
    @AfterEach
    void stopChildren()
    {
        // Force-kills any server or client JVM still running, so no child outlives the test or
        // keeps holding its port.
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
    }
    
    @Test
    void printsTheConfigThatTheServerHandsIt() throws Exception
    {
        int port = freePort();
        startServer(port, 42, 4);
        Random random = new Random(42);
        // The socket below is accepted first and takes the first seed.
        random.nextInt();
        
        // Keeps this first connection open, so the client under test is accepted second and gets
        // the second seed.
        try (Socket first = new Socket("localhost", port))
        {
            Process client = startJava("cs250.hw3.SubmissionOneClient", "localhost", String.valueOf(port));
            // With seed 42, the expected seed is the second nextInt of Random(42). The client must
            // print the config and exit with 0.
            assertEquals("Received config\nnumber of messages = 4\nseed = " + random.nextInt() + "\n", finish(client));
        }
    }
    
    @Test
    void reportsAnUnreachableServerAndReturns() throws Exception
    {
        // The port from freePort was released and nothing is started on it. The client must still
        // exit with 0 while printing the refusal.
        Process client = startJava("cs250.hw3.SubmissionOneClient", "localhost", String.valueOf(freePort()));
        assertTrue(finish(client).contains("Connection refused"));
    }
}
