// Stand-in for the request/download client's download listener (as the app calls it
// `c.b.f.d_2`): a() when the file is complete, a(c.b.d.a_2) on error (the app's listeners do not
// override it, so it does nothing unless overridden).
package c.b.f;

public interface d_2 {
    void a();

    default void a(c.b.d.a_2 error) {
    }
}
