// Stand-in for the request/download client's request (ANRequest, as the app calls it
// `c.b.b.b_2`, with its builders `k` for POST and `j` for downloads). Real HTTP through okhttp3:
// a POST sends the body parameters as a form and hands the reply, parsed as JSON, to a c.b.f.g_2;
// a download GETs the url with the parameters as query parameters, writes dir/fileName and
// reports progress (c.b.f.e_2) and completion or error (c.b.f.d_2). Each request runs on its own
// worker thread; every callback is delivered on the Android main thread.
package c.b.b;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class b_2 {
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object tag;
    private f_2 priority = f_2.MEDIUM;
    private OkHttpClient client;
    private c.b.f.e_2 progressListener;

    /** POST request builder: body parameters (null sent empty), tag, priority. */
    public static class k {
        final b_2 request;

        public k(String url) {
            this(new b_2(url, null, null));
        }

        k(b_2 request) {
            this.request = request;
        }

        public k a(String key, String value) {
            request.params.put(key, value == null ? "" : value);
            return this;
        }

        public k a(Object tag) {
            request.tag = tag;
            return this;
        }

        public k a(f_2 priority) {
            request.priority = priority;
            return this;
        }

        public b_2 a() {
            return request;
        }
    }

    /** Download builder: as k, but the parameters go in the query; takes the okhttp client. */
    public static class j extends k {
        public j(String url, String dirPath, String fileName) {
            super(new b_2(url, dirPath, fileName));
        }

        public j a(OkHttpClient client) {
            request.client = client;
            return this;
        }
    }

    private b_2(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /** Sends the request and hands the reply, parsed as a JSON object, to the listener. */
    public void a(c.b.f.g_2 listener) {
        execute(() -> {
            try (Response response = call()) {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    throw new c.b.d.a_2("HTTP " + response.code() + " from " + url);
                }
                if (body.startsWith("\uFEFF")) {
                    body = body.substring(1);
                }
                JSONObject json = new JSONObject(body.trim());
                post(() -> listener.a(json));
            } catch (Exception e) {
                c.b.d.a_2 error = e instanceof c.b.d.a_2 ? (c.b.d.a_2) e : new c.b.d.a_2(e);
                post(() -> listener.a(error));
            }
        });
    }

    /** Sets the listener told of the download's progress. */
    public b_2 a(c.b.f.e_2 listener) {
        progressListener = listener;
        return this;
    }

    /** Starts the download into dirPath/fileName. */
    public void a(c.b.f.d_2 listener) {
        execute(() -> {
            File file = new File(dirPath, fileName);
            try (Response response = call()) {
                if (!response.isSuccessful()) {
                    throw new c.b.d.a_2("HTTP " + response.code() + " from " + url);
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                long done = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int got; (got = in.read(buf)) != -1; ) {
                        out.write(buf, 0, got);
                        done += got;
                        c.b.f.e_2 progress = progressListener;
                        if (progress != null) {
                            long sofar = done;
                            post(() -> progress.onProgress(sofar, total));
                        }
                    }
                }
                post(listener::a);
            } catch (Exception e) {
                file.delete();
                c.b.d.a_2 error = e instanceof c.b.d.a_2 ? (c.b.d.a_2) e : new c.b.d.a_2(e);
                post(() -> listener.a(error));
            }
        });
    }

    private Response call() throws IOException {
        // The tag here only labels the okhttp request and the thread name; the library also lets
        // requests be cancelled by tag.
        Request.Builder request = new Request.Builder().tag(tag);
        if (fileName == null) {
            FormBody.Builder form = new FormBody.Builder();
            params.forEach(form::add);
            request.url(url).post(form.build());
        } else {
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            params.forEach(query::addQueryParameter);
            request.url(query.build()).get();
        }
        return (client != null ? client : DEFAULT_CLIENT).newCall(request.build()).execute();
    }

    private void execute(Runnable work) {
        Thread worker = new Thread(work, "c.b-" + (tag == null ? "request" : tag));
        // Priority here only sets this thread's priority. The library instead orders requests by
        // it on a shared executor rather than starting a thread each.
        worker.setPriority(priority == f_2.HIGH ? Thread.NORM_PRIORITY + 2 : Thread.NORM_PRIORITY);
        worker.setDaemon(true);
        worker.start();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
