/*
 * Checked exception whose message text carries a numeric engine error code.
 */
package fi.jalravia.myway;

public final class EngineException extends Exception {
    public EngineException( String msg ) {
        super( msg );
    }
}
