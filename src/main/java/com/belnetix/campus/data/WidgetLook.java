/*
 * Pure math behind a widget's look: choosing the text ink, tuning the wallpaper mask, sizing the
 * chip overlay and sizing the bitmaps. Pixels go through gray and then meanGray and spread, which
 * give a wallpaper's average gray and its spread. composite blends the mask over that gray, relLum
 * and contrast score the result, and darkText, suggestedMask and chipAlpha build on those scores.
 * centerCrop feeds cropSampleSize. The fit methods cap decoded or stored sizes. Nothing holds
 * state, so calls can come in any order.
 */
package com.belnetix.campus.data;

/**
 * 课表桌面小组件视觉定调的纯函数 —— 没有任何 android 依赖，所以整套契约能在 JVM 上断言穷举。
 *
 *  · 用壁纸与遮罩合成后的亮度决定文字取深还是取浅（WidgetLook.darkText）；
 *  · 用文字落点的对比度按需往上抬遮罩（WidgetLook.suggestedMask）；
 *  · 渲染器只负责把判定喂进去，不在自己心里写死一组常量。
 */
public final class WidgetLook {
    private WidgetLook() {}

    // ─── 遮罩（WCAG） ──────────────────────────────────────────────────────

    /** 遮罩强度默认值。 */
    public static final int MASK_DEFAULT = 35;
    /** 遮罩强度下限。 */
    public static final int MASK_MIN = 0;
    /** 遮罩强度上限：图再难也别把壁纸整张糊成死灰，留一点透。 */
    public static final int MASK_MAX = 85;

    /** 把遮罩强度夹进 [MASK_MIN, MASK_MAX]。 */
    public static int clampMask(int mask) {
        // For example, -5 becomes 0 and 120 becomes 85.
        return Math.max(MASK_MIN, Math.min(MASK_MAX, mask));
    }

    /** 把 0–100 的“磨砂”整数夹进可读区间，换算成叠在图上的前景石板 alpha（石板 RGB 由调用方定）。 */
    public static double maskAlpha(int mask) {
        // Because the mask is clamped first, mask 100 still gives only 0.85 and mask 35 gives
        // 0.35.
        return clampMask(mask) / 100.0;
    }

    /** 一像素在 bg 上铺一层 ink@alpha 后的合成值（WCAG 假设不透明背景，alpha 在 [0,1]）。 */
    public static double composite(double bg, double ink, double alpha) {
        double a = Math.max(0.0, Math.min(1.0, alpha));
        // alpha 1 returns ink and alpha 0 returns bg. With bg 0.2, ink 1.0 and alpha 0.35, the
        // result is 0.35 + 0.13 = 0.48.
        return ink * a + bg * (1.0 - a);
    }

    /** sRGB → 线性亮度（单通道，WCAG 标准分段）。 */
    public static double relLum(double color) {
        double c = Math.max(0.0, Math.min(1.0, color));
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** 两亮度之间的 WCAG 对比度（1–21，对称）。 */
    public static double contrast(double l1, double l2) {
        double a = Math.max(l1, l2);
        double b = Math.min(l1, l2);
        // The 0.05 offset keeps black from dividing by zero. White against black gives 1.05 / 0.05
        // = 21.
        return (a + 0.05) / (b + 0.05);
    }

    /** 单像素灰度亮度。 */
    public static double gray(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Uses luma weights on the encoded channels and ignores the alpha byte, so the result is
        // still gamma-encoded in 0..1 and callers run it through relLum before any contrast.
        return (0.0722 * b + (0.7152 * g + 0.2126 * r)) / 255.0;
    }

    /** 0–1 的 alpha 夹紧后换算成 0–255。 */
    public static int alpha255(double alpha) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, alpha)) * 255.0);
    }

    /** 深浅两种墨水在合成底上的对比度取大者（可选墨水里较好的那个）。 */
    public static double textContrast(double bg, double ink, int mask) {
        double lum = relLum(composite(bg, ink, maskAlpha(mask)));
        // INK_DARK_LUM and INK_LIGHT_LUM are computed by method calls, so they are set in textual
        // order below this point. A static initializer placed above them that called this method
        // would read 0.0.
        return Math.max(contrast(lum, INK_DARK_LUM), contrast(lum, INK_LIGHT_LUM));
    }

    /** 合成底上深字对比不差于浅字时改用近黑墨水 —— 深底取浅、浅底取深（WCAG 二选一）。 */
    public static boolean darkText(double bg, double ink, int mask) {
        double lum = relLum(composite(bg, ink, maskAlpha(mask)));
        // On a tie the dark ink wins.
        return contrast(lum, INK_DARK_LUM) >= contrast(lum, INK_LIGHT_LUM);
    }

    /** 落点对比度目标：WCAG AA 正文 4.5:1。 */
    private static final double WIDGET_TEXT_CONTRAST_GOAL = 4.5;

    /**
     * 从当前遮罩强度起逐级上抬，直到落点对比度达到 WIDGET_TEXT_CONTRAST_GOAL 或到达 MASK_MAX。
     *
     * @return 建议的遮罩强度（MASK_MIN..MASK_MAX）
     */
    public static int suggestedMask(double bgGray, double inkGray, int mask) {
        int m = clampMask(mask);
        // Never lowers the mask. If the clamped input already meets 4.5 it is returned unchanged.
        // Otherwise each step adds 1 and retests, for at most 85 steps, stopping at MASK_MAX even
        // if the goal is never reached.
        while (m < MASK_MAX && textContrast(bgGray, inkGray, m) < WIDGET_TEXT_CONTRAST_GOAL) {
            m++;
        }
        return m;
    }

    // ─── 互补墨水预设 ──────────────────────────────────────────────────────

    /** 深字（白底用的）：#111111 的线性亮度。 */
    static final double INK_DARK_LUM = relLum(0x11 / 255.0);
    /** 浅字（黑底用的）：#F4F4F4 的线性亮度。 */
    static final double INK_LIGHT_LUM = relLum(0xF4 / 255.0);

    // ─── cell 壁纸 ─────────────────────────────────────────────────────────

    /** cell 叠板 alpha 地板。 */
    public static final double CHIP_ALPHA_BASE = 0.72;

    /** cell 叠板 alpha 上限：把图再难也别糊成死砖（留一点透）。 */
    public static final double CHIP_ALPHA_MAX = 0.94;

    /**
     * cell 叠板 alpha：以地板为起点（遮罩低于默认时略抬，壁纸起伏大时再加一点），
     * 再对壁纸亮度范围的两端、每种叠板色逐步上抬，直到主字对比 ≥4.5、次字 ≥3.0 或到达上限。
     */
    public static double chipAlpha(double bgGray, double bgSpread, double maskInk, int mask,
                                   double textInk, double secondaryInk, double[] chipGrays) {
        double maskA = maskAlpha(mask);
        // The wallpaper's mean gray as it looks after the mask is laid over it.
        double base = composite(bgGray, maskInk, maskA);
        // 遮罩之后仍透出来的壁纸起伏
        double swing = (1.0 - maskA) * Math.max(0.0, bgSpread);
        // mask is compared raw but clamped in the formula. Mask 0, or any negative value, raises
        // the floor to 0.72 + 0.08 = 0.80. Mask 35 or more keeps it at 0.72.
        double floor = mask < MASK_DEFAULT
            ? CHIP_ALPHA_BASE + (MASK_DEFAULT - clampMask(mask)) / 35.0 * 0.08
            : CHIP_ALPHA_BASE;
        // The spread bonus is capped at 0.1, so the starting alpha is at most 0.90.
        double alpha = Math.min(0.1, 0.5 * swing) + floor;
        double textLum = relLum(textInk);
        double secondaryLum = relLum(secondaryInk);
        double[] range = new double[2];
        // The darkest and lightest wallpaper grays expected to show through, clipped to 0..1. Both
        // ends are tested because either one may be the harder case.
        range[0] = Math.max(0.0, base - swing);
        range[1] = Math.min(1.0, base + swing);
        if (chipGrays != null) {
            for (double chip : chipGrays) {
                for (int k = 0; k < 2; k++) {
                    double bg = range[k];
                    // alpha is shared across every chip color and both ends and is never reset.
                    // Each later case starts where the one before stopped, so the result is the
                    // highest alpha any case needed, up to the cap.
                    for (; alpha < CHIP_ALPHA_MAX; alpha += 0.01) {
                        double lum = relLum(composite(bg, chip, alpha));
                        if (contrast(lum, textLum) >= WIDGET_TEXT_CONTRAST_GOAL && contrast(lum, secondaryLum) >= 3.0) {
                            break;
                        }
                    }
                }
            }
        }
        // Steps of 0.01 can pass 0.94, so the result is clamped here. With chipGrays null, the
        // starting alpha is returned.
        return Math.min(CHIP_ALPHA_MAX, alpha);
    }

    // ─── 取值 ──────────────────────────────────────────────────────────────

    /** 非透明像素的平均灰度；没有可用像素时取 0.5。 */
    public static double meanGray(int[] pixels) {
        double mean = 0.5;
        if (pixels != null && pixels.length != 0) {
            double sum = 0.0;
            int count = 0;
            for (int p : pixels) {
                // Only fully transparent pixels, with alpha byte 0, are skipped. Semi-transparent
                // pixels count at full weight.
                if (p >>> 24 != 0) {
                    sum = gray(p) + sum;
                    count++;
                }
            }
            if (count != 0) {
                mean = sum / count;
            }
        }
        return mean;
    }

    /** 非透明像素灰度的标准差；没有可用像素时取 0。 */
    public static double spread(int[] pixels) {
        double result = 0.0;
        if (pixels != null && pixels.length != 0) {
            double sum = 0.0;
            double sumSq = 0.0;
            int count = 0;
            for (int p : pixels) {
                if (p >>> 24 != 0) {
                    double g = gray(p);
                    sum += g;
                    sumSq += g * g;
                    count++;
                }
            }
            if (count == 0) {
                return 0.0;
            }
            double n = count;
            double mean = sum / n;
            // Variance is computed as the mean of squares minus the square of the mean. max(0, …)
            // absorbs a tiny negative value that rounding can leave.
            result = Math.sqrt(Math.max(0.0, sumSq / n - mean * mean));
        }
        return result;
    }

    // ─── 位图尺寸 ──────────────────────────────────────────────────────────

    /** 远程位图的像素预算，按目标屏幕面积的倍数计。 */
    public static final double REMOTE_BITMAP_SCREENS = 1.5;

    /** 存储图片的长边上限（px）。 */
    public static final int STORE_LONG_SIDE = 2048;

    /**
     * 按目标宽高比在源图中居中裁切，返回 {x, y, w, h}。
     * 源尺寸无效时返回夹到非负的整图；目标尺寸无效时返回整图。
     */
    public static int[] centerCrop(int srcW, int srcH, int dstW, int dstH) {
        if (srcW <= 0 || srcH <= 0) {
            return new int[]{0, 0, Math.max(0, srcW), Math.max(0, srcH)};
        }
        if (dstW <= 0 || dstH <= 0) {
            return new int[]{0, 0, srcW, srcH};
        }
        // Compares the aspect ratios by cross-multiplying in long, which avoids int overflow and
        // division. Source 4000x3000 with target 1000x1000 takes this branch: w = 3000, x = 500,
        // giving {500, 0, 3000, 3000}.
        if ((long) srcW * dstH > (long) dstW * srcH) {
            // 源图更宽：裁左右
            int w = Math.min((int) Math.max(1L, Math.round((double) srcH * dstW / dstH)), srcW);
            return new int[]{(srcW - w) / 2, 0, w, srcH};
        }
        // 源图更高：裁上下
        int h = Math.min((int) Math.max(1L, Math.round((double) srcW * dstH / dstW)), srcH);
        return new int[]{0, (srcH - h) / 2, srcW, h};
    }

    /** 居中裁切后仍不小于目标尺寸的最大 2 的幂采样率。 */
    public static int cropSampleSize(int srcW, int srcH, int dstW, int dstH) {
        int sample = 1;
        if (srcW > 0 && srcH > 0 && dstW > 0 && dstH > 0) {
            int[] crop = centerCrop(srcW, srcH, dstW, dstH);
            while (true) {
                int next = sample * 2;
                // Uses integer division. For the 3000x3000 crop with target 1000: at 2 the sides
                // are 1500, which is kept; at 4 they are 750, which is below 1000, so the result
                // is 2.
                if (crop[2] / next < dstW || crop[3] / next < dstH) {
                    return sample;
                }
                sample = next;
            }
        }
        return sample;
    }

    /** 长边降采样后仍不小于 target 的最大 2 的幂采样率。 */
    public static int sampleSize(int w, int h, int target) {
        int longSide = Math.max(w, h);
        int sample = 1;
        // A target of 0 or less skips the loop and returns 1. For 4000x3000 with target 1000,
        // halving to 2000 and then 1000 passes, 500 fails, so the result is 4.
        while (target > 0) {
            int next = sample * 2;
            if (longSide / next < target) {
                break;
            }
            sample = next;
        }
        return sample;
    }

    /** 按屏幕面积 × REMOTE_BITMAP_SCREENS 的像素预算等比缩小位图尺寸，返回 {w, h}。 */
    public static int[] fitBitmapCap(int w, int h, int screenW, int screenH) {
        int width = Math.max(1, w);
        int height = Math.max(1, h);
        if (screenW <= 0 || screenH <= 0) {
            return new int[]{width, height};
        }
        // Screen 1080x2400 gives a budget of 3,888,000. A 4000x3000 image (12M) scales by
        // sqrt(0.324) ≈ 0.569, giving 2276x1707, floored so it stays within budget.
        double budget = (double) screenW * screenH * REMOTE_BITMAP_SCREENS;
        double dw = width;
        double dh = height;
        double area = dw * dh;
        if (area <= budget) {
            return new int[]{width, height};
        }
        double scale = Math.sqrt(budget / area);
        return new int[]{
            Math.max(1, (int) Math.floor(dw * scale)),
            Math.max(1, (int) Math.floor(dh * scale))
        };
    }

    /** 把长边等比压到 maxSide 以内，返回 {w, h}（各至少为 1）。 */
    public static int[] fitLongSide(int w, int h, int maxSide) {
        int width;
        if (w > 0 && h > 0) {
            int longSide = Math.max(w, h);
            if (longSide <= maxSide) {
                return new int[]{w, h};
            }
            double scale = (double) maxSide / longSide;
            width = Math.max(1, (int) Math.round(w * scale));
            // For 4000x3000 with maxSide 2048 the scale is 0.512, giving 2048x1536. If w or h is
            // non-positive, nothing is scaled and each side is only raised to at least 1.
            h = (int) Math.round(h * scale);
        } else {
            width = Math.max(1, w);
        }
        return new int[]{width, Math.max(1, h)};
    }
}
