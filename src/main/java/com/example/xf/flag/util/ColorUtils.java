/*
 * Produces theme colors. One method maps the stored theme index to a color resource. The other
 * lightens or darkens a packed color by converting RGB to HSL, shifting lightness, and converting
 * back. Saturation and lightness are held on a 0 to 255 scale rather than 0 to 1, and hue is in
 * degrees. Alpha is not carried through, so the result is always opaque.
 */
package com.example.xf.flag.util;

import android.content.res.Resources;
import android.graphics.Color;

import com.example.xf.flag.R;
import com.example.xf.flag.activity.MyApplication;

public class ColorUtils {

    public static int getColorPrimary() {
        Resources res = MyApplication.getApplication().getResources();
        // selected_theme must be stored as an int from 0 to 7. Any other index throws
        // ArrayIndexOutOfBoundsException, and the cast relies on the "Int" branch of
        // getPreference.
        int selectedTheme = (int) CommonUtils.getPreference("selected_theme", "Int", 0);
        int[] colors = {R.color.colorPrimary, R.color.colorPrimary1, R.color.colorPrimary2,
                R.color.colorPrimary3, R.color.colorPrimary4, R.color.colorPrimary5,
                R.color.colorPrimary6, R.color.colorPrimary7};
        return res.getColor(colors[selectedTheme]);
    }

    /**
     * Only lightness changes. percent is added to L on a 0 to 255 scale rather than scaling it, so
     * +10 on a color with L 100 gives L 110; L stays within 0 to 255. Hue and saturation are kept.
     */
    public static int changeColorBrightness(int color, int percent) {
        double[] hsl_color = rgb2Hsl(color, percent);
        return hsl2RGB(hsl_color);
    }

    /**
     * Returns {hue from 0 to under 360, saturation 0 to 255, shifted lightness}. Example:
     * rgb(200,100,50) gives min 50, max 200 on red, diff 100-50=50, delta 150, sum 250, l 125, s
     * 255*150/250=153 and h 50*60/150=20.
     */
    private static double[] rgb2Hsl(int color, int percent) {
        double min = Color.red(color);
        if (Color.green(color) < min) {
            min = Color.green(color);
        }
        if (Color.blue(color) < min) {
            min = Color.blue(color);
        }
        double diff;
        double h = 0;
        // The comparisons are strict, so on a tie the earlier channel (red, then green) is taken
        // as the maximum and sets the hue base of 0, 120 or 240.
        double max = Color.red(color);
        diff = Color.green(color) - Color.blue(color);
        if (Color.green(color) > max) {
            max = Color.green(color);
            h = 120;
            diff = Color.blue(color) - Color.red(color);
        }
        if (Color.blue(color) > max) {
            max = Color.blue(color);
            h = 240;
            diff = Color.red(color) - Color.green(color);
        }
        double delta = max - min;
        double sum = max + min;
        double l = sum * 0.5;
        double s;
        // For a gray all channels are equal, so delta and diff are 0 and the hue step below yields
        // NaN. hsl2RGB never reads the hue when s is 0.
        if (delta == 0) {
            s = 0.0;
        } else if (l < 127.5) {
            s = 255 * delta / sum;
        } else {
            s = 255 * delta / (510 - sum);
        }
        h += diff * 60 / delta;
        h = h < 0 ? h + 360 : h;
        h = h >= 360 ? h - 360 : h;
        // Only lightness gets percent and the clamp. At 0 or 255, hsl2RGB gives pure black or
        // white whatever the saturation.
        return new double[] {h, s, Math.max(0, Math.min(255, l + percent))};
    }

    /**
     * Reverses rgb2Hsl on the same scales. Continuing the example with percent 10: l 135, s 153, h
     * 20 gives maxTemp 135+153-81=207, minTemp 63 and delta 144. h1 is 140, so red is 207; green
     * is 63+144*20/60=111; blue's shifted hue of 260 gives 63. The result is rgb(207,111,63).
     */
    private static int hsl2RGB(double[] hsl_color) {

        double s = hsl_color[1];
        double l = hsl_color[2];
        double h = hsl_color[0];
        // 1/255 rescales the S*L product so that it stays on the 0 to 255 range.
        double maxTemp = l < 127.5 ? (1.0 / 255) * l * (s + 255) : l + s - (1.0 / 255) * s * l;
        double minTemp = 2 * l - maxTemp;
        double delta = maxTemp - minTemp;
        double r, g, b;
        if (s == 0) {
            r = g = b = l;
        } else {
            // Red's hue sits 120 degrees ahead of green and blue's 120 degrees behind, so one
            // piecewise ramp serves all three channels. 1/60 turns degrees into 60-degree sectors.
            double h1 = h + 120;
            h1 = h1 >= 360 ? h1 - 360 : h1;
            // Each channel follows one ramp over its shifted hue: it rises from minTemp over 0 to
            // 60, stays at maxTemp up to 180, falls back to minTemp by 240, then stays there.
            if (h1 < 60) {
                r = minTemp + delta * h1 * (1.0 / 60);
            } else if (h1 < 180) {
                r = maxTemp;
            } else if (h1 < 240) {
                r = minTemp + delta * (4 - h1 * (1.0 / 60));
            } else {
                r = minTemp;
            }

            if (h < 60) {
                g = minTemp + delta * h * (1.0 / 60);
            } else if (h < 180) {
                g = maxTemp;
            } else if (h < 240) {
                g = minTemp + delta * (4 - h * (1.0 / 60));
            } else {
                g = minTemp;
            }

            // h is reused for blue here, so from this point it no longer holds the input hue.
            h -= 120;
            h = h < 0 ? h + 360 : h;
            if (h < 60) {
                b = minTemp + delta * h * (1.0 / 60);
            } else if (h < 180) {
                b = maxTemp;
            } else if (h < 240) {
                b = minTemp + delta * (4 - h * (1.0 / 60));
            } else {
                b = minTemp;
            }

        }

        // The casts truncate toward zero, and Color.rgb makes the color fully opaque.
        return Color.rgb((int) r, (int) g, (int) b);
    }

}
