/*
 * Generates four-character image captchas from a 56-symbol alphabet and remembers the last code
 * drawn, through one lazily created shared instance. createBitmap must run before getCode returns
 * anything but null, and each call replaces the code.
 */
package com.daldalia.huohupubnet.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码：每次 createBitmap 随机生成一个验证码并画进图片，
 * getCode 返回最后一次画出的验证码（调用处用 equalsIgnoreCase 比较，不分大小写）。
 */
public class CaptchaProvider {
    //去掉容易看混的 0 O o 1 I l
    private static final char[] CHARS = "23456789abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 120;
    private static final int HEIGHT = 48;
    private static final int FONT_SIZE = 32;
    private static final int LINE_COUNT = 3;

    private static CaptchaProvider instance;

    private final Random random = new Random();
    private String code;

    public static CaptchaProvider getInstance() {
        if (instance == null) {
            instance = new CaptchaProvider();
        }
        return instance;
    }

    //生成新的验证码图片
    public Bitmap createBitmap() {
        // The code is replaced first, so getCode matches the image just returned.
        code = createCode();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextSize(FONT_SIZE);
        // Splits the 120-pixel width into five slots of 24 pixels, leaving one slot spare for
        // jitter and margins.
        int step = WIDTH / (CODE_LENGTH + 1);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomColor());
            // Skew falls between -0.5 and 0.5, tilting each character its own way.
            paint.setTextSkewX(random.nextFloat() - 0.5f);
            // Character i starts at 12 + 24i plus 0 to 7 pixels of jitter, so the first lands at x
            // 12 to 19 and the last at 84 to 91; the baseline y is 32 to 47, keeping 32-pixel
            // glyphs inside the 48-pixel height.
            canvas.drawText(String.valueOf(code.charAt(i)), step / 2 + i * step + random.nextInt(step / 3),
                    FONT_SIZE + random.nextInt(HEIGHT - FONT_SIZE), paint);
        }
        //干扰线
        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    //最后一次生成的验证码
    public String getCode() {
        return code;
    }

    private String createCode() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            builder.append(CHARS[random.nextInt(CHARS.length)]);
        }
        return builder.toString();
    }

    private int randomColor() {
        // Each channel stays below 160, so text and lines are always darker than the white
        // background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
