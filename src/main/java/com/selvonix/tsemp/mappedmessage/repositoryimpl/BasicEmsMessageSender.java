/*
 * Sends an EMS message as one UDP datagram to port 2500 of the configured host and blocks for a
 * single reply, which it returns as a new EMSMessage. Each call opens and closes its own socket,
 * so calls share nothing but the host string. Outgoing and incoming bytes are printed to standard
 * output in hex.
 */
package com.selvonix.tsemp.mappedmessage.repositoryimpl;

import com.selvonix.tsemp.mappedmessage.EmsMessageSender;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BasicEmsMessageSender implements EmsMessageSender
{
   private final String ipAddress;

   public BasicEmsMessageSender(String ipAddress)
   {
      this.ipAddress = ipAddress;
   }

   @Override
   public EMSMessage sendReceiveMessage(EMSMessage message)
           throws InterruptedException, IOException
   {
      byte[] data = message.getBytes();
      DatagramSocket clientSocket = new DatagramSocket();
      try
      {
         // receive waits at most 7000 ms and then throws SocketTimeoutException, which is an
         // IOException.
         clientSocket.setSoTimeout(7000);
         InetAddress IPAddress = InetAddress.getByName(ipAddress);
         DatagramPacket sendPacket = new DatagramPacket(data, data.length,
                 IPAddress, 2500);
         System.out.println("Sending " + sendPacket.getData().length + " bytes: "
                 + StringTools.toHexString(sendPacket.getData()));
         clientSocket.send(sendPacket);
         // A reply longer than 1024 bytes is truncated to 1024 by the datagram socket.
         byte[] buf = new byte[1024];
         DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
         clientSocket.receive(receivePacket);
         // Copies only the received length, because buf keeps its full size; a 40-byte reply
         // yields a 40-byte array.
         byte[] receivedData = new byte[receivePacket.getLength()];
         System.arraycopy(receivePacket.getData(), 0, receivedData, 0, receivePacket.getLength());
         System.out.println("Reading " + receivedData.length + " bytes: " + StringTools.toHexString(receivedData));
         return new EMSMessage(receivedData);
      }
      finally
      {
         // Closing in finally also releases the socket after a timeout or a failed send.
         clientSocket.close();
      }
   }
}
