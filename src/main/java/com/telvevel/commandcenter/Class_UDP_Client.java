/*
 * Sends one string as a single UDP datagram to a fixed port on a given host, on a background
 * thread so that the caller never blocks on the name lookup or the network I/O. SendData builds an
 * instance and runs its run method on a new thread. An empty address makes run do nothing.
 */
package com.telvevel.commandcenter;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Class_UDP_Client extends Thread
{
	/**
	 * Destination port for every datagram; the constructor does not set it.
	 */
	private int PC_UDP_Port = 26820;
	private String TargetInetAddress = "";
	private String TargetData = "";
	
	public Class_UDP_Client(String In_TargetInetAddress, String In_TargetData)		
	{
		TargetInetAddress = In_TargetInetAddress;
		TargetData = In_TargetData;
	}
	/*-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void run()
    {
		boolean Address_Empty = TargetInetAddress.isEmpty();
		try
		{
			if (!Address_Empty)
			{
				DatagramPacket Packet_DatagramPacket;
				DatagramSocket Target_DatagramSocket;

				InetAddress Target_InetAddress = InetAddress.getByName(TargetInetAddress);
				Target_DatagramSocket = new DatagramSocket();
				// The payload is the string encoded with the platform default charset, so the
				// length is counted in bytes, not characters.
				Packet_DatagramPacket = new DatagramPacket(TargetData.getBytes(), TargetData.getBytes().length,Target_InetAddress, PC_UDP_Port);
				try
				{ 
					Target_DatagramSocket.send(Packet_DatagramPacket); 

				}
				catch (IOException e) { e.printStackTrace(); }
				Target_DatagramSocket.close();
			}
		}
		catch (Exception ex)
		{
			// Errors here, such as a failed host lookup, are only logged and never reach the
			// caller.
			Log.d("Log", "Thread ex" + ex.toString());
		}
    }
	/*-----------------------------------------------------------------------------------------------------------------------------------------*/
	public static void SendData(String In_TargetInetAddress, String In_TargetData)
	{
		new Thread(new Class_UDP_Client(In_TargetInetAddress, In_TargetData)).start();
	}
	/*-----------------------------------------------------------------------------------------------------------------------------------------*/
}
