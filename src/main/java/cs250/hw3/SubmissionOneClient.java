/*
 * Connects to the host and port given as the first two arguments, reads a configuration of two
 * ints from the socket, prints them and closes the socket. The static stream is opened in main
 * before readConfig uses it, and the two reads follow the order TCPServer.sendConfig writes them:
 * message count first, then seed.
 */
package cs250.hw3;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class SubmissionOneClient 
{
    static Socket socket;
    static DataInputStream input; 
    static Integer numMessages;
    static Integer seed;
    
    /**
     * Requires input to be open; each readInt blocks for four big-endian bytes and throws
     * EOFException if the peer closes sooner.
     */
    public static void readConfig() throws IOException
    {
        numMessages = input.readInt();
        seed = input.readInt();
    }
    
    public static void performUnnecessaryTaskThatDoesNothingUseful()
    {
        String[] words = { 
            "ThisStringDoesNothing", 
            "JustHereToConfuseYou", 
            "WhatIsThePurposeOfThis", 
            "IAmJustTakingUpSpace", 
            "HopefullyYouNeverReadMe" 
        };
        
        int sum = 0;
        for (int i = 0; i < words.length; i++)
        {
            sum += i;
        }
        
        int x;
        if (sum > 100)
        {
            x = 10;
        }
        else
        {
            x = 10;
        }
    }

    public static void main( String[] args )
    {
        // A missing or non-numeric argument throws here, before the try block, so the catch below
        // does not see it.
        String host = args[0];
        Integer port = Integer.parseInt(args[1]);
        
        try
        {
            socket = new Socket(host, port);
            input = new DataInputStream(socket.getInputStream());
            
            readConfig();
            performUnnecessaryTaskThatDoesNothingUseful();
            
            System.out.printf("Received config\nnumber of messages = %d\nseed = %d\n", numMessages, seed);
            socket.close();
        } catch(Exception e) 
        {
            System.out.println(e.getMessage());
        }
    }
}
