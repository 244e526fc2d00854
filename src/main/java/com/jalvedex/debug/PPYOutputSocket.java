/*
 * Runs a debug server on port 1241 of the loopback address that serves a single client. The
 * constructor binds the port and starts a thread. That thread accepts one connection, greets it
 * with "connected", and logs each line the client sends until the stream ends. Messages passed to
 * send before the connection exists are dropped. Either close or the end of the client stream
 * closes the client socket, writer, server socket and reader together.
 */
package com.jalvedex.debug;

import com.jalvedex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PPYOutputSocket implements Runnable {
	
	final static int socketPort = 1241;
	
	ServerSocket serverSocket = null;
	Socket clientSocket = null;
	PPYSocketProtocol protocol = new PPYSocketProtocol();
	PrintWriter out = null;
	BufferedReader in = null;
	boolean running = true;
	
	public PPYOutputSocket() {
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
			// Autoflush is on, so each println reaches the client at once.
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			
			out.println("connected");
			String input = null;

			while(running) {
				input = in.readLine();
				if(input == null)
					break;
				LogUtils.i("get client input: %s",input);
			}
			
		} catch (IOException e) {
			// close clears running first, so the exception raised when it closes the sockets under
			// a blocked accept or readLine is not logged.
			if(running)
				LogUtils.e("Error to run PPYServerSocket: %s", e.toString());
		}
		finally {
			_close();
		}
	}
	
	public void close() {
		running = false;
		_close();
	}
		
	public synchronized void send(String msg) {
		if(msg != null) {
			// A local copy means a concurrent _close nulling out cannot hit between the check and
			// the write.
			PrintWriter writer = out;
			if(writer != null) {
				writer.println(msg);
			}
		}
	}
	
	/**
	 * Each close has its own try, so a null field or a failing close does not skip the rest; it
	 * can run twice, from close and from the thread's finally.
	 */
	protected void _close() {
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
