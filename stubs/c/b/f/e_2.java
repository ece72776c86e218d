// Stand-in for the request/download client's download progress listener (as the app calls it
// `c.b.f.e_2`): bytes written so far and the total (-1 when the server does not say).
package c.b.f;

public interface e_2 {
    void onProgress(long bytesDownloaded, long totalBytes);
}
