/*
 * Five-star rating view inflated from star_ratings. All stars share one click handler. It redraws
 * all five stars as empty, fills the tapped star and every star before it, records that count, and
 * then notifies the listener set through setOnClickListener. getStarCount reports the latest
 * count.
 */
package com.evtavo.hdmeasure.survey.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evtavo.hdmeasure.R;

public class StarRating extends LinearLayout {
    /**
     * Starts at 1, so getStarCount returns 1 if it is read before any tap.
     */
    private int starCount = 1;

    View.OnClickListener clickListener;
    ImageView star1;
    ImageView star2;
    ImageView star3;
    ImageView star4;
    ImageView star5;

    public StarRating(Context context) {
        super(context);

        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.star_ratings, this);

        star1 = findViewById(R.id.star_1);
        star2 = findViewById(R.id.star_2);
        star3 = findViewById(R.id.star_3);
        star4 = findViewById(R.id.star_4);
        star5 = findViewById(R.id.star_5);

        star1.setOnClickListener(starClickListener);
        star2.setOnClickListener(starClickListener);
        star3.setOnClickListener(starClickListener);
        star4.setOnClickListener(starClickListener);
        star5.setOnClickListener(starClickListener);
    }

    /**
     * All five stars are reset to empty first, so lowering a rating from 4 to 2 clears stars 3 and
     * 4. Example: tapping star_3 sets the count to 3 and fills stars 1 to 3. An id that matches no
     * star leaves all stars empty and the count unchanged.
     */
    private void highlightStars(int id) {
        star1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_empty));
        star2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_empty));
        star3.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_empty));
        star4.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_empty));
        star5.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_empty));

        if (id == R.id.star_5) {
            starCount = 5;

            star5.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star4.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star3.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
        } else if (id == R.id.star_4) {
            starCount = 4;

            star4.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star3.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
        } else if (id == R.id.star_3) {
            starCount = 3;

            star3.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
        } else if (id == R.id.star_2) {
            starCount = 2;

            star2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
            star1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
        } else if (id == R.id.star_1) {
            starCount = 1;

            star1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.star_filled));
        }
    }

    /**
     * Field initializers run after super(context) but before the rest of the constructor, so this
     * listener already exists when init attaches it to the stars.
     */
    private final View.OnClickListener starClickListener = view -> {
        this.highlightStars(view.getId());

        if (clickListener != null) {
            // The root view is passed, not the tapped star or this view, so the listener gets the
            // rating from getStarCount rather than from its argument.
            clickListener.onClick(this.getRootView());
        }
    };

    public int getStarCount() {
        return starCount;
    }

    /**
     * Stores the listener to be called on star taps instead of making the whole view clickable.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
