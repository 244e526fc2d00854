/*
 * Turns engine debug events into short numeric lines for the output socket. beginRun records the
 * run status and announces it, and hit reports a program counter with a prefix chosen by the last
 * recorded status.
 */
package com.jalvedex.debug;

public class PPYSocketManager {

	int laststatus = 1;
	PPYServerSocket serverSocket = new PPYServerSocket();
	PPYOutputSocket outSocket = new PPYOutputSocket();

	public void close() {
		serverSocket.close();
		outSocket.close();
	}
	
	public void hit(int pc) {
		if(laststatus == 1)
			outSocket.send("-1 "+pc);
		else
			outSocket.send("-2 "+pc);
	}
	
	public void beginRun(int nstatus) {
		String output = "";

		if(nstatus == 1)
			output = "-3";
		else if(nstatus == 3)
			output = "-4";
		else if(nstatus ==2)
			output = "-5";
		
		laststatus = nstatus;
		outSocket.send(output);
	}
	
}
