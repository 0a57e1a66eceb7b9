/*
 * Starts two session service processes, a super session with user id -1 and a user session with id
 * 7, that share a fresh temporary home. The tests drive them through the CORBA references narrowed
 * from the IORs they print. Fake applications are plain sleeping processes, and the tests check
 * timer and movie messages by reading their mailboxes straight from that home. Every started
 * process goes into one list that is destroyed after the class. The two sessions are shared by all
 * tests, so tests that change session state clear or restore it. Two tests instead exercise Quartz
 * and MovieExtremesTools inside this JVM.
 */
package Experience.Services.Session;

import static org.junit.Assert.*;

import Experience.Corba.Movie.IMovie;
import Experience.Corba.Session.ISession;
import Experience.Corba.StructuresDefinition.*;
import Experience.Lib.API.CMediatore;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.Messages.Message;
import Experience.Lib.Messages.Message.ExpMessageForMovieTick;
import Experience.Lib.Messages.Message.ExpMessageForTimerTick;
import Experience.Lib.Messages.Message.ExpMessageWithSerializable;
import Experience.Lib.MovieExtremesTools;
import Experience.Lib.MovieStatus;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.StringHolder;

/** The jobs of the service, through the IORs that two started services print (super session -1, user 7). */
public class SessionServiceTest {
	/**
	 * Passed to each child as Experience.home, so mailboxes and the auths file start empty on
	 * every run.
	 */
	static Path home;
	static List<Process> processes = new ArrayList<>();
	/**
	 * Kept as text because AddCapability names the super session by its IOR.
	 */
	static String superIor;
	static ISession su, user;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("experience");
		superIor = Start(-1);
		// GetComponent narrows to the interface named in the IOR type id, which lets the result be
		// cast to ISession.
		su = (ISession) CMediatore.GetComponent(superIor);
		user = (ISession) CMediatore.GetComponent(Start(7));
	}

	@AfterClass
	public static void stop() {
		// destroy does nothing on a process that has already ended, so the application killed
		// during a test causes no trouble here.
		processes.forEach(Process::destroy);
	}

	static String Start(int uid) throws Exception {
		// Standard error is merged into this file, so a startup failure shows there when no IOR
		// line appears.
		File out = home.resolve("session" + uid + ".out").toFile();
		processes.add(new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-DExperience.home=" + home, SessionService.class.getName(), "" + uid).redirectErrorStream(true).redirectOutput(out).start());
		// The sleep sits in the update clause, so the first read happens at once; 300 rounds of
		// 100 ms give the child about 30 s to print.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (String line : Files.readAllLines(out.toPath()))
				if (line.startsWith("IOR:"))
					return line;
		throw new AssertionError("no IOR printed");
	}

	/** A live application of this machine: a process of its own. */
	static ExpApplicationRef App() throws Exception {
		// A sleeping process gives a real pid on this machine; the dying-application check below
		// expects registrations to vanish once that process ends.
		Process p = new ProcessBuilder("sleep", "600").start();
		processes.add(p);
		return new ExpApplicationRef(CProcesses.MyRef.m_machine, "" + p.pid());
	}

	static List<Message> Mail(ExpApplicationRef ref) throws Exception {
		List<Message> messages = new ArrayList<>();
		// Only .msg files are read: SendMessage writes .tmp first and then renames atomically, so
		// half-written messages are skipped; listFiles returns null when no mailbox was created.
		File[] files = home.resolve("messages").resolve(ref.m_machine).resolve(ref.m_procId).toFile().listFiles((d, n) -> n.endsWith(".msg"));
		if (files == null)
			return messages;
		// Names start with a zero-padded 19-digit counter, so sorting by name gives sending order
		// for messages from one sender.
		Arrays.sort(files);
		for (File f : files)
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(f.toPath()))) {
				messages.add((Message) in.readObject());
			}
		return messages;
	}

	static List<Long> TimerTimes(List<Message> messages, ExpMessageId id) {
		// Every matching message is cast, so each message with a timer id must be an
		// ExpMessageForTimerTick.
		return messages.stream().filter(m -> m.m_id == id.GetId()).map(m -> ((ExpMessageForTimerTick) m).m_time).collect(Collectors.toList());
	}

	static List<Integer> MovieTicks(ExpApplicationRef ref, int from) throws Exception {
		List<Message> mail = Mail(ref);
		// Every message from index from onward is cast to a movie tick, so that mailbox must
		// receive nothing else; from skips ticks already checked.
		return mail.subList(from, mail.size()).stream().map(m -> ((ExpMessageForMovieTick) m).m_timestamp).collect(Collectors.toList());
	}

	static TimerProperties Silent() {
		return new TimerProperties(1000, false, 1, 10f); // fine prima dell'inizio: nessun evento
	}

	@Test
	public void startPrintsIorThatNarrowsToISession() {
		assertEquals(-1, su.GetUserId());
		assertEquals(7, user.GetUserId());
	}

	@Test
	public void timersAreCreatedDuplicatedAndDeleted() {
		int h = su.CreateTimer(Silent());
		int copy = su.DuplicateTimer(h);
		// Handles are expected to grow: the first is above 1 and a copy gets a larger handle than
		// its source.
		assertTrue(h > 1 && copy > h);
		assertEquals(0, su.SetTimerProperties(h, Silent()));
		assertEquals(0, su.StartTimer(h));
		assertEquals(0, su.StopTimer(h));
		assertEquals(0, su.DeleteTimer(copy));
		// After deletion, every operation on the handle reports -1, including a second delete.
		assertEquals(-1, su.DeleteTimer(copy));
		assertEquals(-1, su.StartTimer(copy));
		assertEquals(-1, su.StopTimer(copy));
		assertEquals(-1, su.SetTimerProperties(copy, Silent()));
		assertEquals(-1, su.DuplicateTimer(copy));
	}

	@Test
	public void timerRegistrationSendsEventsUntilDeRegisteredOrDead() throws Exception {
		ExpApplicationRef app = App();
		int h = su.CreateTimer(Silent());
		assertEquals(0, su.RegisterOnTimer(new TimerRegistration(h, app, true, true, true, true)));
		su.SetTimerProperties(h, new TimerProperties(0, false, 1000, 10f));
		su.StartTimer(h);
		// Waits up to 10 s for the end event, then 500 ms more, so any extra message after the end
		// would break the exact lists below.
		for (int i = 0; i < 100 && TimerTimes(Mail(app), ExpMessageId.TimerEndReached).isEmpty(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		su.StopTimer(h);
		List<Message> mail = Mail(app);
		assertEquals(ExpMessageId.TimerStarted.GetId(), mail.get(0).m_id);
		// At 10 Hz the step is 100 ms: ticks run from 100 to 900, and 1000 is expected only as the
		// end event.
		assertEquals(Arrays.asList(100L, 200L, 300L, 400L, 500L, 600L, 700L, 800L, 900L), TimerTimes(mail, ExpMessageId.TimerTick));
		assertEquals(Arrays.asList(1000L), TimerTimes(mail, ExpMessageId.TimerEndReached));
		assertEquals(ExpMessageId.TimerStopped.GetId(), mail.get(mail.size() - 1).m_id);
		assertTrue(mail.stream().allMatch(m -> ((ExpMessageForTimerTick) m).m_timerHandle == h));

		assertEquals(0, su.DeRegisterOnTimer(h, app));
		su.StartTimer(h);
		// Checked right after the restart: the deregistered application got no new file.
		assertEquals(mail.size(), Mail(app).size());
		assertEquals(-1, su.DeRegisterOnTimer(h, app));

		ExpApplicationRef dying = App();
		su.RegisterOnTimer(new TimerRegistration(h, dying, true, true, true, true));
		// Mode 0 is RealTime by ordinal; the application is expected to report the mode of the
		// timer it is registered on.
		su.SetTimeMode(h, 0);
		assertEquals(0, su.GetTimeMode(dying));
		// The dying application's sleep process was the last one App added, so the last list entry
		// is exactly that process.
		processes.get(processes.size() - 1).destroy();
		// Polls for up to 5 s while the service notices the process end and forgets the
		// registration.
		for (int i = 0; i < 50 && su.GetTimeMode(dying) != -1; i++)
			Thread.sleep(100);
		assertEquals(-1, su.GetTimeMode(dying));

		ExpApplicationRef late = App(); // passo di 333 ms: la fine cade tra due passi
		int h3 = su.CreateTimer(Silent());
		su.RegisterOnTimer(new TimerRegistration(h3, late, false, true, false, false));
		su.SetTimerProperties(h3, new TimerProperties(0, false, 1000, 3f));
		// There is no StartTimer call; the loop waits up to 10 s for a first message, then waits 1
		// s more so a repeated end event would show.
		for (int i = 0; i < 100 && Mail(late).isEmpty(); i++)
			Thread.sleep(100);
		Thread.sleep(1000);
		// The 333 ms grid puts 999 and 1332 on either side of 1000, and the end is expected at
		// 1332, the first point past it.
		assertEquals(Arrays.asList(1332L), TimerTimes(Mail(late), ExpMessageId.TimerEndReached));
	}

	@Test
	public void quartzTicksEachListenerAtItsFrequency() throws Exception {
		// actionPerformed is called by hand rather than by a clock, so the result does not depend
		// on real timing.
		Quartz quartz = new Quartz(100f);
		Timer timer = new Timer(new TimerProperties(0, false, 0, 25f));
		quartz.AddQuartzListner(timer);
		for (int i = 0; i < 100; i++)
			quartz.actionPerformed(null);
		assertEquals(1000, timer.GetTimestamp()); // un secondo di quarzo: 25 passi da 40 ms
	}

	@Test
	public void timeModeOfRegisteredApplication() throws Exception {
		ExpApplicationRef app = App();
		int h = su.CreateTimer(Silent());
		su.RegisterOnTimer(new TimerRegistration(h, app, false, false, false, false));
		assertEquals(0, su.SetTimeMode(h, 1));
		// A fresh ref with the same machine and pid finds the registration, so applications are
		// matched by value.
		assertEquals(1, su.GetTimeMode(new ExpApplicationRef(app.m_machine, app.m_procId)));
		// TimeMode has only two ordinals, so 2 is rejected; 999 is no timer handle and pid 0 is
		// not registered, and all three give -1.
		assertEquals(-1, su.SetTimeMode(h, 2));
		assertEquals(-1, su.SetTimeMode(999, 0));
		assertEquals(-1, su.GetTimeMode(new ExpApplicationRef(app.m_machine, "0")));
	}

	@Test
	public void clipboard() {
		// The user session is shared by the tests, so the clipboard is emptied first.
		user.ClearClipboard();
		assertEquals(0, user.AddClipboardObject(new CSorgenteHandle(new ExpApplicationRef("m1", "1"))));
		assertEquals(0, user.AddClipboardObject(new CSorgenteHandle(new ExpApplicationRef("m2", "2"))));
		assertEquals(2, user.GetClipboardCount());
		CSorgenteHandleHolder holder = new CSorgenteHandleHolder();
		assertEquals(0, user.GetClipboardObject(1, holder));
		assertEquals("m2", holder.value.m_owner.m_machine);
		assertEquals(-1, user.GetClipboardObject(99, holder));
		// Deleting index 0 shifts the second entry down, so index 1 no longer exists and index 0
		// now holds m2.
		assertEquals(0, user.DeleteClipboardObject(0));
		assertEquals(-1, user.DeleteClipboardObject(1));
		assertEquals(0, user.GetClipboardObject(0, holder));
		assertEquals("m2", holder.value.m_owner.m_machine);
		user.ClearClipboard();
		assertEquals(0, user.GetClipboardCount());
	}

	@Test
	public void capabilitiesGoThroughTheSuperSession() throws Exception {
		// The repeat still returns 0, yet the lookup finds one entry, matching CAuths, which skips
		// identical lines.
		assertEquals(0, user.AddCapability(superIor, "maps", "north"));
		assertEquals(0, user.AddCapability(superIor, "maps", "north"));
		Capability[] caps = user.GetCapabilities("maps");
		assertEquals(1, caps.length);
		assertEquals("north", caps[0].m_resourceId);
		assertEquals(0, user.GetCapabilities("other").length);
		// Permissions are per user id: the super session, with id -1, sees none of user 7's.
		assertEquals(0, su.GetCapabilities("maps").length);
		// A user session cannot assign directly, and an unresolvable IOR fails; the exact count of
		// 1 relies on the fresh home.
		assertEquals(-1, user.AssignCapabilityToUser(7, "maps", "south"));
		assertEquals(-1, user.AddCapability("IOR:00", "maps", "south"));
		assertEquals(1, user.GetCapabilities("maps").length);
	}

	@Test
	public void userInfo() {
		user.SetUserInfo(new UserInfo(8));
		assertEquals(8, user.GetUserInfo().m_userId);
		assertEquals(8, user.GetUserId());
		// Restores id 7, which startPrintsIorThatNarrowsToISession expects, because test order is
		// not fixed.
		user.SetUserInfo(new UserInfo(7));
	}

	@Test
	public void movieSendsTicksToRegisteredApplicationsAndStatusToManager() throws Exception {
		ExpApplicationRef manager = App(), app = App();
		StringHolder ior = new StringHolder();
		// The movie IOR comes back through the holder; status messages go to the manager mailbox
		// and ticks go to the app mailbox.
		assertEquals(0, su.CreateMovie(new MovieProperties(10f, manager), ior));
		IMovie movie = (IMovie) CMediatore.GetComponent(ior.value);
		assertEquals(0, movie.RegisterOnMovie(new MovieRegistration(app, new MovieExtremes(100, 130, 10))));
		movie.Play();
		Thread.sleep(2000);
		movie.Stop();
		List<Integer> ticks = MovieTicks(app, 0);
		// Two seconds at 10 Hz should reach every point of the 100 to 130 grid with step 10, and
		// nothing off it.
		assertTrue(ticks.containsAll(Arrays.asList(100, 110, 120, 130)));
		assertTrue(ticks.stream().allMatch(t -> t >= 100 && t <= 130 && t % 10 == 0));
		assertTrue(Mail(app).stream().allMatch(m -> ((ExpMessageForMovieTick) m).m_movieIOR.equals(ior.value)));
		List<Message> status = Mail(manager);
		assertFalse(status.isEmpty());
		// Each status message wraps a MovieStatus that names this movie.
		assertTrue(status.stream().allMatch(m -> m.m_id == ExpMessageId.ModifyMovieStatus.GetId()
				&& ((MovieStatus) ((ExpMessageWithSerializable) m).m_object).m_movieIOR.equals(ior.value)));

		// la stessa applicazione: nuovi estremi, non una seconda registrazione
		movie.RegisterOnMovie(new MovieRegistration(new ExpApplicationRef(app.m_machine, app.m_procId), new MovieExtremes(200, 220, 10)));
		int seen = Mail(app).size();
		movie.Play();
		Thread.sleep(1500);
		movie.Stop();
		// This pause lets writes still in flight after Stop land before the mailbox is read.
		Thread.sleep(300);
		ticks = MovieTicks(app, seen);
		assertFalse(ticks.isEmpty());
		assertTrue(ticks.toString(), ticks.stream().allMatch(t -> t >= 200));

		movie.DeRegisterOnMovie(new ExpApplicationRef(app.m_machine, app.m_procId));
		seen = Mail(app).size();
		movie.Play();
		Thread.sleep(1000);
		// A full second of play with no new file shows that the application was removed entirely.
		assertEquals(seen, Mail(app).size());
	}

	@Test
	public void movieControls() throws Exception {
		ExpApplicationRef app = App();
		StringHolder ior = new StringHolder();
		// Here app is the manager, so status messages go to its mailbox and the viewer's mailbox
		// holds only ticks, as MovieTicks requires.
		su.CreateMovie(new MovieProperties(20f, app), ior);
		IMovie movie = (IMovie) CMediatore.GetComponent(ior.value);
		assertEquals(0, movie.SetMovieFrequency(10f));
		assertEquals(10f, movie.GetFrequency(), 0f);
		ExpApplicationRef viewer = App();
		movie.RegisterOnMovie(new MovieRegistration(viewer, new MovieExtremes(100, 120, 10)));
		ExpApplicationRef other = App(); // si deregistra con estremi vuoti
		movie.RegisterOnMovie(new MovieRegistration(other, new MovieExtremes(100, 120, 10)));
		int seen = Mail(viewer).size();
		// Step 0 and end -1 make these extremes empty; the viewer is expected to receive exactly
		// one tick, at 100, as a result.
		movie.RegisterOnMovie(new MovieRegistration(other, MovieExtremesTools.GetEmptyExtremes()));
		assertEquals(Arrays.asList(100), MovieTicks(viewer, seen));
		seen = Mail(viewer).size();
		movie.GotoEnd();
		movie.PreviousStep();
		movie.NextStep();
		movie.GotoBegin();
		// Each control sends one tick: the end 120, back a step to 110, forward to 120, then the
		// begin 100.
		assertEquals(Arrays.asList(120, 110, 120, 100), MovieTicks(viewer, seen));

		movie.SetLoop(false);
		seen = Mail(viewer).size();
		movie.Play();
		Thread.sleep(1500);
		// Without loop, play from 100 stops after 120; 1.5 s at 10 Hz would leave room for more
		// ticks if it wrapped.
		assertEquals(Arrays.asList(100, 110, 120), MovieTicks(viewer, seen));

		movie.SetCycleExtremes(100, 110);
		movie.SetCycle(true);
		movie.GotoBegin();
		seen = Mail(viewer).size();
		movie.Play();
		Thread.sleep(1500);
		movie.Stop();
		List<Integer> ticks = MovieTicks(viewer, seen);
		assertTrue(ticks.containsAll(Arrays.asList(100, 110)));
		// Cycling keeps play within 100 to 110, so 1.5 s at 10 Hz repeats both points and nothing
		// above.
		assertTrue(ticks.toString(), ticks.stream().allMatch(t -> t <= 110));
	}

	@Test
	public void addExtremesCoversBothGrids() {
		MovieExtremes dst = new MovieExtremes(100, 150, 15);
		MovieExtremesTools.AddExtremes(new MovieExtremes(105, 200, 10), dst);
		// gcd(10, 15) is 5 and the starts differ by 5, so the step is 5; 100 and 200 are the outer
		// bounds.
		assertEquals(Arrays.asList(100, 200, 5), Arrays.asList(dst.m_beginTime, dst.m_endTime, dst.m_step));
		MovieExtremesTools.AddExtremes(MovieExtremesTools.GetEmptyExtremes(), dst);
		// The empty source has step 0, so AddExtremes returns early and dst is unchanged.
		assertEquals(Arrays.asList(100, 200, 5), Arrays.asList(dst.m_beginTime, dst.m_endTime, dst.m_step));
		// An end of 90 before the begin of 100 makes the extremes empty even with a positive step.
		assertTrue(MovieExtremesTools.IsEmpty(new MovieExtremes(100, 90, 10)));
	}
}
