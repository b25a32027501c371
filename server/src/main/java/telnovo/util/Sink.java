/*
 * Receives objects one at a time through take, then a finished signal.
 */
package telnovo.util;

/** Consumidor de dados. */
public interface Sink
{
    public void take(Object object);

    public void finished();

    public boolean isFinished();
}
