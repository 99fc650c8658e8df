/*
 * Callback interface: an implementer receives an AppEvent through handle() and returns a boolean.
 */
package unnamed;

public abstract interface MessageHandler
{
  public abstract boolean handle(AppEvent paramAppEvent);
}
