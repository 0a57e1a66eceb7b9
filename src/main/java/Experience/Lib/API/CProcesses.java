/*
 * Identifies the running process by host name and process id, computed once when the class loads.
 */
package Experience.Lib.API;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CProcesses {
	/** Questo processo: nome della macchina e pid. */
	public static final ExpApplicationRef MyRef = new ExpApplicationRef(HostName(), String.valueOf(ProcessHandle.current().pid()));

	private static String HostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// An unresolvable host name falls back to localhost instead of failing class loading.
			return "localhost";
		}
	}
}
