package Experience.Lib.API;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Messages.Message;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Consegna dei messaggi: ogni applicazione ha una casella, la cartella
 * <home>/messages/<m_machine>/<m_procId>/, con un file per messaggio (serializzazione Java) il cui
 * nome, in ordine alfabetico, da' l'ordine di spedizione.
 */
public class ExpApplication {
	private static long m_lastSent;

	public static void SendMessage(Message message) throws ExpException {
		try {
			Path box = Home().resolve("messages").resolve(message.m_to.m_machine).resolve(message.m_to.m_procId);
			Files.createDirectories(box);
			String name;
			synchronized (ExpApplication.class) {
				m_lastSent = Math.max(m_lastSent + 1, System.currentTimeMillis() * 1000);
				name = String.format("%019d-%s", m_lastSent, CProcesses.MyRef.m_procId);
			}
			Path tmp = box.resolve(name + ".tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp))) {
				out.writeObject(message);
			}
			Files.move(tmp, box.resolve(name + ".msg"), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new ExpException("ExpApplication.SendMessage: " + e);
		}
	}

	/** Attende la fine del processo di questa macchina con pid ref.m_procId; subito se non c'e'. */
	public static void WaitForProcessTermination(ExpApplicationRef ref) {
		Optional<ProcessHandle> process;
		try {
			process = ProcessHandle.of(Long.parseLong(ref.m_procId));
		} catch (NumberFormatException e) {
			return;
		}
		process.ifPresent(p -> p.onExit().join());
	}

	static Path Home() {
		return new File(System.getProperty("Experience.home", ".")).toPath();
	}
}
