package Experience.Services.Session;

import Experience.Lib.API.CMediatore;
import Experience.Lib.API.CProcesses;

/**
 * Avvio del servizio di sessione: l'id utente da args[0] (-1, la supersessione, se manca); stampa
 * l'IOR della sessione su una riga di standard output e serve fino alla terminazione.
 */
public class SessionService {
	public static void main(String[] args) throws Exception {
		int uid = args.length > 0 ? Integer.parseInt(args[0]) : -1;
		String ior = CMediatore.PublishService(new CSession(CProcesses.MyRef, uid), CSession.class.getName());
		System.out.println(ior);
		Thread.currentThread().join();
	}
}
