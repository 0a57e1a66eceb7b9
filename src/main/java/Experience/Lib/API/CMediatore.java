package Experience.Lib.API;

import Experience.Corba.ExpService.IExpService;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/** L'ORB e il RootPOA del processo, creati alla prima richiesta. */
public class CMediatore {
	private static ORB m_orb;
	private static POA m_rootPOA;

	private static synchronized ORB Orb() throws Exception {
		if (m_orb == null) {
			// senza questa proprieta' l'ORB GlassFish non parte su Java 17
			System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
			m_orb = ORB.init(new String[0], null);
			m_rootPOA = POAHelper.narrow(m_orb.resolve_initial_references("RootPOA"));
			m_rootPOA.the_POAManager().activate();
		}
		return m_orb;
	}

	/** Attiva il servant e ne restituisce l'IOR. */
	public static String PublishService(Servant servant, String name) throws ExpException {
		try {
			ORB orb = Orb();
			String ior = orb.object_to_string(m_rootPOA.servant_to_reference(servant));
			O.log("CMediatore.PublishService: pubblicato " + name);
			return ior;
		} catch (Exception e) {
			throw new ExpException("CMediatore.PublishService: " + e);
		}
	}

	/** L'oggetto dell'IOR, ristretto all'interfaccia che l'IOR nomina; null se l'IOR non si legge. */
	public static IExpService GetComponent(String ior) {
		try {
			org.omg.CORBA.Object obj = Orb().string_to_object(ior);
			String typeId = ((org.omg.CORBA.portable.ObjectImpl) obj)._ids()[0];
			String helper = typeId.substring(4, typeId.lastIndexOf(':')).replace('/', '.') + "Helper";
			return (IExpService) Class.forName(helper).getMethod("narrow", org.omg.CORBA.Object.class).invoke(null, obj);
		} catch (Exception e) {
			O.log(e);
			return null;
		}
	}
}
