// Stand-in for the SMS SDK (cn.smssdk.SMSSDK). Nothing is sent: getVerificationCode keeps a new
// random 4-6 digit code for the number (a test reads it with getSentCode), submitVerificationCode
// checks it (the code stays valid until a new one is sent). Results go to every registered
// handler, directly on the caller's thread.
package cn.smssdk;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    /** "Sends" a new code to the number; an empty number is an error. */
    public static void getVerificationCode(String country, String phone) {
        // The country is ignored, so one code per trimmed number serves every country; the SDK
        // sends to the number within that country.
        if (phone == null || phone.trim().isEmpty()) {
            notify(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                    new IllegalArgumentException("no phone number"));
            return;
        }
        int digits = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        codes.put(phone.trim(), code.toString());
        notify(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    /** Checks the code against the one last sent to the number (the country is not checked). */
    public static void submitVerificationCode(String country, String phone, String code) {
        String sent = phone == null ? null : codes.get(phone.trim());
        if (sent != null && code != null && sent.equals(code.trim())) {
            notify(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        } else {
            notify(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalStateException(
                    sent == null ? "no code was sent to " + phone : "wrong verification code"));
        }
    }

    /** For tests: the code last sent to the number, or null. */
    public static String getSentCode(String phone) {
        return phone == null ? null : codes.get(phone.trim());
    }

    private static void notify(int event, int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(event, result, data);
        }
    }
}
