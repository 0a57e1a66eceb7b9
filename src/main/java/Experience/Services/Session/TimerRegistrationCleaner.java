/*
 * Background thread that waits for the given application's process to end, then asks the session
 * to deregister that application from the stored timer handle; it runs only once start is called.
 */
package Experience.Services.Session;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.ExpApplication;

public
class TimerRegistrationCleaner
  extends Thread
{
  private CSession m_oSession;
  private ExpApplicationRef m_oAppRef;
  private int m_iTimerHandle;

  public TimerRegistrationCleaner(CSession ses, ExpApplicationRef appRef, int iTimerHandle)
  {
    m_oSession = ses;
    m_oAppRef = appRef;
    m_iTimerHandle = iTimerHandle;
  }

  public void run()
  {
    ExpApplication.WaitForProcessTermination(m_oAppRef);
    m_oSession.DeRegisterOnTimer(m_iTimerHandle, m_oAppRef);
  }
}
