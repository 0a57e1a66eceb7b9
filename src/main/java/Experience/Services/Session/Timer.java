/*
 * Time source advanced by a Quartz. Each Tick moves m_timestamp forward by one period derived from
 * the properties' frequency. It then tells every ITimerListener either a tick, while the timestamp
 * is inside the begin–end window, or the single end-reached event. Construction and setProperties
 * reset the timestamp to the begin time, and Sync copies another timer's timestamp. Start and
 * Stop, also reached through SetEnabled, announce the current timestamp to the listeners.
 */
package Experience.Services.Session;

import Experience.Corba.StructuresDefinition.TimerProperties;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.ITimerListener;
import Experience.Lib.TimeMode;

import java.util.Vector;

/** Un end Time non positivo assume il significato di +inf. */
public
class Timer
  implements IQuartzListener
{
  private boolean m_enabled;
  private long m_timestamp;

  /**
   * Listeners are notified in the order they were added; duplicates are kept and notified once per
   * entry.
   */
  private Vector<ITimerListener> m_oTimerListenerCollection = new Vector<ITimerListener>();

  /**
   * Stored by reference, so the setters below change the same object the caller passed in.
   */
  public TimerProperties m_properties; // TODO: private con accessor
  private TimeMode m_eTimeMode;

  public Timer(TimerProperties properties)
    throws ExpException
  {
    if (properties == null) {
      throw new ExpException("Timer.Timer: properties == null");
    }
    m_properties = properties;
    // The first Tick therefore reports beginTime plus one period.
    m_timestamp = m_properties.m_beginTime;
  }

  public void SetEnabled(boolean enabled)
  {
    m_enabled = enabled;
    if (m_enabled) {
      Start();
    } else {
      Stop();
    }
  }

  public void SetBeginTime(long t)
    throws ExpException
  {
    if (m_properties == null) {
      throw new ExpException("Timer.SetBeginTime: m_properties == null");
    }
    // Only the stored property changes; m_timestamp keeps its current value until setProperties
    // resets it.
    m_properties.m_beginTime = t;
  }

  public void SetEndTime(long t)
    throws ExpException
  {
    if (m_properties == null) {
      throw new ExpException("Timer.SetEndTime: m_properties == null");
    }
    m_properties.m_endTime = t;
  }

  public void SetCyclical(boolean flag)
    throws ExpException
  {
    if (m_properties == null) {
      throw new ExpException("Timer.SetCyclical: m_properties == null");
    }
    m_properties.m_cyclical = flag;
  }

  public void SetFrequency(float freq)
    throws ExpException
  {
    if (m_properties == null) {
      throw new ExpException("Timer.SetFrequency: m_properties == null");
    }
    // Takes effect at the next Tick, which recomputes the period from this value.
    m_properties.m_frequency = freq;
  }

  public void Sync(Timer timer) // TODO: + Sync(String timerID)
    throws ExpException
  {
    if (timer == null) {
      throw new ExpException("Timer.Sync: timer == null");
    }
    // Only the timestamp is copied; this timer keeps its own begin, end and frequency.
    m_timestamp = timer.GetTimestamp();
  }

  public void AddTimerListener(ITimerListener listener)
    throws ExpException
  {
    if (listener == null) {
      throw new ExpException("Timer.AddTimerListener: listener == null");
    }
    m_oTimerListenerCollection.add(listener);
  }

  public void RemoveTimerListener(ITimerListener listener)
    throws ExpException
  {
    if (listener == null) {
      throw new ExpException("Timer.RemoveTimerListener: listener == null");
    }
    // Removes only the first entry equal to listener.
    m_oTimerListenerCollection.remove(listener);
  }

  public void Start()
  {
    for (int i = 0; i < m_oTimerListenerCollection.size(); i++) {
      m_oTimerListenerCollection.get(i).TimerStarted(m_timestamp);
    }
  }

  public void Stop()
  {
    for (int i = 0; i < m_oTimerListenerCollection.size(); i++) {
      m_oTimerListenerCollection.get(i).TimerStopped(m_timestamp);
    }
  }

  public long GetBeginTime()
  {
    return m_properties.m_beginTime;
  }

  public long GetEndTime()
  {
    return m_properties.m_endTime;
  }

  public long GetTimestamp()
  {
    return m_timestamp;
  }

  private void SendTickEvents()
  {
    for (int i = 0; i < m_oTimerListenerCollection.size(); i++) {
      m_oTimerListenerCollection.get(i).Tick(m_timestamp);
    }
  }

  private void EndReachedEvents()
  {
    for (int i = 0; i < m_oTimerListenerCollection.size(); i++) {
      m_oTimerListenerCollection.get(i).EndReached(m_timestamp);
    }
  }

  /**
   * Avanza <CODE>m_timestamp</CODE> di un periodo (1000 / frequenza ms)
   * e notifica ai listener il tick oppure il raggiungimento della fine.
   */
  public void Tick()
  {
    // At 4 Hz this gives (long)250.0 = 250 ms; at 3 Hz it gives 333 ms, truncated, so timestamps
    // fall slowly behind exact thirds of a second.
    long lPeriod = (long) (1 / m_properties.m_frequency * 1000);
    m_timestamp = m_timestamp + lPeriod;
    // With begin 0, end 1000 and 250 ms steps, ticks go out at 250, 500 and 750; both bounds are
    // exclusive. After the end step, later Ticks still advance m_timestamp but send nothing.
    if (m_properties.m_endTime > 0) {
      if (m_properties.m_beginTime < m_timestamp && m_timestamp < m_properties.m_endTime) {
        SendTickEvents();
      } else if (m_timestamp >= m_properties.m_endTime && m_timestamp - lPeriod < m_properties.m_endTime) {
        // Fires once, on the step that reaches or passes m_endTime. With begin 0 and end 1000, a
        // 250 ms step fires it at 1000, a 333 ms step at 1332.
        EndReachedEvents();
      }
    } else {
      // Verifico che sia stato superato il t inizio
      if (m_properties.m_beginTime < m_timestamp) {
        // With no end, ticks start on the first step strictly past beginTime and continue
        // indefinitely.
        SendTickEvents();
      }
    }
  }

  public float GetFrequency()
  {
    return m_properties.m_frequency;
  }

  public void SetTimeMode(TimeMode timeMode)
  {
    m_eTimeMode = timeMode;
  }

  public TimeMode GetTimeMode()
  {
    return m_eTimeMode;
  }

  public void setProperties(TimerProperties properties)
  {
    m_properties = properties;
    m_timestamp = m_properties.m_beginTime;
  }
}
