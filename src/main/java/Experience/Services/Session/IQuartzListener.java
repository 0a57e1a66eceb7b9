/*
 * Callbacks that Quartz drives: Tick is called at about the rate GetFrequency reports.
 */
package Experience.Services.Session;

public
interface IQuartzListener {
  void Tick();

  float GetFrequency();
}
