/*
 * Holds an instant as a count of seconds and prints it as local date and time text.
 */
package Experience.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Istante in secondi dal 1970. */
public class ExpDate {
	private int m_seconds;

	public ExpDate(int seconds) {
		m_seconds = seconds;
	}

	public String toString() {
		// The long 1000L widens the seconds before multiplying, so large int values do not
		// overflow into wrong milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(m_seconds * 1000L));
	}
}
