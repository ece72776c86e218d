// Stand-in for the request/download client's JSON reply listener (as the app calls it
// `c.b.f.g_2`): a(JSONObject) on success, a(c.b.d.a_2) on error, both on the main thread.
package c.b.f;

import org.json.JSONObject;

public interface g_2 {
    void a(JSONObject response);

    void a(c.b.d.a_2 error);
}
