/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, with the axes to adjust picked
 * by the bit flags of an adjust attribute. The constructor reads every styled attribute once into
 * final fields. onMeasure starts from the incoming spec sizes minus padding, may shrink them to a
 * fraction of an ancestor chosen by id, then hands exact specs to ImageView's own measurement.
 * With no drawable or no flag set, the incoming specs pass through unchanged.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean   adjustWidth;
  private final boolean   adjustHeight;
  private final int       targetViewId;
  private final double    widthRatio;
  private final double    heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit set: 1 selects the width branch, 2 the height branch, and 3
    // sets both, which fits the drawable inside the available box.
    adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    // No target view (View.NO_ID) skips the size limit below.
    targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
    // A ratio of 1 on both axes turns the ancestor limit off even when a target view is set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int     specMode = MeasureSpec.getMode(widthMeasureSpec);
    int     hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int     specSize = MeasureSpec.getSize(widthMeasureSpec);
    int     hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    int     paddingW = getPaddingLeft() + getPaddingRight();
    int     paddingH = getPaddingTop() + getPaddingBottom();

    // Spec sizes are used whatever the spec mode, so an UNSPECIFIED spec contributes its raw size
    // here.
    double  targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
    double  targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

    // first try to limit the size to a fraction of the target view's size
    if ((targetViewId != View.NO_ID) && ((widthRatio != 1.f) || (heightRatio != 1.f))) {
      double    tW = 0;
      double    tH = 0;
      View      referenceView = (View)getParent();

      // walk up the hierarchy looking for the target view
      while (referenceView != null) {
        if (referenceView.getId() == targetViewId) {
          // we found it!
          ViewGroup.LayoutParams  lp = referenceView.getLayoutParams();
          if (lp != null) {
            // A positive layout size is a fixed dimension. MATCH_PARENT, WRAP_CONTENT or 0 fall
            // back to the ancestor's measured size from its latest measure pass.
            if (lp.width > 0) {
              tW = lp.width;
            } else {
              tW = referenceView.getMeasuredWidth();
            }
            tW = tW * widthRatio;

            if (lp.height > 0) {
              tH = lp.height;
            } else {
              tH = referenceView.getMeasuredHeight();
            }
            tH = tH * heightRatio;

            // Example: ancestor 1000 px wide, widthRatio 0.5, horizontal padding 20 gives 480; a
            // spec width of 600 then drops to 480, while a spec width of 400 stays.
            tW -= paddingW;
            tH -= paddingH;

            if (tW > 0 && targetWidth > tW) {
              targetWidth = tW;
            }
            if (tH > 0 && targetHeight > tH) {
              targetHeight = tH;
            }
          }

          // Only the nearest ancestor with the id is used; if none matches, the sizes stay as
          // computed from the specs.
          break;
        }

        referenceView = (View)referenceView.getParent();
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        double numerator = (double)d.getIntrinsicWidth();
        double denominator = (double)d.getIntrinsicHeight();

        if ((numerator > 0) && (denominator > 0)) {
          // Scales by the smaller factor so both axes fit. Example: target 300x300 and drawable
          // 200x100 give factors 1.5 and 3; 1.5 wins, giving 300x150 before padding is added back.
          double ratioW = Math.abs(targetWidth / numerator);
          double ratioH = Math.abs(targetHeight / denominator);
          ratioW = Math.min(ratioW, ratioH);
          targetWidth = (int)((ratioW * numerator) + .5);
          targetHeight = (int)((ratioW * denominator) + .5);

          targetWidth += paddingW;
          targetHeight += paddingH;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)targetWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)targetHeight, MeasureSpec.EXACTLY));
        } else {
          // A drawable without a positive intrinsic size reports no ratio, so normal measurement
          // applies.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        // get drawable width & height to determine right size
        double numerator = (double)d.getIntrinsicWidth();
        double denominator = (double)d.getIntrinsicHeight();

        if (numerator > 0) {
          // Despite the variable name, this is a height derived from the available width. Example:
          // drawable 200x100 and width 300 give (300*100)/200 = 150, plus vertical padding, passed
          // as an exact height while the width spec is kept.
          targetWidth = (int)(((targetWidth * denominator) / numerator) + .5);
          targetWidth += paddingH;
          specMode = MeasureSpec.EXACTLY;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)targetWidth, specMode));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double numerator = (double)d.getIntrinsicWidth();
        double denominator = (double)d.getIntrinsicHeight();

        if (denominator > 0) {
          // Mirror case: a width derived from the available height. Example: drawable 200x100 and
          // height 150 give (150*200)/100 = 300, plus horizontal padding, passed as an exact width
          // while the height spec is kept.
          targetHeight = (int)(((targetHeight * numerator) / denominator) + .5);
          targetHeight += paddingW;
          hSpecMode = MeasureSpec.EXACTLY;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)targetHeight, hSpecMode), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // nothing to do here, proceed as scheduled
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // not much we can do about it
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
