/*
 * Requests a remote shutdown by opening and closing one connection to the host named in the first
 * argument, on the base port plus 2 (1567 by default). A failed connection is reported as the
 * server not running. With no host argument nothing is sent, and the loop always ends after one
 * try.
 */
import java.io.IOException;

public class XAServerKill {

        public static void main (String args[]) {
		int PortNumber = 1565;
		final int killPortOffset = 2;
		String kill_server_ip = null;
		java.net.Socket ksocket = null;
                if (args.length >= 1)
	  		kill_server_ip = args[0].trim();
                if (args.length >= 2 && Integer.parseInt(args[1]) > 0)
		        PortNumber = Integer.parseInt(args[1]);
			System.out.println("\nXA Server Kill Class Version 7.0 Release 3.0 ");
			System.out.println("Copyright (c) 2003-06 Example Vendor Corp. All rights reserved worldwide.");
			if (kill_server_ip != null) {
			while (true) {
				try {
					ksocket = new java.net.Socket(kill_server_ip,PortNumber+killPortOffset);
					ksocket.close();
				}
	                        catch (IOException e) {
					System.out.println("XAServer not running on machine: "+kill_server_ip+" Port: "+PortNumber);
					break;
				}
			        System.out.println("XAServer shutdown requested on Machine: "+kill_server_ip+" Port: "+PortNumber);
				break;
	                }
			}
			System.out.println(" ");
		}
}
