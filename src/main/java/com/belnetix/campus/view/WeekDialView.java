/*
 * Draws a vertical wheel of week labels and turns touches into a selected week. The float
 * scrollPos is the one shared position: drags, the snap animation and setWeek all write it, and
 * onDraw reads it to place label i at cY + (i - scrollPos) * item. updateWeek rounds scrollPos
 * into week and fires OnWeekChanged only when the rounded value moves. configure should run first,
 * because every clamp uses totalWeeks. A tap calls OnWeekPicked, while a drag or a cancel ends in
 * animateTo, which glides to a whole page.
 */
package com.belnetix.campus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.belnetix.campus.G;

/**
 * 自定义滚轮式周次选择器。
 *
 * 设计点：
 *  - 整个 View 等同于一个垂直滚轮，每页一格（40dp）。
 *  - 当前选中项加粗显示，位于垂直居中的"指示带"里；上下相邻项逐级变淡。
 *  - 顶/底 40dp 使用 DST_OUT 渐变淡出，营造"向远处渐隐消失"的效果。
 *  - 左侧还有一条短的"拨片条"画在指示带的左端，像老式拨码盘的指针。
 *  - 手势分两种：点击直接跳到点到的位置；拖动按页定格，可用快速 fling。
 */
public class WeekDialView extends View {

  /**
   * Fires on every change of the rounded week, including each page crossed during a drag or a snap
   * animation. It also fires on every setWeek call, even when the week stays the same.
   */
  public interface OnWeekChanged { void onChanged(int week); }
  /**
   * Fires only after a tap, never after a drag or a cancel, and passes the week the tap has just
   * set.
   */
  public interface OnWeekPicked  { void onPicked(int week); }

  // ===== 尺寸/动画常量 =====
  private static final float ITEM_HEIGHT_DP = 40f;      // 每一页的高度
  /**
   * These bound animateTo's duration, and a snap over six or more pages takes the full maximum.
   */
  private static final long  FLING_MIN_MS   = 140L;
  private static final long  FLING_MAX_MS   = 300L;

  // ===== 状态 =====
  private int   totalWeeks = 20;
  private int   week       = 1;    // 当前选中周次（1-based）
  private int   actualWeek = 1;    // 今天实际是第几周（用于"本周"标注）
  /** 当前滚动位置（0-based 页索引），浮点表着过渡中的连续位置。 */
  private float scrollPos  = 0f;

  private OnWeekChanged changeListener;
  private OnWeekPicked  pickListener;

  // ===== Paints =====
  private final Paint text    = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint tick    = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fade    = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint center  = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final RectF centerBandRect = new RectF();
  private final RectF pointerRect    = new RectF();
  private final PorterDuffXfermode dstOutMode =
      new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
  private LinearGradient topFadeShader, bottomFadeShader;

  // ===== 手势 =====
  private final int touchSlop;
  private boolean  dragging;
  private boolean  dragMoved;
  private float    downY;
  private float    lastY;
  private float    velocity;
  private VelocityTracker velocityTracker;
  private ValueAnimator   fling;

  public WeekDialView(Context ctx) {
    super(ctx);
    text.setTextAlign(Paint.Align.CENTER);
    tick.setTextAlign(Paint.Align.CENTER);
    center.setColor(G.INK);
    touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
  }

  // ====================== 公共 API ======================

  public void configure(int currentWeek, int total, int actual) {
    // totalWeeks is written before setWeek runs, because setWeek clamps against it. A total of 0
    // becomes 1, and actual is forced into range, so total 18 with actual 25 gives actual 18.
    total      = Math.max(1, total);
    actual     = Math.max(1, Math.min(total, actual));
    totalWeeks = total;
    actualWeek = actual;
    setWeek(currentWeek);
  }

  public void setOnWeekChanged(OnWeekChanged l) { this.changeListener = l; }
  public void setOnWeekPicked(OnWeekPicked l)   { this.pickListener = l; }

  public void setWeek(int w) {
    // Jumps scrollPos straight to the page with no animation, and always notifies, unlike
    // updateWeek.
    week = Math.max(1, Math.min(totalWeeks, w));
    scrollPos = week - 1;
    notifyChanged();
    invalidate();
  }

  public int week() { return week; }

  // ====================== 绘制 ======================

  @Override public void onDraw(Canvas c) {
    super.onDraw(c);
    // 上下渐隐需要做像素级 alpha：用一层 layer 渲染，最后再用 DST_OUT
    // 把上下边缘淡出去（不是单纯的颜色渐变）。
    int saveLayer = c.saveLayer(0, 0, getWidth(), getHeight(), null);

    int   w     = getWidth();
    int   h     = getHeight();
    float item  = dp(ITEM_HEIGHT_DP);
    float cY    = h / 2f;

    // 中轴指示带：左右各留 8dp 内边距，圆角 14dp，半透明墨色。
    center.setAlpha(28);
    centerBandRect.set(dp(8), cY - item / 2f, w - dp(8), cY + item / 2f);
    c.drawRoundRect(centerBandRect, dp(14), dp(14), center);
    center.setAlpha(255);

    // The visible page range is half the height in pages on each side of scrollPos, plus one spare
    // page, so labels cut off at the edges still get drawn. h / 2 is integer division. With h =
    // 400 and item = 40 that is 5 pages, so scrollPos 3.5 gives first -3 and last 10, and
    // out-of-range indices are skipped below.
    int first = (int) Math.floor(scrollPos - h / 2 / item - 1);
    int last  = (int) Math.ceil (scrollPos + h / 2 / item + 1);
    for (int i = first; i <= last; i++) {
      if (i < 0 || i >= totalWeeks) continue;
      float y       = cY + (i - scrollPos) * item;
      // dist is 0 on the centre line and 1 at the top or bottom edge, and blend turns it into
      // alpha.
      float dist    = Math.abs(y - cY) / cY;
      int   weekNo  = i + 1;
      boolean isCur = (weekNo == week);
      boolean isNow = (weekNo == actualWeek);

      String label = "第 " + weekNo + " 周";
      if (isNow) label += " · 本周";

      // 所有项同一字号；当前项加粗，其余项按距离渐淡。
      tick.setTextSize(dp(17f));
      tick.setTypeface(isCur ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      int color = isCur ? G.INK
                        : blend(G.alpha(G.SUB2, 0x8A), dist);
      tick.setColor(color);
      // The dp(6) added to y moves the baseline down so the text sits near the centre of its row.
      c.drawText(label, w / 2f, y + dp(6f), tick);
    }

    // 左侧一根短标记（指示带的"指针"）。
    center.setAlpha(255);
    // A bar 4dp wide and 28dp tall at the left, drawn after the labels so it sits on top of them.
    pointerRect.set(dp(6), cY - dp(14), dp(10), cY + dp(14));
    c.drawRoundRect(pointerRect, dp(2), dp(2), center);

    // 顶/底 40dp 的渐隐遮罩。
    if (topFadeShader != null && bottomFadeShader != null) {
      float fadeH = dp(40f);
      // DST_OUT keeps the layer's pixels multiplied by one minus the gradient's alpha. The layer
      // is fully erased at the outer edge and untouched 40dp in.
      fade.setXfermode(dstOutMode);
      fade.setShader(topFadeShader);
      c.drawRect(0, 0, w, fadeH, fade);
      fade.setShader(bottomFadeShader);
      c.drawRect(0, h - fadeH, w, h, fade);
      // Clearing the shader and xfermode stops the fade paint from carrying state into the next
      // frame.
      fade.setShader(null);
      fade.setXfermode(null);
    }

    c.restoreToCount(saveLayer);
  }

  /** 根据距中轴的距离用简单 alpha 淡出。 */
  private static int blend(int baseColorWithAlpha, float dist) {
    // 透明度随距离线性减小（最大 138），不低于 0。
    float a = Math.max(0f, 1f - dist * 0.8f);
    // For example, dist 0.5 gives a = 0.6 and alpha 82, dist 1 gives 27, and from dist 1.25 on the
    // alpha is 0.
    int   newAlpha  = (int) (a * 138f);
    // & binds tighter than |, so the colour is masked to its RGB bits first and the new alpha is
    // then ORed into bits 24 to 31.
    return baseColorWithAlpha & 0xFFFFFF | (newAlpha << 24);
  }

  @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    float fadeH = dp(40f);
    // Both gradients depend on the height, so they are rebuilt on every size change. The bottom
    // one runs from h upward so that it is opaque at the bottom edge.
    topFadeShader = new LinearGradient(0, 0, 0, fadeH,
        0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
    bottomFadeShader = new LinearGradient(0, h, 0, h - fadeH,
        0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
  }

  // ====================== 手势 ======================

  @Override public boolean onTouchEvent(MotionEvent e) {
    // A tracker is made on the first event of a gesture and recycled on up or cancel. Every event
    // is added to it, including those handed to super.
    if (velocityTracker == null)
      velocityTracker = VelocityTracker.obtain();
    velocityTracker.addMovement(e);

    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Stops a scrolling parent from taking over the vertical drag.
        if (getParent() != null)
          getParent().requestDisallowInterceptTouchEvent(true);
        // Ends any running snap so the finger takes over from it.
        stopFling();
        dragging = true;
        dragMoved = false;
        downY = lastY = e.getY();
        velocity = 0;
        break;

      case MotionEvent.ACTION_MOVE:
        if (!dragging) return true;
        float y = e.getY();
        if (!dragMoved && Math.abs(y - downY) < touchSlop) return true;
        // The first move past the slop only resets lastY, so the slop distance is not applied as a
        // jump.
        if (!dragMoved) { dragMoved = true; lastY = y; return true; }
        float dy   = y - lastY;
        lastY = y;
        float item = dp(ITEM_HEIGHT_DP);
        // Dragging down (dy > 0) lowers scrollPos and brings earlier weeks to the centre; with 40
        // px pages, a 20 px move shifts half a page. The result is clamped to 0..totalWeeks-1.
        scrollPos  = Math.max(0, Math.min(totalWeeks - 1, scrollPos - dy / item));
        updateWeek();
        invalidate();
        break;

      case MotionEvent.ACTION_UP:
        dragging = false;
        // Units of 1000 give the velocity in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        float yVelocity = velocityTracker.getYVelocity();
        velocityTracker.recycle(); velocityTracker = null;
        float itemH = dp(ITEM_HEIGHT_DP);
        if (!dragMoved && Math.abs(e.getY() - downY) < touchSlop) {
          // 没怎么滑动 —— 把他看成一次点击，
          // 跳到手指点到的那页。
          float cY = getHeight() / 2f;
          // For example, at scrollPos 4 (week 5) with 40 px pages, a tap 80 px below centre gives
          // row = round(4 + 2) = 6, which is week 7.
          int   row = Math.round(scrollPos + (e.getY() - cY) / itemH);
          setWeek(Math.max(1, Math.min(totalWeeks, row + 1)));
          if (pickListener != null) pickListener.onPicked(week);
        } else {
          // Projects where the wheel would coast. An upward swipe at -1000 px/s with 40 px pages
          // adds 1000 * 0.28 / 40 = 7 pages, so scrollPos 3 snaps to page 10 (week 11), clamped to
          // the last page.
          animateTo(Math.round(Math.max(0,
              Math.min(totalWeeks - 1, scrollPos - yVelocity * 0.28f / itemH))));
        }
        break;

      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        // Settles on the nearest page with no fling.
        animateTo(Math.round(scrollPos));
        break;

      default:
        return super.onTouchEvent(e);
    }
    return true;
  }

  private void stopFling() {
    if (fling != null) { fling.cancel(); fling = null; }
  }

  /** 时长随距离的平方根增长，介于 140ms 与 300ms 之间；几乎不动时立即到位。 */
  private void animateTo(float target) {
    stopFling();
    // start is captured here so every frame interpolates from the position at the time of the
    // call.
    float start = scrollPos;
    float dist  = Math.abs(target - start);
    // For example, dist 1.5 gives sqrt(0.25) = 0.5, so 140 + 0.5 * 160 = 220 ms. Under 0.01 pages
    // the animation runs with zero duration.
    long  dur   = dist < 0.01f ? 0L
        : Math.round(FLING_MIN_MS
            + Math.sqrt(Math.min(1f, dist / 6f)) * (FLING_MAX_MS - FLING_MIN_MS));
    fling = ValueAnimator.ofFloat(0f, 1f);
    fling.setDuration(dur);
    fling.addUpdateListener(anim -> {
      float t = (float) anim.getAnimatedValue();
      scrollPos = start + (target - start) * t;
      updateWeek();
      invalidate();
    });
    fling.addListener(new AnimatorListenerAdapter() {
      private boolean canceled;
      @Override public void onAnimationCancel(Animator a) { canceled = true; }
      @Override public void onAnimationEnd(Animator a) {
        fling = null;
        if (canceled) return;
        // Writing target exactly removes any leftover from the last frame, and with a zero
        // duration this listener is what sets the value.
        scrollPos = target;
        updateWeek();
        invalidate();
      }
    });
    fling.start();
  }

  private void updateWeek() {
    // Math.round rounds halves up, so scrollPos 2.5 gives week 4.
    int newWeek = Math.max(1, Math.min(totalWeeks, Math.round(scrollPos) + 1));
    if (newWeek != week) {
      week = newWeek;
      notifyChanged();
    }
  }

  private void notifyChanged() {
    if (changeListener != null) changeListener.onChanged(week);
  }

  private float dp(float v) {
    // For example, density 3 turns the 40dp page into 120 px.
    return v * getResources().getDisplayMetrics().density;
  }
}
