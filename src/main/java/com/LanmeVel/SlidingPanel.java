/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation with that duration. A listener sets the view to GONE when the animation ends.
 * SavedState parcels a visibility int after the superclass state.
 */
package com.LanmeVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

@SuppressWarnings("ALL")
public class SlidingPanel extends LinearLayout
{
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );

        // Reads index 0 of the SlidingPanel styleable, falling back to 300 ms when the attribute
        // is absent.
        animationDuration = a.getInt(0, 300);

        // Recycling must follow the last read from the array.
        a.recycle();

        // Load the animation
        this.fadeAnimation = AnimationUtils.loadAnimation( context,
                R.anim.fade );
        this.fadeAnimation.setDuration( animationDuration );
        // hideListener is a field initializer, so it is already assigned when the constructor body
        // reaches this line.
        this.fadeAnimation.setAnimationListener( hideListener );
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Hides the panel and frees its layout space once the fade finishes.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            super(in);
            // Reads the superclass state first, then visibility, matching the order in
            // writeToParcel.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
