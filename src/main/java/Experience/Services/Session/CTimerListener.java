/*
 * Bridges a timer to a remote application. Each timer callback checks the matching event flag in
 * the stored TimerRegistration. If the flag is set, it sends an ExpMessageForTimerTick through
 * ExpApplication carrying this process's reference, the registrant's reference, its timer handle
 * and the event time. Events whose flag is off produce no message.
 */
package Experience.Services.Session;

import Experience.Corba.StructuresDefinition.TimerRegistration;
import Experience.Lib.API.CProcesses;
import Experience.Lib.API.ExpApplication;
import Experience.Lib.API.ExpMessageId;
import Experience.Lib.ITimerListener;
import Experience.Lib.Messages.Message.ExpMessageForTimerTick;

public
class CTimerListener
  implements ITimerListener
{
  private TimerRegistration m_registrationData;

  public CTimerListener(TimerRegistration data)
  {
    m_registrationData = data;
  }

  private void sendMessage(int msgId, long time)
  {
    // Any exception from building or sending the message is printed and dropped, so a failed
    // delivery never propagates back to the timer that called the listener.
    try {
      ExpMessageForTimerTick message =
        new ExpMessageForTimerTick(msgId, CProcesses.MyRef, m_registrationData.m_ref, m_registrationData.m_timerHandle, time);
      ExpApplication.SendMessage(message);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public
  TimerRegistration
  getRegistrationData()
  {
    return m_registrationData;
  }

  public void Tick(long time)
  {
    if (m_registrationData.m_tickEvent) {
      sendMessage(ExpMessageId.TimerTick.GetId(), time);
    }
  }

  public void EndReached(long time)
  {
    if (m_registrationData.m_endReachedEvent) {
      sendMessage(ExpMessageId.TimerEndReached.GetId(), time);
    }
  }

  public void TimerStarted(long time)
  {
    if (m_registrationData.m_timerStartEvent) {
      sendMessage(ExpMessageId.TimerStarted.GetId(), time);
    }
  }

  public void TimerStopped(long time)
  {
    if (m_registrationData.m_timerStopEvent) {
      sendMessage(ExpMessageId.TimerStopped.GetId(), time);
    }
  }
}
