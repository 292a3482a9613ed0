/*
 * Accepts two TCP clients, sends each a message count and a seed drawn from a Random built on the
 * command-line seed, then relays ints between them in a ring. In each of numMessages rounds, each
 * connection in index order reads one int and forwards its queued ints to the connection at index
 * (j + 1) % size. Each connection tracks its received count and sum, which are printed at the end
 * before cleanUp closes all sockets and exits. The static fields are shared by main and cleanUp,
 * so main must set them first.
 */
package cs250.hw3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class TCPServer 
{
    /**
     * Seeded from args[1], so the same server seed yields the same client seeds in the same order.
     */
    static Random random;
    /**
     * Held in accept order; a connection's index decides which connection receives its relayed
     * messages.
     */
    static List<Connection> connections;
    static ServerSocket serverSocket;
    
    public static class Connection
    {
        public final Socket socket;
        public final DataInputStream in;
        public final DataOutputStream out;
        /**
         * Holds ints read from this client that have not yet been forwarded, in FIFO order.
         */
        public final Queue<Integer> pendingMessages;
        
        public Integer messageCount = 0;
        /**
         * A long total keeps sums from wrapping, e.g. two messages of Integer.MAX_VALUE add to
         * 4294967294.
         */
        public Long sum = 0l;
        
        public Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            pendingMessages = new LinkedList<>();
        }
        
        public void sendConfig(int numMessages, int seed) throws IOException
        {
            out.writeInt(numMessages);
            out.writeInt(seed);
            // Flushing pushes the eight config bytes to the client before the server blocks on
            // reads.
            out.flush();
        }
        
        public void sendTwoInts(int i1, int i2) throws IOException
        {
            out.writeInt(i1);
            out.writeInt(i2);
            out.flush();
        }
        
        public void sendInts(int int1, int int2) throws IOException
        {
            out.writeInt(int1);
            out.writeInt(int2);
            out.flush();
        }
        
        /**
         * Blocks until four bytes arrive and throws EOFException if the client closes first; the
         * value is queued and counted before any forwarding.
         */
        public void receiveMessage() throws IOException
        {
            int message = in.readInt();
            
            int x = message;
            double y = 9.457394759843753;
            
            pendingMessages.add(message);
            messageCount++;
            sum += message;
        }
        
        public void sendMessage(int message) throws IOException
        {
            out.writeInt(message);
            out.flush();
        }
        
        public void passOnMessages(Connection to) throws IOException
        {
            // Writes in FIFO order; since the queue is cleared only after the loop, it is not
            // modified while iterated.
            for (Integer message : this.pendingMessages) 
            {
                to.sendMessage(message);
            }
            pendingMessages.clear();
        }
    }
    
    /**
     * Closes the listening socket, then each client socket and its streams; System.exit(0) runs
     * only if no close throws.
     */
    public static void cleanUp()
    {
        try
        {
            serverSocket.close();

            for (Connection connection : connections)
            {
                connection.socket.close();
                connection.out.close();
                connection.in.close();
            }

            System.out.println("Connections Closed");
            System.exit(0);
        } catch(IOException e) 
        {
            System.err.println(e.getMessage());
        }
    }
    
    public static void main(String[] args)
    {
        // Arguments are port, seed and message count, in that order.
        int port = Integer.parseInt(args[0]);
        int seed = Integer.parseInt(args[1]);
        int numMessages = Integer.parseInt(args[2]);
        
        random = new Random(seed);
        connections = new ArrayList<>();
            
        try
        {
            System.out.println("IP Address: " + InetAddress.getLocalHost() +"\nPort Number " + port);
            serverSocket = new ServerSocket(port);
            System.out.println("waiting for client...");
            
            // Each accept blocks; the first client to connect gets index 0.
            connections.add(new Connection(serverSocket.accept()));
            connections.add(new Connection(serverSocket.accept()));
            
            System.out.println("Clients Connected!");
            System.out.println("Sending config to clients...");
            
            for (Connection connection : connections)
            {
                // Each call advances the shared Random, so index 0 always gets the first value.
                Integer clientSeed = random.nextInt();
                System.out.printf("%s %d\n", 
                    connection.socket.getInetAddress().getHostName(), 
                    clientSeed);
                connection.sendConfig(numMessages, clientSeed);
            }
            
            System.out.println("Finished sending config to clients.");
            System.out.println("Starting to listen for client messages...");
            
            for (int i = 0; i < numMessages; i++)
            {
                // With two clients, j = 0 forwards to index 1 and j = 1 forwards to (1 + 1) % 2 =
                // 0; since forwarding follows each read, a queue holds at most one message here.
                for (int j = 0; j < connections.size(); j++)
                {
                    Connection current = connections.get(j);
                    
                    // A failed read or send is reported and the loops go on with the next client;
                    // a failed read leaves counters unchanged.
                    try
                    {
                        current.receiveMessage();
                        current.passOnMessages(connections.get((j + 1) % connections.size()));
                    } catch(IOException e)
                    {
                        System.out.println(e.getMessage());
                    }
                }
            }
            
            System.out.println("Finished listening for client messages.");
            
            for (Connection connection : connections)
            {
                System.out.printf("%s\n\tMessages received: %d\n\tSum received: %d\n", 
                    connection.socket.getInetAddress().getHostName(), 
                    connection.messageCount, 
                    connection.sum);
            }
            
            // cleanUp ends the process on success, so nothing runs after it.
            cleanUp();
        } catch(IOException e)
        {
            System.err.println(e.getMessage());
        }
    }
}
