// Stand-in for the SMS SDK's event handler (cn.smssdk.EventHandler): told of every SMS event.
package cn.smssdk;

public abstract class EventHandler {
    /**
     * event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR; data: null on
     * success, the Throwable on error.
     */
    public abstract void afterEvent(int event, int result, Object data);
}
