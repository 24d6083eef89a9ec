/*
 * Starts the optimizer server from optional arguments: max clients, base port, ping minutes and
 * shutdown host. It opens a timestamped log, starts a KillServer, and listens on both the base
 * port and the next one. The main loop takes one connection on each port as a pair and hands the
 * pair to a free srvOptimizer slot, or refuses it with three zero ints. A 3 second accept timeout
 * lets the loop poll the kill state and the console. After a shutdown request it takes no new work
 * and exits once no worker is alive.
 */
import java.io.IOException;
import java.util.Date;

public class XAServer {

        public static void main (String args[]) {
		int i = 0;
			int MaxClientsAllowed = 1;
			boolean ShutFlag = true;
			int PortNumber = 1565;
			int pid = 0;
			String kill_server_ip = "No Machine";
			int	pingMinutes = 0;
			java.io.PrintWriter pw = null;
			java.net.ServerSocket ss1 = null;
			String server_ip_address = null;
			// The millisecond start time makes a new file each run, and every worker shares this
			// writer.
			String log_file = "./server_"+System.currentTimeMillis()+".log";
			try {
				pw = new java.io.PrintWriter(
				     new java.io.FileWriter(log_file));
				pw.println("pid=0,starttime=" +System.currentTimeMillis()+","+
				"serverstarting=1");
			}
			catch (IOException e) {
			     System.out.println("***Unable to open server log file: "+
			     log_file+" "+e.getMessage());
			     System.exit(1);
                        }
			// Each numeric argument is used only when positive, and a non-numeric one throws and
			// ends main. For example, args "4 1600" allow four clients on ports 1600 and 1601.
			if (args.length >= 1 && Integer.parseInt(args[0]) > 0)
	  			MaxClientsAllowed = Integer.parseInt(args[0]);
			if (args.length >= 2 && Integer.parseInt(args[1]) > 0)
	  			PortNumber = Integer.parseInt(args[1]);
			if (args.length >= 3 && Integer.parseInt(args[2]) > 0)
	  			pingMinutes = Integer.parseInt(args[2]);
			if (args.length >= 4)
			    kill_server_ip = args[3].trim();
	        try { server_ip_address =  java.net.InetAddress.getLocalHost().getHostAddress();}
		    catch(java.net.UnknownHostException e) { server_ip_address = "?????";}
			System.out.println(" ");
			System.out.println("XA Optimizer Class Server Version 8.0 Release 1.0 ");
			System.out.println("Copyright (c) 2003-13 Example Vendor Corp. All rights reserved worldwide.");
			System.out.println("..Server IP Address:       "+server_ip_address+" Port "+PortNumber);
			if (kill_server_ip != null)
			    System.out.println("..Remote Shutdown Machine: "+kill_server_ip);
		        System.out.println("..Max Concurrent Clients:  "+MaxClientsAllowed+"\n");
                        if (pingMinutes > 0)
                            new PingTerminal(60000 * pingMinutes).start();


			java.net.ServerSocket mainServerSocket = null;


		        java.net.Socket msocket = null;
		        java.net.Socket csocket = null;

			// Started before the accept loop because every pass polls its state; it binds the base
			// port plus 2.
			KillServer shutDown = new KillServer(PortNumber,kill_server_ip);
			shutDown.start();
			Thread srvOptimThreads[] = new Thread[MaxClientsAllowed];
			for (i = 0; i < srvOptimThreads.length; i++)
				srvOptimThreads[i] = null;

			try {
				// The backlog equals the client limit. The timeout makes accept throw
				// InterruptedIOException, which returns control to the loop for polling.
				mainServerSocket = new java.net.ServerSocket(PortNumber,MaxClientsAllowed);
				mainServerSocket.setSoTimeout(3000);
			}
			catch (Exception e) {
			              System.out.println("***Unable to connect to port "+PortNumber+" "+e.getMessage());
				      System.exit(9);
			}
			try {
				ss1 = new java.net.ServerSocket(PortNumber+1,MaxClientsAllowed);
				ss1.setSoTimeout(3000);
			}
			catch (Exception e) {
			              System.out.println("***Unable to connect to port "+(PortNumber+1)+" "+e.getMessage());
				      System.exit(9);
			}
			// drop in to main loop
			while (ShutFlag) {
				try {
					int shutState = shutDown.shutState();
					switch (shutState) {
					case 1 :
		                                ShutFlag = false;
			                        continue;
					case 2:
					        i = 0;
					        // Counts down once for each empty or finished slot. With 3 slots and
					        // one live worker it ends at 1, so the loop keeps running until it
					        // reaches 0.
					        int TotalAlive = srvOptimThreads.length;
					        while (i < srvOptimThreads.length) {
							if (srvOptimThreads[i] == null ||
							    !srvOptimThreads[i].isAlive()) TotalAlive--;
							i++;
					        }
				                if (TotalAlive == 0) ShutFlag = false;
					        System.out.println("...Shutdown in progress: "+TotalAlive+" XA Optimizer running.");
					}
					 if ((msocket = mainServerSocket.accept()) != null) {
						// The partner socket comes from the base port plus one. If it times out,
						// the first socket is closed and the timeout is rethrown to the outer
						// handler.
						try { csocket = ss1.accept(); }
						catch (java.io.InterruptedIOException e) { msocket.close(); throw e; }
						if (!ShutFlag) break;
						Date d = new Date();
						// Counts every accepted pair, served or refused, and tags the worker and
						// its log lines.
						pid ++;
					        i = 0;
						// Takes the first slot that is empty or holds a dead thread, so finished
						// workers' slots are reused.
						while (i < srvOptimThreads.length) {
							if (srvOptimThreads[i] == null ||
							    !srvOptimThreads[i].isAlive()) break;
							i++;
						}
						// New work is accepted only while no shutdown request is pending.
						if (i < srvOptimThreads.length && shutState == 0) {
						       	srvOptimThreads[i] = new srvOptimizer(msocket,csocket,msocket.getInetAddress().toString(),PortNumber,pid,pw);
							srvOptimThreads[i].start();
							continue;
						}
						System.out.println("...Pid: "+pid+ " "+
							  "Server busy: "+msocket.getInetAddress()+"  "+ d);
						pw.println("pid="+pid+","+"who="+
							  msocket.getInetAddress().getHostName() + "/" +
							  msocket.getInetAddress().getHostAddress()+","+
							  "starttime="+ System.currentTimeMillis() +","+"serverbusy=1");
						try {
							java.io.DataOutputStream os = new java.io.DataOutputStream(
							  new java.io.BufferedOutputStream(msocket.getOutputStream()));
							// A refusal is signaled by three zero ints on the first socket, after
							// which both sockets are closed.
							os.writeInt(0);
				                        os.writeInt(0);
				                        os.writeInt(0);
				                        os.flush();
				                        os.close();
			                        	msocket.close();
			                        	csocket.close();
						}
						catch (Exception e) {
			                                System.out.println("...Communicating with client impossible."+e.getMessage());
			                                try { msocket.close(); csocket.close(); } catch (Exception q) { ; }
			     			}
					}
				}
		                catch (java.io.InterruptedIOException e) {
					try {
					    // Timeouts are where console input is checked; typing Z or z ends the loop
					    // without waiting for workers.
					    if (System.in.available() > 0) {
      						int jparm = System.in.read();
						if (jparm == 90  || jparm == 122) {  // Z or z so kill
						    ShutFlag = false;
						}
   					    }
                                        } catch (Exception qe) {;}
                                }
		                catch (IOException e) {
                                        // Other socket errors are logged to both outputs and the
                                        // loop carries on.
                                        String msg = "pid=0,starttime=" + System.currentTimeMillis()+","+
					"serverportconnectionfailure=3,"+"message="+"\""+e.getMessage()+"\"";
					try { pw.println(msg);} catch (Exception q) { ; }
                                        System.out.println(e.getMessage());
				}
	                }
	    try {
                    pw.println("pid=0,starttime="+ System.currentTimeMillis() +
                    ",servershutdown=1");
	            pw.close();
	            // Only the main socket is closed here; System.exit then stops the remaining
	            // threads.
	            mainServerSocket.close();  // for server shutdown
	    } catch (Exception e) {;}
	    System.out.println("Server shutting down.");
	    System.exit(0);
	}
}
