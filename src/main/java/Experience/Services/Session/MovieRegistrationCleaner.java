/*
 * Background thread that blocks until the given application's process ends, then removes that
 * application's registration from the movie; nothing happens until start is called.
 */
package Experience.Services.Session;

import Experience.Corba.StructuresDefinition.ExpApplicationRef;
import Experience.Lib.API.ExpApplication;

public
class MovieRegistrationCleaner
  extends Thread
{
  private CMovie m_oMovie;
  private ExpApplicationRef m_oAppRef;

  public MovieRegistrationCleaner(CMovie movie, ExpApplicationRef appRef)
  {
    m_oMovie = movie;
    m_oAppRef = appRef;
  }

  public void run()
  {
    ExpApplication.WaitForProcessTermination(m_oAppRef);
    m_oMovie.DeRegisterOnMovie(m_oAppRef);
  }
}
