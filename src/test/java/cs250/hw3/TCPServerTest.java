/*
 * Provides helpers that start java child processes with the test's own classpath, wait for the
 * server's ready line, and collect a child's output after checking that it exited with 0. The two
 * tests connect two plain sockets to the server and read the two-int config each one receives.
 * They then send ints through the server and check the per-client counts and sums the server
 * prints. Because the helpers are static, SubmissionOneClientTest reuses them, and both classes
 * destroy leftover children after each test.
 */
package cs250.hw3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs TCPServer in a child JVM, since it ends with System.exit, and talks to it over localhost.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TCPServerTest 
{
    static int freePort() throws IOException
    {
        // Port 0 lets the OS pick an unused port. The socket closes on return, so the child can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
    
    static Process startJava(String mainClass, String... args) throws IOException
    {
        // Uses the running JVM's own java binary and classpath, so the child finds the compiled
        // classes.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(), 
            "-cp", System.getProperty("java.class.path"), 
            mainClass));
        command.addAll(List.of(args));
        // Merges stderr into stdout, so one stream carries everything the child prints.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
    
    /**
     * Starts the server and returns once it prints that it waits for clients.
     */
    static Process startServer(int port, int seed, int numMessages) throws IOException
    {
        Process server = startJava("cs250.hw3.TCPServer", 
            String.valueOf(port), String.valueOf(seed), String.valueOf(numMessages));
        InputStream output = server.getInputStream();
        StringBuilder seen = new StringBuilder();
        int c;
        // The suffix is checked before each one-byte read, so reading stops right after the ready
        // text. The loop also stops at end of stream, so a server that dies early still returns.
        while (!seen.toString().endsWith("waiting for client...") && (c = output.read()) != -1)
        {
            seen.append((char) c);
        }
        return server;
    }
    
    /**
     * Returns the rest of the process's output once it has exited with 0.
     */
    static String finish(Process process) throws Exception
    {
        // Blocks until the child closes its output, normally at exit. Bytes are decoded with the
        // default charset.
        String output = new String(process.getInputStream().readAllBytes());
        // Passes the output as the failure message, so a nonzero exit shows what the child
        // printed.
        assertEquals(0, process.waitFor(), output);
        return output;
    }
    
    @AfterEach
    void stopChildren()
    {
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
    }
    
    @Test
    void handsOutConfigInAcceptOrderAndOutlastsAClientThatLeaves() throws Exception
    {
        int port = freePort();
        Process server = startServer(port, 42, 2);
        Random random = new Random(42);
        
        // The server is expected to send each connection the message count and then a seed from
        // Random(42), in accept order.
        try (Socket first = new Socket("localhost", port); Socket second = new Socket("localhost", port))
        {
            DataInputStream firstIn = new DataInputStream(first.getInputStream());
            DataInputStream secondIn = new DataInputStream(second.getInputStream());
            assertEquals(2, firstIn.readInt());
            assertEquals(random.nextInt(), firstIn.readInt());
            assertEquals(2, secondIn.readInt());
            assertEquals(random.nextInt(), secondIn.readInt());
            
            // Closes the first client without sending anything. The server must report 0 messages
            // and a sum of 0 for it and keep serving the second client.
            first.close();
            DataOutputStream secondOut = new DataOutputStream(second.getOutputStream());
            // 7 + 8 = 15, the sum expected for the second client.
            secondOut.writeInt(7);
            secondOut.writeInt(8);
            
            String output = finish(server);
            assertTrue(output.contains("Messages received: 0\n\tSum received: 0\n"), output);
            assertTrue(output.contains("Messages received: 2\n\tSum received: 15\n"), output);
            assertTrue(output.endsWith("Connections Closed\n"), output);
        }
    }
    
    @Test
    void relaysEachClientsIntsToTheOtherAndTalliesLongSums() throws Exception
    {
        int port = freePort();
        Process server = startServer(port, 7, 3);
        // 2147483647 + 2147483647 + 5 = 4294967299 overflows int, so the server's sum must be a
        // long. The second client sums to -1 + 2 - 3 = -2.
        int[] firstSends = { Integer.MAX_VALUE, Integer.MAX_VALUE, 5 };
        int[] secondSends = { -1, 2, -3 };
        
        try (Socket first = new Socket("localhost", port); Socket second = new Socket("localhost", port))
        {
            DataInputStream firstIn = new DataInputStream(first.getInputStream());
            DataInputStream secondIn = new DataInputStream(second.getInputStream());
            DataOutputStream firstOut = new DataOutputStream(first.getOutputStream());
            DataOutputStream secondOut = new DataOutputStream(second.getOutputStream());
            // Skips the 8-byte config, which is two ints, before the message exchange.
            firstIn.skipNBytes(8);
            secondIn.skipNBytes(8);
            
            // All writes come before any read. The 12 bytes per client are small enough to sit in
            // socket buffers without blocking.
            for (int i = 0; i < firstSends.length; i++)
            {
                firstOut.writeInt(firstSends[i]);
                secondOut.writeInt(secondSends[i]);
            }
            for (int i = 0; i < firstSends.length; i++)
            {
                // Each client must receive the other's ints in the order they were sent.
                assertEquals(firstSends[i], secondIn.readInt());
                assertEquals(secondSends[i], firstIn.readInt());
            }
            
            String output = finish(server);
            assertTrue(output.contains("Messages received: 3\n\tSum received: 4294967299\n"), output);
            assertTrue(output.contains("Messages received: 3\n\tSum received: -2\n"), output);
            assertTrue(output.endsWith("Connections Closed\n"), output);
        }
    }
}
