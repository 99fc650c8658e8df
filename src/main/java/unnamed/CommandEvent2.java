/*
 * Final AppEvent subtype that passes its type code and payload straight through.
 */
package unnamed;

public final class CommandEvent2 extends AppEvent {
   public CommandEvent2(int type, Object payload) {
      super(type, payload);
   }
}
