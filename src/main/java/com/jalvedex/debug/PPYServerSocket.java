package com.jalvedex.debug;

import com.jalvedex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The debugger's command socket: listens on port 1240 from its constructor, accepts one client,
 * hands each line to PPYSocketProtocol and writes its reply back as a line.
 */
public class PPYServerSocket implements Runnable {
	
	final static int socketPort = 1240;
	
	ServerSocket serverSocket = null;
	Socket clientSocket = null;
	PPYSocketProtocol protocol = new PPYSocketProtocol();
	PrintWriter out = null;
	BufferedReader in = null;
	boolean running = true;
	
	public PPYServerSocket() {
		try{
			serverSocket = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
			new Thread(this).start();
		} catch (IOException e){
			LogUtils.e("Could not listen on port: %d.", socketPort);
		}
	}
	
	@Override
	public void run() {
		
		try{
			clientSocket = serverSocket.accept();
			
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			
			String input = null;

			while(running) {
				input = in.readLine();
				if(input == null)
					break;
				out.println(protocol.processInput(input));
			}
			
		} catch (Exception e) {
			// close() from another thread ends a blocked accept or read here.
			if(running)
				LogUtils.e("Error to run PPYServerSocket: %s", e.toString());
		}
		finally {
			_close();
		}
	}
	
	/**
	 * Stops the server; closing the sockets also ends a blocked accept or read.
	 */
	public void close() {
		running = false;
		_close();
	}
	
	protected synchronized void _close() {
		try{
			clientSocket.close();
		} catch(Exception e) {
			
		}
		try{
			out.close();
			out = null;
		} catch(Exception e){
			
		}
		try{
			serverSocket.close();
			serverSocket = null;
		} catch(Exception e){
			
		}
		try{
			in.close();
			in = null;
		} catch(Exception e) {
			
		}
	}
}
