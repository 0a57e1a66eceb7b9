/*
 * Drives several listeners from one Swing timer whose delay is 1000 / frequency ms, truncated to
 * whole milliseconds. Each listener has a countdown at the same index in m_oTimerTicks, so the two
 * vectors are always added to and removed from together. On every Swing timer event,
 * ProcessTimerEvent walks the listeners in insertion order and calls Tick on those whose countdown
 * has run out.
 */
package Experience.Services.Session;

import Experience.Lib.Exceptions.ExpException;

import java.awt.event.ActionEvent;
import java.util.Vector;

public
class Quartz
  implements java.awt.event.ActionListener
{
  private float m_frequency; // freq <= 1000
  private javax.swing.Timer m_oSystemTimer;

  private Vector<Integer> m_oTimerTicks = new Vector<Integer>();
  private Vector<IQuartzListener> m_oQuartzListnersCollection = new Vector<IQuartzListener>();

  public Quartz(float frequency) throws ExpException
  {
    if (frequency > 1000) {
      throw new ExpException("Quartz.Quartz: frequency deve essere <= 1000");
    }
    m_frequency = frequency;
    // Creo il timer
    int iDelay = (int)(1000 * (1 / frequency));
    m_oSystemTimer = new javax.swing.Timer(iDelay, this);
  }

  public void AddQuartzListner(IQuartzListener listner) throws ExpException
  {
    if (listner == null) {
      throw new ExpException("Quartz.AddQuartzListner: listner == null");
    }
    m_oQuartzListnersCollection.add(listner);
    // A 100 Hz quartz with a 25 Hz listener stores 4. A 30 Hz listener gets (int)3.33 = 3, so it
    // actually runs at about 33 Hz.
    m_oTimerTicks.add((int)(m_frequency / listner.GetFrequency()));
  }

  public void RemoveQuartzListner(IQuartzListener listner) throws ExpException
  {
    if (listner == null) {
      throw new ExpException("Quartz.RemoveQuartzListner: listner == null");
    }
    IQuartzListener oListener;
    for (int i = 0; i < m_oQuartzListnersCollection.size(); i++) {
      oListener = m_oQuartzListnersCollection.get(i);
      // Matches by identity and removes every occurrence; i-- re-checks the index that the next
      // entry has slid into.
      if (oListener == listner) {
        m_oQuartzListnersCollection.remove(i);
        m_oTimerTicks.remove(i);
        i--;
      }
    }
  }

  public void Start()
  {
    m_oSystemTimer.start();
  }

  public void Stop()
  {
    m_oSystemTimer.stop();
  }

  public float GetFrequency()
  {
    return m_frequency;
  }

  /**
   * A listener fires when its countdown reaches 1 (at once for a ratio below 1) and is then
   * reloaded. A ratio of 4 counts 4, 3, 2, 1, so it fires every 4th quartz tick.
   */
  private void ProcessTimerEvent()
  {
    int iTick;
    IQuartzListener oListner;
    for (int i = 0; i < m_oQuartzListnersCollection.size(); i++) {
      oListner = m_oQuartzListnersCollection.get(i);
      if (m_oTimerTicks.size() > 0) {
        iTick = m_oTimerTicks.get(i);
        if (iTick <= 1) {
          oListner.Tick();
          iTick = (int)(m_frequency / oListner.GetFrequency());
        } else {
          iTick--;
        }
        m_oTimerTicks.remove(i);
        m_oTimerTicks.insertElementAt(iTick, i);
      }
    }
  }

  /**
   * Swing calls this on its event-dispatch thread, so every listener's Tick runs there.
   */
  public void actionPerformed(ActionEvent event)
  {
    ProcessTimerEvent();
  }
}
