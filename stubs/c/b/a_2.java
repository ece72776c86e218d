// Stand-in for the request/download client's entry point (AndroidNetworking, as the app calls it
// `c.b.a_2`): a(url) starts a POST request builder, a(url, dir, file) a download builder.
package c.b;

public class a_2 {
    public static c.b.b.b_2.k a(String url) {
        return new c.b.b.b_2.k(url);
    }

    public static c.b.b.b_2.j a(String url, String dirPath, String fileName) {
        return new c.b.b.b_2.j(url, dirPath, fileName);
    }
}
