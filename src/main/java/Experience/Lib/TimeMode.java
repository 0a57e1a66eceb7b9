package Experience.Lib;

import Experience.Lib.Exceptions.ExpException;

/** Modalita' temporale di un timer: il valore intero e' l'ordinale. */
public enum TimeMode {
	RealTime, Historical;

	public static TimeMode fromInt(int i) throws ExpException {
		if (i < 0 || i >= values().length)
			throw new ExpException("TimeMode.fromInt: nessuna modalita' per " + i);
		return values()[i];
	}
}
