/*
 * Copies a handle's owner into another handle as a new reference object, so the two handles do not
 * share it.
 */
package Experience.Lib;

import Experience.Corba.StructuresDefinition.CSorgenteHandle;
import Experience.Corba.StructuresDefinition.ExpApplicationRef;

public class CSorgenteManager {
	public static void CopyHandle(CSorgenteHandle src, CSorgenteHandle dst) {
		dst.m_owner = new ExpApplicationRef(src.m_owner.m_machine, src.m_owner.m_procId);
	}
}
