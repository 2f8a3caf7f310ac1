package com.evtavo.commonui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import res.IdRes;
import res.LayoutIds;

public class FeedbackCommentsComponent extends LinearLayout {
   private EditText commentsField;

   public FeedbackCommentsComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout();
   }

   private void inflateLayout() {
      // The layout must hold a view with IdRes.comments, or getComments throws
      // NullPointerException.
      inflate(this.getContext(), LayoutIds.feedback_comments, this);
      this.commentsField = this.findViewById(IdRes.comments);
   }

   public String getComments() {
      // Returns an empty string when nothing has been typed.
      return this.commentsField.getText().toString();
   }
}
