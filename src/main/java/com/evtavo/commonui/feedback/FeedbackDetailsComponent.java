/*
 * Collects optional contact details (name, organization, phone, email) and checks them on every
 * keystroke. A shared TextWatcher reruns isValid after any of the four fields changes, then sets
 * or clears the same error on both the email and the phone field. getDetails copies the four
 * current texts into a UserDetails. Phone parsing uses CommonUI.params.region as the default
 * region, so CommonUI.init must have run before isValid is reached with a phone entered.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evtavo.commonui.CommonUI;

import uk.co.o2.android.mynetwork.R;

public class FeedbackDetailsComponent extends LinearLayout {
   private TextInputEditText nameField;
   private TextInputEditText organizationField;
   private TextInputEditText phoneField;
   private TextInputEditText emailField;

   public FeedbackDetailsComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout();
   }

   private void inflateLayout() {
      inflate(this.getContext(), R.layout.feedback_details, this);
      this.nameField = this.findViewById(R.id.name);
      this.organizationField = this.findViewById(R.id.organization);
      this.phoneField = this.findViewById(R.id.phone);
      this.emailField = this.findViewById(R.id.email);
      TextWatcher watcher = new TextWatcher() {
         public void afterTextChanged(Editable editable) {
            if (!FeedbackDetailsComponent.this.isValid()) {
               FeedbackDetailsComponent.this.emailField.setError("You must enter an email address or phone number");
               FeedbackDetailsComponent.this.phoneField.setError("You must enter an email address or phone number");
            } else {
               FeedbackDetailsComponent.this.emailField.setError((CharSequence)null);
               FeedbackDetailsComponent.this.phoneField.setError((CharSequence)null);
            }

         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence text, int start, int before, int count) {
         }
      };
      this.nameField.addTextChangedListener(watcher);
      this.organizationField.addTextChangedListener(watcher);
      this.phoneField.addTextChangedListener(watcher);
      this.emailField.addTextChangedListener(watcher);
   }

   public UserDetails getDetails() {
      return new UserDetails(this.nameField.getText().toString(), this.organizationField.getText().toString(), this.phoneField.getText().toString(), this.emailField.getText().toString());
   }

   /**
    * A blank name and a blank organization make the form valid whatever else is typed. Otherwise a
    * non-empty phone decides on its own: it is valid if PhoneNumberUtil can parse it, and
    * isValidNumber is not consulted. With no phone, an email of any content is required. Example:
    * name "Ann" with empty phone and email gives false, adding email "x" gives true, and phone
    * "abc" gives false even when an email is present.
    */
   public boolean isValid() {
      boolean nameEmpty = this.nameField.getText().toString().equals("");
      boolean valid = true;
      if (nameEmpty && this.organizationField.getText().toString().equals("")) {
         return true;
      } else if (!this.phoneField.getText().toString().equals("")) {
         PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

         try {
            phoneNumberUtil.parse(this.phoneField.getText().toString(), CommonUI.params.region);
            return true;
         } catch (NumberParseException e) {
            return false;
         }
      } else {
         if (this.phoneField.getText().toString().equals("") && this.emailField.getText().toString().equals("")) {
            valid = false;
         }

         return valid;
      }
   }
}
