/*
 * Counts down on a button: each tick disables the button and shows the whole seconds left, and
 * when time runs out it is enabled again with a resend label.
 */
package com.daldalia.huohupubnet.activity;

import android.os.CountDownTimer;
import android.widget.Button;

public class SendCodeTimer extends CountDownTimer {
    private Button button;

    /**
     * @param button 显示时间的按钮控件
     * @param millisInFuture 总共倒计时时长：单位是毫秒ms
     * @param countDownInterval 倒计时间隔时间：单位是毫秒ms
     */
    public SendCodeTimer(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // 倒计时期间禁用按钮并显示剩余秒数
        button.setEnabled(false);
        // Integer division drops the remainder, so 59500 ms left shows 59.
        String sec = (millisUntilFinished / 1000) + "秒后可重新发送";
        button.setText(sec);
    }
    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText("重新获取验证码");
    }
}
