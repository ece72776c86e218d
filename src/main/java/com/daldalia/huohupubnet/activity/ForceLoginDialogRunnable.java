/*
 * Builds and shows the dialog that appears when login succeeds but the reply flags the connection
 * limit (exceedsim "1"). Cancel keeps the user on the login screen; force goes on into the app.
 */
package com.daldalia.huohupubnet.activity;

import androidx.appcompat.app.AlertDialog;

import com.daldalia.huohupubnet.R;

class ForceLoginDialogRunnable implements Runnable {
    final LoginResultRunnable resultRunnable;

    ForceLoginDialogRunnable(LoginResultRunnable resultRunnable) {
        this.resultRunnable = resultRunnable;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(resultRunnable.clickListener.activity);
        AlertDialog alertDialog = builder.create();
        alertDialog.setIcon(R.mipmap.ic_launcher);
        // Touches outside the dialog don't close it, so the user must pick a button or press back.
        // Any way of closing it resets the label through the dismiss listener.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle("登录提醒: ");
        alertDialog.setMessage("连接数已满，请先断开其他终端后再试，也可新增购买后再连接；如是异常卡线请稍等几分钟后再试；强制登陆可能无法连接成功。");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消登录", new CancelLoginClickListener(this));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "强制登录", new ForceLoginClickListener(this));
        alertDialog.setOnDismissListener(new ForceLoginDismissListener(this));
        alertDialog.show();
    }
}
