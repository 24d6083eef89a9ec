/*
 * Runs a background listener that accepts each connection and closes it at once. If the caller's
 * address matches the configured shutdown host, ignoring case, it sets the shared state to 2,
 * which the main server loop reads through shutState.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class KillServer extends Thread {
	final int serverPortIncr = 2;
	/**
	 * Volatile so the polling main thread sees the value this listener thread writes.
	 */
	private volatile int when = 0;
	ServerSocket KillServerSocket = null;
	private int PortNumber = 0;
	private String whoShutDown = null;
	public KillServer(int PortNumber , String whoShutDown ) {
		this.whoShutDown = whoShutDown;
		this.PortNumber = PortNumber;
		try {
			// Binds the base port plus 2, for example 1567 for base 1565. If binding fails the
			// whole process exits with status 9.
			KillServerSocket = new ServerSocket(PortNumber+serverPortIncr);
			KillServerSocket.setSoTimeout(0);
		} catch(Exception e) {
                      System.out.println("***Unable to Setup KillServer Ability "+PortNumber+
			                     " "+ e.getMessage());
			System.exit(9);
		}
	}
	public void run() {
		String remote_ip = null ;
		Socket KillServerRequest;
		 while (true) {
			 try {
	                   KillServerRequest = KillServerSocket.accept();
	                   remote_ip = KillServerRequest.getInetAddress().getHostAddress();
	                   KillServerRequest.close();
			if (remote_ip.toUpperCase().equals(whoShutDown.toUpperCase())) {
				System.out.println("Kill request ACCEPTED from: "+remote_ip);
		                when = 2;
			} else {
				System.out.println("Kill request IGNORED from: "+remote_ip);
			}
			 }
			 catch (IOException e) { when = 0;}
	             }
	}
        int shutState() { return when; }
}
