package Experience.Lib;

import Experience.Corba.StructuresDefinition.MovieExtremes;

public class MovieExtremesTools {
	public static MovieExtremes GetEmptyExtremes() {
		return new MovieExtremes(0, -1, 0);
	}

	/** Vuoti: step non positivo o fine prima dell'inizio. */
	public static boolean IsEmpty(MovieExtremes e) {
		return e.m_step <= 0 || e.m_endTime < e.m_beginTime;
	}

	/**
	 * Allarga dst fino a coprire src; lo step diventa il massimo comune divisore dei due step e della
	 * distanza tra gli inizi, cosi' ogni istante delle due griglie cade sulla nuova.
	 */
	public static void AddExtremes(MovieExtremes src, MovieExtremes dst) {
		if (IsEmpty(src))
			return;
		int step = gcd(gcd(src.m_step, dst.m_step), Math.abs(src.m_beginTime - dst.m_beginTime));
		dst.m_beginTime = Math.min(src.m_beginTime, dst.m_beginTime);
		dst.m_endTime = Math.max(src.m_endTime, dst.m_endTime);
		dst.m_step = step;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
