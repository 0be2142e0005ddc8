// Stand-in for the platform's transaction helper: requiresNew() opens a transaction on the one H2
// connection (a savepoint when a transaction is already running) that its handle ends.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
