/*
 * Publishes a movie's current frame to the applications registered on it. Each registration holds
 * begin, end and step extremes, and UpdateExtremes merges them into m_RealExtremes, which bounds
 * the shared timestamp. While playing, each Tick emits the current frame and then advances by the
 * real step. Emitting a frame means sending a MovieTick message to every registration whose own
 * range and step grid contain the timestamp, then a status message to the movie manager. Play,
 * Stop, stepping, the goto calls, loop and cycle all move or gate that one timestamp.
 */
package Experience.Services.Session;

import Experience.Corba.Movie.IMoviePOA;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Corba.StructuresDefinition.MovieExtremes;
import Experience.Corba.StructuresDefinition.MovieProperties;
import Experience.Corba.StructuresDefinition.MovieRegistration;
import Experience.Data.ExpDate;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message.ExpMessageForMovieTick;
import Experience.Lib.Messages.Message.ExpMessageWithSerializable;
import Experience.Lib.MovieExtremesTools;
import Experience.Lib.MovieStatus;
import Experience.Lib.Util.O;

import java.util.Vector;

public class CMovie extends IMoviePOA implements IQuartzListener {
	private MovieProperties m_properties = null;
	private Vector<MovieRegistration> m_oRegistrationsCollection = new Vector<MovieRegistration>();
	/**
	 * Set only by UpdateExtremes and null until the first registration, so every navigation method
	 * does nothing while it is null or empty.
	 */
	private MovieExtremes m_RealExtremes = null;
	/**
	 * m_ActualExtremes is picked again on each Tick: the cycle extremes when cycling is on and
	 * they are set, otherwise the real extremes.
	 */
	private MovieExtremes m_ActualExtremes, m_CycleExtremes;
	private int m_timestamp;
	private boolean m_bLoopEnabled = true;
	private boolean m_bCycleEnabled = false;
	private boolean m_bIsPlaying = false;
	private String m_sIOR;

	public CMovie(MovieProperties movieProperties) {
		m_properties = movieProperties;
	}

	/**
	 * Rebuilds the real extremes from scratch on each registration change. The first non-empty
	 * registration is copied into a new object, so m_RealExtremes never aliases a registration's
	 * extremes, and later ones are merged into it.
	 */
	private void UpdateExtremes() {
		m_RealExtremes = MovieExtremesTools.GetEmptyExtremes();
		for (MovieRegistration oRegistration : m_oRegistrationsCollection) {
			if (m_RealExtremes != null && !MovieExtremesTools.IsEmpty(m_RealExtremes)) {
				MovieExtremesTools.AddExtremes(oRegistration.m_extremes, m_RealExtremes);
			} else
				// primo degli estremi o resto di estremi tutti vuoti
				m_RealExtremes = new MovieExtremes(oRegistration.m_extremes.m_beginTime, oRegistration.m_extremes.m_endTime, oRegistration.m_extremes.m_step);
		}
		O.log("Movie: ESTREMI AGGIORNATI " + new ExpDate(m_RealExtremes.m_beginTime) + " " + new ExpDate(m_RealExtremes.m_endTime) + " " + m_RealExtremes.m_step);
		// Rewinding emits the frame at the new begin. The following Stop means any registration
		// change halts playback until Play is called again.
		GotoBegin();
		Stop();
	}

	/**
	 * Emits the frame before advancing, so the begin frame goes out first. Example: begin 100, end
	 * 130, step 10 gives frames at 100, 110, 120 and 130. The timestamp then becomes 140, which is
	 * past 130, so the end branch runs.
	 */
	public void Tick() {
		if (!m_bIsPlaying)
			return;
		if (m_RealExtremes == null || MovieExtremesTools.IsEmpty(m_RealExtremes))
			return;

		ShowPhotogram();
		// The real step is always used, even while cycling, because cycle extremes carry no usable
		// step.
		m_timestamp += m_RealExtremes.m_step;

		m_ActualExtremes = m_RealExtremes;
		if (m_bCycleEnabled) {
			if (m_CycleExtremes != null)
				m_ActualExtremes = m_CycleExtremes;
		}

		// verifichiamo se abbiamo superato la fine degli estremi
		if (m_ActualExtremes != null && m_timestamp > m_ActualExtremes.m_endTime) {
			// With loop and cycle on, the timestamp jumps to the cycle begin without emitting a
			// frame. With loop on and cycle off, GotoBegin rewinds and emits. With loop off,
			// playback stops and the timestamp is left past the end.
			if (m_bLoopEnabled) {
				if (m_bCycleEnabled) {
					m_timestamp = m_ActualExtremes.m_beginTime;
				} else
					GotoBegin();
			} else
				Stop();
		}
	}

	/**
	 * Effettua la pubblicazione dell'instante corrente. Dato il timestamp <m_timestamp> e gli estremi degli intervalli, verifica le ricezioni di messaggi.
	 */
	private void ShowPhotogram() {
		if (m_RealExtremes == null || MovieExtremesTools.IsEmpty(m_RealExtremes))
			return;
		// Guards the modulo below, which would throw ArithmeticException on a zero step.
		if (m_RealExtremes.m_step == 0) {
			O.log("CMovie.ShowPhotogram: m_RealExtremes.m_step == 0");
			return;
		}

		// Only timestamps on the global step grid produce a frame. With begin 100 and step 10, 120
		// passes and 125 does not.
		if (((m_timestamp - m_RealExtremes.m_beginTime) % m_RealExtremes.m_step) == 0) {
			for (int i = 0; i < m_oRegistrationsCollection.size(); i++) {
				MovieRegistration oRegistration = m_oRegistrationsCollection.get(i);
				// Skips a registration when it is empty, off its own grid, before its begin, after
				// its end, or has no application. For a registration with begin 100, end 200 and
				// step 20, timestamp 120 is sent and 130 is skipped.
				if (MovieExtremesTools.IsEmpty(oRegistration.m_extremes) || ((m_timestamp - oRegistration.m_extremes.m_beginTime) % oRegistration.m_extremes.m_step) != 0
						|| (m_timestamp - oRegistration.m_extremes.m_beginTime) < 0 || (m_timestamp - oRegistration.m_extremes.m_endTime) > 0 || oRegistration.m_applicationRef == null)
					continue;
				// The movie's IOR goes into each message so receivers can tell which movie ticked.
				// It is null until setIOR is called.
				ExpMessageForMovieTick oMsg = new ExpMessageForMovieTick(ExpMessageId.MovieTick.GetId(), CProcesses.MyRef, oRegistration.m_applicationRef, m_sIOR, m_timestamp);
				try {
					O.log("Spedisco movie tick a " + oRegistration.m_applicationRef.m_procId);
					ExpApplication.SendMessage(oMsg);
				} catch (ExpException e) {
					e.printStackTrace();
				}
			}

			// Status is reported once for each grid frame, even when no registration received a
			// tick.
			SendMovieStatusChange();
		}
	}

	private void SendMovieStatusChange() {
		if (m_properties.m_movieManagerRef == null)
			return;
		if (m_RealExtremes == null)
			return;

		MovieStatus oStatus = new MovieStatus(m_sIOR, m_RealExtremes, m_timestamp);

		ExpMessageWithSerializable oMsg = new ExpMessageWithSerializable(ExpMessageId.ModifyMovieStatus.GetId(), CProcesses.MyRef, m_properties.m_movieManagerRef, oStatus);
		try {
			ExpApplication.SendMessage(oMsg);
		} catch (ExpException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps to the begin whether or not loop is enabled.
	 */
	public void NextTimeStamp() {
		if (m_RealExtremes == null || MovieExtremesTools.IsEmpty(m_RealExtremes))
			return;

		int iStep = m_RealExtremes.m_step;
		m_timestamp += iStep;

		if (m_timestamp > m_RealExtremes.m_endTime)
			GotoBegin();
	}

	/**
	 * Mirrors NextTimeStamp: going before the begin wraps to the end.
	 */
	public void PreviousTimeStamp() {
		if (m_RealExtremes == null || MovieExtremesTools.IsEmpty(m_RealExtremes))
			return;

		int iStep = m_RealExtremes.m_step;
		m_timestamp -= iStep;

		if (m_timestamp < m_RealExtremes.m_beginTime)
			GotoEnd();
	}

	public float GetFrequency() {
		return m_properties.m_frequency;
	}

	public int SetMovieFrequency(float frequency) {
		m_properties.m_frequency = frequency;
		return 0;
	}

	/**
	 * Applications are identified by machine plus procId. A new one is appended and gets a cleaner
	 * thread. A known one only has its extremes replaced, with no second cleaner. Empty extremes
	 * turn the call into a deregistration.
	 */
	public int RegisterOnMovie(MovieRegistration registrationData) {
		if (registrationData == null)
			return -1;
		// registrationData.m_extremes is read here before the empty check, so it must be non-null.
		O.log("Movie: Registro " + new ExpDate(registrationData.m_extremes.m_beginTime) + " " + new ExpDate(registrationData.m_extremes.m_endTime) + " " + registrationData.m_extremes.m_step);
		if (MovieExtremesTools.IsEmpty(registrationData.m_extremes)) {
			O.log("Movie: VUOTA");
			return DeRegisterOnMovie(registrationData.m_applicationRef);
		}

		MovieRegistration oFoundReg = null;
		for (MovieRegistration oReg : m_oRegistrationsCollection) {
			if (oReg.m_applicationRef.m_machine.equals(registrationData.m_applicationRef.m_machine) && oReg.m_applicationRef.m_procId.equals(registrationData.m_applicationRef.m_procId)) {
				oFoundReg = oReg;
				break;
			}
		}
		if (oFoundReg == null) {
			m_oRegistrationsCollection.add(registrationData);
			new MovieRegistrationCleaner(this, registrationData.m_applicationRef).start();
		} else {
			O.log("Applicazione già registrata nella movie: reimposto gli estremi");
			oFoundReg.m_extremes = registrationData.m_extremes;
		}
		// UpdateExtremes rewinds and stops, then the status and the begin frame are sent out
		// again.
		UpdateExtremes();
		SendMovieStatusChange();
		ShowPhotogram();
		return 0;
	}

	/**
	 * Returns 0 whether or not a match is found, and recomputes the extremes only when a
	 * registration was removed.
	 */
	public int DeRegisterOnMovie(ExpApplicationRef ref) {
		if (ref != null) {
			O.log("Movie: DEREGISTRO");
			for (int i = 0; i < m_oRegistrationsCollection.size(); i++) {
				MovieRegistration registration = m_oRegistrationsCollection.get(i);
				if (registration.m_applicationRef.m_machine.equals(ref.m_machine) && registration.m_applicationRef.m_procId.equals(ref.m_procId)) {
					O.log("Movie: TROVATO ED ELIMINATO");
					// Removing while indexing is harmless because the loop breaks right after.
					m_oRegistrationsCollection.remove(registration);
					UpdateExtremes();
					SendMovieStatusChange();
					break;
				}
			}
		}
		return 0;
	}

	public int InformMovieTooFast(ExpApplicationRef ref) {
		return 0;
	}

	public void Destroy() {
	}

	public void Play() {
		m_bIsPlaying = true;
	}

	public void Stop() {
		m_bIsPlaying = false;
	}

	public void NextStep() {
		NextTimeStamp();
		ShowPhotogram();
	}

	public void PreviousStep() {
		PreviousTimeStamp();
		ShowPhotogram();
	}

	public void GotoBegin() {
		if (m_RealExtremes == null || MovieExtremesTools.IsEmpty(m_RealExtremes))
			return;
		m_timestamp = m_RealExtremes.m_beginTime;
		ShowPhotogram();
	}

	public void GotoEnd() {
		if (m_RealExtremes == null || MovieExtremesTools.IsEmpty(m_RealExtremes))
			return;
		m_timestamp = m_RealExtremes.m_endTime;
		ShowPhotogram();
	}

	public void SetLoop(boolean enabled) {
		m_bLoopEnabled = enabled;
	}

	/**
	 * Enabling cycle forces loop on, since Tick restarts at the cycle begin only inside its loop
	 * branch. Disabling cycle leaves loop unchanged.
	 */
	public void SetCycle(boolean enabled) {
		if(enabled)
			m_bLoopEnabled = true;
		m_bCycleEnabled = enabled;
	}

	/**
	 * Only the begin and end of these extremes are read, by Tick.
	 */
	public void SetCycleExtremes(int begin, int end) {
		// Il -1 non e' corretto (sarebbe lo step)
		m_CycleExtremes = new MovieExtremes(begin, end, -1);
	}

	/**
	 * Should be set before playback, since every tick message and status report carries this
	 * value. CSession sets it right after publishing the movie.
	 */
	public void setIOR(String sIor) {
		m_sIOR = sIor;
	}
}
