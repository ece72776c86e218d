/*
 * Counts down on a login button, showing the remaining seconds on each tick, and when time runs
 * out it sets the text and clicks the button.
 */
package com.daldalia.huohupubnet.util;

import android.os.CountDownTimer;
import android.widget.Button;

public class LoginCountDownTimer extends CountDownTimer{

    private Button button;
    public LoginCountDownTimer(Button button, long millisInFuture, long countDownInterval){
        super(millisInFuture, countDownInterval);
        this.button = button;
    }
    @Override
    public void onTick(long millisUntilFinished){
        // Integer division truncates, so 4999 ms left shows 4 seconds.
        String laststr = "( " + millisUntilFinished/1000 + "秒 ) 登  录";
        button.setText(laststr);
    }
    @Override
    public void onFinish() {
        button.setText("正在登录");
        button.performClick();
    }
}
