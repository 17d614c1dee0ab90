/*
 * Draws a scrolling zigzag waveform from a MediaRecorder's amplitude. startAnimating() runs a
 * Timer every 50 ms, and its task posts work to the UI thread. There the 40-slot meter array is
 * shifted left by two, the latest getMaxAmplitude() reading is written into the last two slots,
 * and the view is redrawn. onDraw() paints only while a recorder is attached, so stopAnimating()
 * both cancels the timer and blanks the view.
 */
package com.valrenex.tokknox.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AudioWaveView extends View {

    private Paint paint;
    private MediaRecorder recorder;
    private int waveColor;
    private Timer timer;
    private Random random = new Random();

    public AudioWaveView(Context context) {
        super(context);
        init();
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Index 0 holds the oldest reading and index 39 the newest. Each tick fills two slots, so the
     * array spans 20 ticks, about one second at 50 ms.
     */
    private int[] soundMeters = new int[40];

    protected void init() {
        clearMeter();
        waveColor = Color.RED;
        paint = new Paint();
        paint.setColor(waveColor);
    }

    public void setWaveColor(int waveColor) {
        this.waveColor = waveColor;
        paint.setColor(waveColor);
    }

    public int getWaveColor() {
        return waveColor;
    }

    public void startAnimating(MediaRecorder recorder) {
        // Passing the recorder that is already attached does nothing, so repeated calls do not
        // stack timers.
        if (this.recorder != recorder) {
            stopAnimating();
            this.recorder = recorder;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread must not touch the view, so the update and invalidate() run
                    // on the UI thread through post(). The null check drops ticks that arrive
                    // after stopAnimating().
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (AudioWaveView.this.recorder != null) {
                                shiftSoundMeterLeft();
                                shiftSoundMeterLeft();
                                int amplitude = AudioWaveView.this.recorder
                                        .getMaxAmplitude();
                                soundMeters[soundMeters.length - 1] = amplitude;
                                soundMeters[soundMeters.length - 2] = amplitude;
                                invalidate();
                            }
                        }
                    });
                }
            }, 0, 50);
        }
    }

    public void stopAnimating() {
        if (recorder != null) {
            timer.cancel();
            timer = null;
            recorder = null;
            invalidate();
        }
    }

    private void shiftSoundMeterLeft() {
        for (int i = 0; i < soundMeters.length - 1; i++) {
            soundMeters[i] = soundMeters[i + 1];
        }
    }

    private void clearMeter() {
        for (int i = 0; i < soundMeters.length; i++) {
            // Each slot is set to -50, which draws as a flat line: |-50| * 50 / 32767 is 0 in
            // integer math, so a cleared meter shows only the random jitter.
            soundMeters[i] = -50;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recorder != null) {
            final int SOUND_METER_COUNT = soundMeters.length;
            final int HUD_SIZE = getWidth();
            final int centerY = getHeight() / 2 + 0;
            final int maxLengthOfWave = 32767;
            final int maxValueOfMeter = 50;
            final int factor = 2;
            int backGround = 0;
            float lastX = -50, lastY = -50;
            for (float i = SOUND_METER_COUNT - 1; i >= 0; i--) {
                int multiplier;
                if (((int) i % 2) == 0)
                    multiplier = 1;
                else
                    multiplier = -1;
                backGround = random.nextInt(10);
                // Uses integer math. A reading of 16384 gives 16384 * 50 / 32767 = 25, times 2 =
                // 50 px, plus 0 to 9 px of random noise. Even slots are offset below the centre
                // line and odd slots above it, which produces the zigzag.
                float y = ((Math.abs(soundMeters[(int) i]) * maxValueOfMeter
                        / maxLengthOfWave * factor) + backGround) * multiplier
                        + centerY;
                if (i == SOUND_METER_COUNT - 1) {
                    // Slot width is width / 40 by integer division. With a width of 400, the
                    // newest slot runs from x 400 to 397. Each older slot draws a connector from
                    // the previous point and then a 3 px flat step.
                    lastX = ((HUD_SIZE / SOUND_METER_COUNT) * i) + 10;
                    float nextX = ((HUD_SIZE / SOUND_METER_COUNT) * i) + 7;
                    canvas.drawLine(lastX, y, nextX, y, paint);
                    lastX = nextX;
                    lastY = y;
                } else {

                    float x = ((HUD_SIZE / SOUND_METER_COUNT) * i) + 10;
                    canvas.drawLine(lastX, lastY, x, y, paint);
                    lastX = ((HUD_SIZE / SOUND_METER_COUNT) * i) + 7;
                    canvas.drawLine(x, y, lastX, y, paint);
                    lastY = y;
                }
            }
        }
    }
}
