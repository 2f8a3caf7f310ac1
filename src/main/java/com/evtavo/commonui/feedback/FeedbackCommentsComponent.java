/*
 * Inflates the feedback_comments layout into itself when constructed and keeps its EditText, so
 * getComments can return whatever is typed at the moment of the call, which is an empty string if
 * nothing was entered.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import uk.co.o2.android.mynetwork.R;

public class FeedbackCommentsComponent extends LinearLayout {
   private EditText commentsField;

   public FeedbackCommentsComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout();
   }

   private void inflateLayout() {
      // The layout must hold a view with R.id.comments, or getComments throws
      // NullPointerException.
      inflate(this.getContext(), R.layout.feedback_comments, this);
      this.commentsField = this.findViewById(R.id.comments);
   }

   public String getComments() {
      return this.commentsField.getText().toString();
   }
}
