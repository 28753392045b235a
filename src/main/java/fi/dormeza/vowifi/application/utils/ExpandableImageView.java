/*
 * An image view that interpolates its size and margins between a collapsed and an expanded set of
 * pixel values. The twelve values come from ExpandableImageView XML attributes or from setters.
 * setExpansionLevel clamps a level to 0..1 and writes the interpolated width, height and margins
 * into the view's RelativeLayout params. The setters only store values; they take effect at the
 * next setExpansionLevel call.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import fi.dormeza.vowifi.R;

public class ExpandableImageView extends AppCompatImageView
{
    /**
     * Expanded-state sizes in pixels. Each defaults to 0 when the attribute is absent or the view
     * is built without attributes.
     */
    private int mHeightExpanded;
    private int mWidthExpanded;

    private int mMarginTopExpanded;
    private int mMarginBottomExpanded;
    private int mMarginStartExpanded;
    private int mMarginEndExpanded;

    /**
     * Collapsed-state sizes in pixels, with the same defaults as the expanded set.
     */
    private int mHeightCollapsed;
    private int mWidthCollapsed;

    private int mMarginTopCollapsed;
    private int mMarginBottomCollapsed;
    private int mMarginStartCollapsed;
    private int mMarginEndCollapsed;

    /**
     * 0 means fully collapsed and 1 fully expanded. It starts at 0, and setExpansionLevel keeps it
     * in that range.
     */
    private float mExpansionLevel;

    public ExpandableImageView(Context context)
    {
        super(context);
        init(context, null);
    }

    public ExpandableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // The code-only constructor passes null, which leaves all twelve sizes at 0 until their
        // setters are called.
        if (attrs != null)
        {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes
                    (attrs, R.styleable.ExpandableImageView, 0, 0);
            try
            {
                // Each value is read by position in the generated R.styleable.ExpandableImageView
                // array, so these indices must match that array's order.
                mHeightExpanded         = typedArray
                        .getDimensionPixelSize(1, 0);
                mWidthExpanded          = typedArray
                        .getDimensionPixelSize(11, 0);
                mMarginTopExpanded      = typedArray
                        .getDimensionPixelSize(9, 0);
                mMarginBottomExpanded   = typedArray
                        .getDimensionPixelSize(3, 0);
                mMarginStartExpanded    = typedArray
                        .getDimensionPixelSize(7, 0);
                mMarginEndExpanded      = typedArray
                        .getDimensionPixelSize(5, 0);

                mHeightCollapsed        = typedArray
                        .getDimensionPixelSize(0, 0);
                mWidthCollapsed         = typedArray
                        .getDimensionPixelSize(10, 0);
                mMarginTopCollapsed     = typedArray
                        .getDimensionPixelSize(8, 0);
                mMarginBottomCollapsed  = typedArray
                        .getDimensionPixelSize(2, 0);
                mMarginStartCollapsed   = typedArray
                        .getDimensionPixelSize(6, 0);
                mMarginEndCollapsed     = typedArray
                        .getDimensionPixelSize(4, 0);
            } finally {
                // Recycling in finally releases the TypedArray even if a read throws.
                typedArray.recycle();
            }
        }
    }

    public int getHeightExpanded()
    {
        return mHeightExpanded;
    }

    public void setHeightExpanded(int heightExpanded)
    {
        mHeightExpanded = heightExpanded;
    }

    public int getWidthExpanded()
    {
        return mWidthExpanded;
    }

    public void setWidthExpanded(int widthExpanded)
    {
        mWidthExpanded = widthExpanded;
    }

    public int getMarginTopExpanded()
    {
        return mMarginTopExpanded;
    }

    public void setMarginTopExpanded(int marginTopExpanded)
    {
        mMarginTopExpanded = marginTopExpanded;
    }

    public int getMarginBottomExpanded()
    {
        return mMarginBottomExpanded;
    }

    public void setMarginBottomExpanded(int marginBottomExpanded)
    {
        mMarginBottomExpanded = marginBottomExpanded;
    }

    public int getMarginStartExpanded()
    {
        return mMarginStartExpanded;
    }

    public void setMarginStartExpanded(int marginStartExpanded)
    {
        mMarginStartExpanded = marginStartExpanded;
    }

    public int getMarginEndExpanded()
    {
        return mMarginEndExpanded;
    }

    public void setMarginEndExpanded(int marginEndExpanded)
    {
        mMarginEndExpanded = marginEndExpanded;
    }

    public float getExpansionLevel()
    {
        return mExpansionLevel;
    }

    public void setExpansionLevel(float expansionLevel)
    {
        // Clamps the level: -0.5 becomes 0, 1.7 becomes 1, and 0.4 stays 0.4.
        mExpansionLevel = expansionLevel < 0 ?
                0.0f : expansionLevel > 1.0f ?
                    1.0f : expansionLevel;

        // The cast requires the parent to be a RelativeLayout; any other LayoutParams type throws
        // ClassCastException. When the params are null, for example before the view is attached,
        // only the level is stored.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        if (lp != null)
        {
            lp.width = calculateCurrentDimension(mWidthCollapsed, mWidthExpanded);
            lp.height = calculateCurrentDimension(mHeightCollapsed, mHeightExpanded);
            lp.topMargin = calculateCurrentDimension(mMarginTopCollapsed, mMarginTopExpanded);
            lp.bottomMargin = calculateCurrentDimension(mMarginBottomCollapsed, mMarginBottomExpanded);
            // The start and end values go into the absolute left/right margins here and into the
            // relative start/end margins below, so the same numbers apply whichever pair the
            // layout resolves.
            lp.leftMargin = calculateCurrentDimension(mMarginStartCollapsed, mMarginStartExpanded);
            lp.rightMargin = calculateCurrentDimension(mMarginEndCollapsed, mMarginEndExpanded);

            lp.setMarginStart(calculateCurrentDimension(mMarginStartCollapsed, mMarginStartExpanded));
            lp.setMarginEnd(calculateCurrentDimension(mMarginEndCollapsed, mMarginEndExpanded));
            // Reassigning the params makes the view lay out again with the interpolated values.
            setLayoutParams(lp);
        }
    }

    private int calculateCurrentDimension(float dimensionCollapsed, float dimensionExpanded)
    {
        // Linear interpolation truncated to int. Collapsed 100 and expanded 300 at level 0.25 give
        // 100 + 200 × 0.25 = 150; 10 to 15 at 0.5 gives 12.5, which truncates to 12. A collapsed
        // value larger than the expanded one shrinks the view as the level rises.
        return (int) (dimensionCollapsed + ((dimensionExpanded - dimensionCollapsed) *
                mExpansionLevel));
    }

    public int getHeightCollapsed()
    {
        return mHeightCollapsed;
    }

    public void setHeightCollapsed(int heightCollapsed)
    {
        mHeightCollapsed = heightCollapsed;
    }

    public int getWidthCollapsed()
    {
        return mWidthCollapsed;
    }

    public void setWidthCollapsed(int widthCollapsed)
    {
        mWidthCollapsed = widthCollapsed;
    }

    public int getMarginTopCollapsed()
    {
        return mMarginTopCollapsed;
    }

    public void setMarginTopCollapsed(int marginTopCollapsed)
    {
        mMarginTopCollapsed = marginTopCollapsed;
    }

    public int getMarginBottomCollapsed()
    {
        return mMarginBottomCollapsed;
    }

    public void setMarginBottomCollapsed(int marginBottomCollapsed)
    {
        mMarginBottomCollapsed = marginBottomCollapsed;
    }

    public int getMarginStartCollapsed()
    {
        return mMarginStartCollapsed;
    }

    public void setMarginStartCollapsed(int marginStartCollapsed)
    {
        mMarginStartCollapsed = marginStartCollapsed;
    }

    public int getMarginEndCollapsed()
    {
        return mMarginEndCollapsed;
    }

    public void setMarginEndCollapsed(int marginEndCollapsed)
    {
        mMarginEndCollapsed = marginEndCollapsed;
    }
}
