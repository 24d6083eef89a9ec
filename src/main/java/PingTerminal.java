/*
 * Daemon thread that prints a timestamped "..Ping:" line every interval milliseconds, and returns
 * once interrupted.
 */
import java.util.Date;

public class PingTerminal extends Thread {
	private long interval = 0;
	public PingTerminal(long interval) {
		this.interval = interval;
		setDaemon(true);
	}
	public void run() {
		while (true) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) { return; }
			System.out.println("..Ping: " + new Date());
		}
	}
}
