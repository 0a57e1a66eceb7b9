/*
 * Serves one user's session: it owns a running Quartz, a table of numbered timers, the timer
 * listener registrations, a clipboard of source handles, and capability requests passed on to
 * CAuths. The constructor fills handle 0 with a system-time timer and handle 1 with a session
 * timer synced to it. Later timers take the next handle after the highest one in use. Timers and
 * created movies are attached to the quartz as listeners, and deleting a timer detaches it. Each
 * timer registration is recorded both on its Timer and in m_oTimerListnersCollection, and it
 * starts a TimerRegistrationCleaner thread. A session whose uid is -1 acts as the super-session
 * that may grant capabilities to any user.
 */
package Experience.Services.Session;

import Experience.Corba.ExpService.IExpService;
import Experience.Corba.Session.ISession;
import Experience.Corba.Session.ISessionPOA;
import Experience.Corba.StructuresDefinition.CSorgenteHandle;
import Experience.Corba.StructuresDefinition.CSorgenteHandleHolder;
import Experience.Corba.StructuresDefinition.Capability;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Corba.StructuresDefinition.MovieProperties;
import Experience.Corba.StructuresDefinition.TimerProperties;
import Experience.Corba.StructuresDefinition.TimerRegistration;
import Experience.Corba.StructuresDefinition.UserInfo;
import Experience.Data.ExpDate;
import Experience.Lib.API.CAuths;
import Experience.Lib.API.CMediatore;
import Experience.Lib.CSorgenteManager;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.TimeMode;
import Experience.Lib.Util.O;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.omg.CORBA.StringHolder;

public class CSession extends ISessionPOA {
	private ExpApplicationRef m_creatorRef;
	/**
	 * A uid of -1 marks the super-session in AssignCapabilityToUser. SetUserInfo overwrites this
	 * value.
	 */
	private int m_uid;
	private UserInfo m_oUserInfo = null;

	/**
	 * Addressed by position, so deleting an entry shifts every later index down by one.
	 */
	private Vector<CSorgenteHandle> m_aoClipboardObjects = new Vector<CSorgenteHandle>();
	public Quartz m_quartz;
	/**
	 * The TreeMap keeps handles sorted so lastKey yields the highest one, which CreateTimer relies
	 * on to pick a new handle.
	 */
	private TreeMap<Integer, Timer> m_oTimersMap = new TreeMap<Integer, Timer>();
	/**
	 * Mirrors the listeners held inside each Timer. DeRegisterOnTimer and GetTimeMode search only
	 * this vector.
	 */
	public Vector<CTimerListener> m_oTimerListnersCollection = new Vector<CTimerListener>();

	/**
	 * An ExpException from any step is logged and swallowed, so the session is still built with
	 * whichever timers were created before the failure.
	 */
	public CSession(ExpApplicationRef creatorRef, int uid) {
		try {
			m_uid = uid;
			m_creatorRef = creatorRef;
			m_quartz = new Quartz(10f);
			m_quartz.Start();

			// timer per la base dei tempi di sistema
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			// Both base timers start from this same instant with frequency 1.
			Date oDate = cal.getTime();
			TimerProperties oTimerProperties = new TimerProperties(oDate.getTime(), // data inizio (la stessa del sistema)
					false,
					-1,
					1.f // frequenza
			);
			Timer systemTimeTimer = new Timer(oTimerProperties);
			m_quartz.AddQuartzListner(systemTimeTimer);
			m_oTimersMap.put(0, systemTimeTimer);

			// timer per la base dei tempi di sessione
			oTimerProperties = new TimerProperties(oDate.getTime(), // data inizio (la stessa del sistema)
					false,
					-1,
					1.f // frequenza
			);
			Timer experienceTimeTimer = new Timer(oTimerProperties);
			m_oTimersMap.put(1, experienceTimeTimer);
			// The session timer is synced to the system timer before it joins the quartz.
			experienceTimeTimer.Sync(systemTimeTimer);
			m_quartz.AddQuartzListner(experienceTimeTimer);
		} catch (ExpException e) {
			O.log(e);
			e.printStackTrace();
		}
	}

	/**
	 * Non implementato: restituisce sempre null.
	 */
	private CTimerListener GetListener(int timeHandle, ExpApplicationRef ref) {
		return null;
	}

	/**
	 * Creates a timer under a handle chosen by the caller. Returns that handle, or -1 when
	 * properties are null or the handle is already taken.
	 */
	private int BuildTimer(TimerProperties properties, int handle) {
		try {
			if (properties == null)
				throw new ExpException("CSession.BuildTimer: properties == null");

			Timer oTimer = new Timer(properties);
			m_quartz.AddQuartzListner(oTimer);

			if (m_oTimersMap.containsKey(handle))
				throw new ExpException("CSession.BuildTimer: timersmap already contais handle key");
			m_oTimersMap.put(handle, oTimer);

			return handle;
		} catch (ExpException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Order matters: the movie joins the quartz, is published through CMediatore, and receives its
	 * own IOR before the IOR is returned in the holder. The session keeps no reference of its own
	 * to the movie.
	 */
	public int CreateMovie(MovieProperties movieProperties, StringHolder IOR) {
		try {
			if (movieProperties == null)
				throw new ExpException("CSession.CreateMovie: movieProperties == null");
			CMovie oCMovie = new CMovie(movieProperties);
			m_quartz.AddQuartzListner(oCMovie);
			String oMovieIOR = CMediatore.PublishService(oCMovie, oCMovie.getClass().getName());
			oCMovie.setIOR(oMovieIOR);
			IOR.value = oMovieIOR;
			return 0;
		} catch (ExpException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public int CreateTimer(TimerProperties timerProperties) {
		try {
			if (timerProperties == null)
				throw new ExpException("CSession.CreateTimer: timerProperties == null");
			Timer oTimer = new Timer(timerProperties);
			m_quartz.AddQuartzListner(oTimer);

			// primo handle libero
			int iLastKey = m_oTimersMap.lastKey();
			iLastKey++;
			m_oTimersMap.put(iLastKey, oTimer);
			return iLastKey;
		} catch (ExpException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Matches on handle, machine and procId, and takes the first hit. A listener with no
	 * registration data aborts the whole search with -1.
	 */
	public int DeRegisterOnTimer(int timeHandle, ExpApplicationRef ref) {
		try {
			CTimerListener oCTimerListener = null;
			for (int i = 0; i < m_oTimerListnersCollection.size(); i++) {
				CTimerListener oListener = m_oTimerListnersCollection.get(i);
				TimerRegistration regData = oListener.getRegistrationData();
				if (regData == null)
					throw new ExpException("CSession.DeRegisterOnTimer: regData == null");
				if (timeHandle == regData.m_timerHandle && // il timerHandle è lo stesso
						ref.m_machine.equals(regData.m_ref.m_machine) && // l'applicazione che ha richiesto il servizio e' la stessa
						ref.m_procId.equals(regData.m_ref.m_procId)) {
					oCTimerListener = oListener;
					break;
				}
			}

			if (oCTimerListener == null) {
				O.log("DeRegisterOnTimer: oCTimerListener è null, esco");
				return -1;
			}

			Timer oTimer = m_oTimersMap.get(timeHandle);
			if (oTimer == null) {
				O.log("CSession.DeRegisterOnTimer: nessun valore corrispondente all'handle (key)");
				return -1;
			}
			O.log("CSession.DeRegisterOnTimer: rimuovo il listener per il timer " + timeHandle + " per l'applicazione " + ref.m_procId);
			// The listener is removed from both the timer and the registry, so the two stay in
			// step.
			oTimer.RemoveTimerListener(oCTimerListener);

			// rimuovo nello stesso tempo dal vettore di listeners
			m_oTimerListnersCollection.remove(oCTimerListener);
			return 0;
		} catch (ExpException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Rimuove l'oggetto Timer corrispondente all'handle <timerHandle> dalla tabella e dai listener del quartz.
	 * 
	 * @param timerHandle
	 */
	public int DeleteTimer(int timerHandle) {
		try {
			// A missing handle returns -1 quietly, without printing a trace.
			if (m_oTimersMap.get(timerHandle) == null)
				return -1;
			Timer oTimer = m_oTimersMap.remove(timerHandle);
			if (oTimer == null)
				throw new ExpException("CSession.DeleteTimer: nessun valore corrispondente all'handle (key)");
			m_quartz.RemoveQuartzListner(oTimer);
			return 0;
		} catch (ExpException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Resolves the super-session by IOR and asks it to grant the capability to this session's uid.
	 * If the component cannot be cast to ISession, the result is -1.
	 */
	public int AddCapability(String sSuperServiceIOR, String sGroup, String sResourceId) {
		if (sSuperServiceIOR == null)
			return -1;
		IExpService oIComponent = CMediatore.GetComponent(sSuperServiceIOR);
		if (oIComponent == null)
			return -1;
		ISession oSUSession = null;
		try {
			oSUSession = (ISession) oIComponent;
		} catch (Exception e) {
			return -1;
		}
		return oSUSession.AssignCapabilityToUser(m_uid, sGroup, sResourceId);
	}

	public int AssignCapabilityToUser(int iUserId, String sGroup, String sResourceId) {
		// Only the super-session delegates to CAuths. Every other session gets -1.
		if (m_uid == -1)
			// Servizio di supersessione: puo' assegnare permessi a chiunque
			try {
				return CAuths.AssignCapabilityToUser(iUserId, sGroup, sResourceId);
			} catch (ExpException e) {
				O.log(e);
				return -1;
			}
		return -1;
	}

	/**
	 * Returns null when CAuths fails.
	 */
	public Capability[] GetCapabilities(String sGroup) {
		Capability[] aoCapabilities = null;
		try {
			aoCapabilities = CAuths.GetUserCapabilities(m_uid, sGroup);
		} catch (ExpException e) {
			O.log(e);
		}
		return aoCapabilities;
	}

	/**
	 * Registra un listener sul timer indicato da registrationData.m_timerHandle.
	 * 
	 * @param registrationData :
	 *            dati di registrazione (handle del timer e applicazione che si registra)
	 */
	public int RegisterOnTimer(TimerRegistration registrationData) {
		try {
			if (registrationData == null)
				throw new ExpException("CSession.RegisterOnTimer: registrationData == null");
			O.log(registrationData.m_ref.m_procId + " Si registra al timer " + registrationData.m_timerHandle);

			// An unknown handle is logged and yields -1.
			Timer oTimer = m_oTimersMap.get(registrationData.m_timerHandle);
			if (oTimer == null)
				throw new ExpException("CSession.RegisterOnTimer: nessun valore corrispondente all'handle (key)");

			// Repeated registrations of the same application are not merged: each call adds
			// another listener and starts another cleaner thread.
			CTimerListener oCTimerListener = new CTimerListener(registrationData);
			oTimer.AddTimerListener(oCTimerListener);

			m_oTimerListnersCollection.add(oCTimerListener);

			// per il controllo di eventuali crash
			new TimerRegistrationCleaner(this, registrationData.m_ref, registrationData.m_timerHandle).start();

			return 0;
		} catch (ExpException e) {
			O.log(e);
			return -1;
		}
	}

	public int GetClipboardObject(int iIndex, CSorgenteHandleHolder handle) {
		if (handle == null) {
			O.log("CSession.GetClipboardObject: handle è null");
			return -1;
		}
		// An index in range gets a fresh copy made by CopyHandle, so the caller never receives the
		// stored object. Out of range yields a placeholder handle, so the holder is never left
		// null.
		if (iIndex >= 0 && iIndex < m_aoClipboardObjects.size()) {
			O.log("CSession.GetClipboardObject: Leggo l'oggetto " + iIndex);
			CSorgenteHandle oHandle = m_aoClipboardObjects.get(iIndex);
			O.log("CSession.GetClipboardObject: Letto l'handle");
			handle.value = new CSorgenteHandle();
			CSorgenteManager.CopyHandle(oHandle, handle.value);
			O.log("CSession.GetClipboardObject: Esco con CompletedOperation");
			return 0;
		} else {
			O.log("CSession.GetClipboardObject: indice fuori dai limiti consentiti");
			handle.value = new CSorgenteHandle(new ExpApplicationRef("", ""));
			return -1;
		}
	}

	public int AddClipboardObject(CSorgenteHandle handle) {
		if (handle == null) {
			O.log("CSession.AddClipboardObject: l'handle è null, non lo aggiungo");
			return -1;
		} else {
			// Allochiamo un owner vuoto se manca
			if (handle.m_owner == null)
				handle.m_owner = new ExpApplicationRef();
			// The handle object itself is stored, and GetClipboardObject hands out copies of it.
			m_aoClipboardObjects.add(handle);
			return 0;
		}
	}

	public int GetClipboardCount() {
		return m_aoClipboardObjects.size();
	}

	public int DeleteClipboardObject(int iIndex) {
		if (iIndex >= 0 && iIndex < m_aoClipboardObjects.size()) {
			m_aoClipboardObjects.remove(iIndex);
			return 0;
		} else {
			O.log("CSession.DeleteClipboardObject: indice fuori dai limiti consentiti");
			return -1;
		}
	}

	public void ClearClipboard() {
		m_aoClipboardObjects.clear();
	}

	public int SetTimerProperties(int timerHandle, TimerProperties timerProperties) {
		try {
			if (timerProperties == null)
				throw new ExpException("CSession.SetTimerProperties: timerProperties == null");
			Timer oTimer = m_oTimersMap.get(timerHandle);
			if (oTimer == null)
				throw new ExpException("CSession.SetTimerProperties: nessun valore corrispondente all'handle (key)");
			// The constructor fills m_beginTime from Date.getTime() in milliseconds, and the
			// division turns it into the seconds ExpDate takes here.
			O.log("Cambio le proprietà per il timer " + timerHandle + ": " + new ExpDate((int) (timerProperties.m_beginTime / 1000L)));
			oTimer.setProperties(timerProperties);
			return 0;
		} catch (ExpException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns -1 for an unknown handle, the same as StopTimer.
	 */
	public int StartTimer(int timerHandle) {
		Timer oTimer = m_oTimersMap.get(timerHandle);
		if (oTimer == null) {
			try {
				throw new ExpException("CSession.StartTimer: nessun valore corrispondente all'handle (key)");
			} catch (ExpException e) {
				e.printStackTrace();
				return -1;
			}
		}
		oTimer.Start();
		return 0;
	}

	public int StopTimer(int timerHandle) {
		Timer oTimer = m_oTimersMap.get(timerHandle);
		if (oTimer == null) {
			try {
				throw new ExpException("CSession.StopTimer: nessun valore corrispondente all'handle (key)");
			} catch (ExpException e) {
				e.printStackTrace();
				return -1;
			}
		}
		oTimer.Stop();
		return 0;
	}

	public int GetUserId() {
		return m_uid;
	}

	/**
	 * Both an unknown handle and a value that TimeMode.fromInt rejects return -1.
	 */
	public int SetTimeMode(int timerHandle, int timeMode) {
		Timer oTimer = m_oTimersMap.get(timerHandle);
		if (oTimer != null) {
			try {
				TimeMode eTimeMode = TimeMode.fromInt(timeMode);
				oTimer.SetTimeMode(eTimeMode);
				return 0;
			} catch (ExpException e) {
				O.log(e);
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Dato Ref, restituisce il TimeMode del timer a cui e' registrato
	 */
	public int GetTimeMode(ExpApplicationRef Ref) {
		// An application registered on several timers gets the mode of the first matching listener
		// in registration order whose timer still exists.
		Iterator<CTimerListener> iter = m_oTimerListnersCollection.iterator();
		while (iter.hasNext()) {
			CTimerListener oTimerListener = iter.next();
			TimerRegistration oRegData = oTimerListener.getRegistrationData();
			if (oRegData.m_ref.m_machine.equals(Ref.m_machine) && oRegData.m_ref.m_procId.equals(Ref.m_procId)) {
				Timer oTimer = m_oTimersMap.get(oRegData.m_timerHandle);
				if (oTimer != null)
					return oTimer.GetTimeMode().ordinal();
			}
		}
		return -1;
	}

	/**
	 * Crea un nuovo timer uguale a quello che e' descritto da timerHandle e fornisce da subito la sua handle
	 * 
	 * @param timerHandle
	 */
	public int DuplicateTimer(int timerHandle) {
		// The new timer is built from the source's properties through CreateTimer, so it gets the
		// next free handle. It is then synced to the source timer. A failed sync returns -1.
		Timer oTimer = m_oTimersMap.get(timerHandle);
		if (oTimer != null) {
			int iTimerHandle = CreateTimer(oTimer.m_properties);
			if (iTimerHandle != -1) {
				Timer oNewTimer = m_oTimersMap.get(iTimerHandle);
				if (oNewTimer != null) {
					try {
						oNewTimer.Sync(oTimer);
						return iTimerHandle;
					} catch (ExpException e) {
						e.printStackTrace();
						return -1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Also replaces m_uid, which the capability methods use from then on.
	 */
	public void SetUserInfo(UserInfo oInfo) {
		m_oUserInfo = oInfo;
		m_uid = oInfo.m_userId;
	}

	public UserInfo GetUserInfo() {
		return m_oUserInfo;
	}
}
