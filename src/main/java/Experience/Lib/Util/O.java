package Experience.Lib.Util;

/** Log su standard output, una riga per voce. */
public class O {
	public static void log(String s) {
		System.out.println(s);
	}

	public static void log(Exception e) {
		System.out.println(e);
	}
}
