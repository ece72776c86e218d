// Stand-in for the request/download client's error (ANError, as the app calls it `c.b.d.a_2`):
// the failure handed to the error callbacks.
package c.b.d;

/**
 * Only a message or cause here; ANError also carries the HTTP error code, body and detail.
 */
public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}
