/*
 * Stores user permissions as tab-separated lines in a text file under the application home and
 * reads them back. Assigning appends a line only when an identical one is absent, so repeats leave
 * one entry. Lookups reread the whole file on each call and keep the lines matching both user id
 * and group.
 */
package Experience.Lib.API;

import Experience.Corba.StructuresDefinition.Capability;
import Experience.Lib.Exceptions.ExpException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Permessi degli utenti nel file di testo <home>/auths: una riga "uid TAB gruppo TAB risorsa" per permesso. */
public class CAuths {
	/**
	 * synchronized makes the read-check-append one step within this JVM, so two concurrent calls
	 * cannot both add the same line.
	 */
	public static synchronized int AssignCapabilityToUser(int uid, String group, String resourceId) throws ExpException {
		String line = uid + "\t" + group + "\t" + resourceId;
		if (!Lines().contains(line))
			try {
				Files.writeString(File(), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new ExpException("CAuths.AssignCapabilityToUser: " + e);
			}
		return 0;
	}

	public static Capability[] GetUserCapabilities(int uid, String group) throws ExpException {
		List<Capability> capabilities = new ArrayList<Capability>();
		for (String line : Lines()) {
			// A limit of 3 keeps any further tabs inside the resource id; shorter lines fail the
			// length check and are skipped.
			String[] fields = line.split("\t", 3);
			if (fields.length == 3 && fields[0].equals(String.valueOf(uid)) && fields[1].equals(group))
				capabilities.add(new Capability(group, fields[2]));
		}
		return capabilities.toArray(new Capability[0]);
	}

	private static List<String> Lines() throws ExpException {
		try {
			return Files.exists(File()) ? Files.readAllLines(File()) : new ArrayList<String>();
		} catch (IOException e) {
			throw new ExpException("CAuths: " + e);
		}
	}

	private static Path File() {
		return ExpApplication.Home().resolve("auths");
	}
}
