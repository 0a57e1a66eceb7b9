/*
 * Defines the serializable message passed between applications: a numeric kind with sender and
 * receiver references. Subclasses add a timer handle and time, a movie IOR and timestamp, or any
 * serializable payload. Receivers tell the subclasses apart by the id and cast to match, as the
 * session tests do.
 */
package Experience.Lib.Messages;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;

import java.io.Serializable;

/** Messaggio tra applicazioni: identificativo (ExpMessageId), mittente e destinatario. */
public class Message implements Serializable {
	public int m_id;
	public ExpApplicationRef m_from;
	public ExpApplicationRef m_to;

	public Message(int id, ExpApplicationRef from, ExpApplicationRef to) {
		m_id = id;
		m_from = from;
		m_to = to;
	}

	public static class ExpMessageForTimerTick extends Message {
		public int m_timerHandle;
		public long m_time;

		public ExpMessageForTimerTick(int id, ExpApplicationRef from, ExpApplicationRef to, int timerHandle, long time) {
			super(id, from, to);
			m_timerHandle = timerHandle;
			m_time = time;
		}
	}

	public static class ExpMessageForMovieTick extends Message {
		public String m_movieIOR;
		public int m_timestamp;

		public ExpMessageForMovieTick(int id, ExpApplicationRef from, ExpApplicationRef to, String movieIOR, int timestamp) {
			super(id, from, to);
			m_movieIOR = movieIOR;
			m_timestamp = timestamp;
		}
	}

	public static class ExpMessageWithSerializable extends Message {
		/**
		 * The payload must itself be serializable for the whole message to be written.
		 */
		public Serializable m_object;

		public ExpMessageWithSerializable(int id, ExpApplicationRef from, ExpApplicationRef to, Serializable object) {
			super(id, from, to);
			m_object = object;
		}
	}
}
