/*
 * Declares a single dispose() hook for implementing types to provide.
 */
package core.valtaren.com.imagezoom;

public interface IDisposable {
    public void dispose();
}
