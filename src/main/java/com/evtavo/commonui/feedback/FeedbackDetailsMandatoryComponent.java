/*
 * Collects name, organization and a required phone number behind a submit button that stays
 * disabled until the phone is valid. A shared TextWatcher on all three fields reruns isValid after
 * each change, toggling the phone error and the button together. Pressing submit checks again,
 * notifies the SelectionListener, then locks the view. Validation reads CommonUI.params.region, so
 * CommonUI.init must have run before a phone is entered.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evtavo.commonui.CommonUI;

import uk.co.o2.android.mynetwork.R;

public class FeedbackDetailsMandatoryComponent extends LinearLayout {
   private TextInputEditText nameField;
   private TextInputEditText organizationField;
   private TextInputEditText phoneField;
   private Button submitButton;
   private FeedbackDetailsMandatoryComponent.SelectionListener selectionListener;

   public FeedbackDetailsMandatoryComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout();
   }

   private void inflateLayout() {
      inflate(this.getContext(), R.layout.feedback_details_mandatory, this);
      this.nameField = this.findViewById(R.id.name);
      this.organizationField = this.findViewById(R.id.organization);
      this.phoneField = this.findViewById(R.id.phone);
      this.submitButton = this.findViewById(R.id.submit);
      // Starts disabled because the fields begin empty, and an empty phone is invalid.
      this.submitButton.setEnabled(false);
      TextWatcher watcher = new TextWatcher() {
         // Name and organization edits also trigger this check, so typing a name while the phone
         // is still blank already shows the invalid-phone error.
         public void afterTextChanged(Editable editable) {
            if (!FeedbackDetailsMandatoryComponent.this.isValid()) {
               FeedbackDetailsMandatoryComponent.this.phoneField.setError(FeedbackDetailsMandatoryComponent.this.getContext().getString(R.string.feedback_invalid_phone_number));
               FeedbackDetailsMandatoryComponent.this.submitButton.setEnabled(false);
            } else {
               FeedbackDetailsMandatoryComponent.this.phoneField.setError(null);
               FeedbackDetailsMandatoryComponent.this.submitButton.setEnabled(true);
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
      this.submitButton.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            // Validity is checked again at click time, and the listener runs before the fields are
            // locked.
            if (FeedbackDetailsMandatoryComponent.this.isValid()) {
               if (FeedbackDetailsMandatoryComponent.this.selectionListener != null) {
                  FeedbackDetailsMandatoryComponent.this.selectionListener.onSelected();
               }

               // After a valid submit the button disappears and every field is
               // disabled, so this view cannot submit again.
               FeedbackDetailsMandatoryComponent.this.submitButton.setVisibility(View.GONE);
               FeedbackDetailsMandatoryComponent.this.phoneField.setEnabled(false);
               FeedbackDetailsMandatoryComponent.this.nameField.setEnabled(false);
               FeedbackDetailsMandatoryComponent.this.organizationField.setEnabled(false);
               FeedbackDetailsMandatoryComponent.this.submitButton.setEnabled(false);
            }

         }
      });
   }

   /**
    * No email field exists here, so the fourth UserDetails value is always an empty string.
    */
   public UserDetails getDetails() {
      return new UserDetails(this.nameField.getText().toString(), this.organizationField.getText().toString(), this.phoneField.getText().toString(), "");
   }

   /**
    * Valid only when the phone is non-empty, parses against CommonUI.params.region, and
    * PhoneNumberUtil.isValidNumber accepts the parsed result; name and organization never affect
    * it. Example: "abc" fails to parse and gives false, and a number that parses but has the wrong
    * length for its region fails isValidNumber and also gives false.
    */
   public boolean isValid() {
      if (!this.phoneField.getText().toString().equals("")) {
         PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

         try {
            return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(this.phoneField.getText().toString(), CommonUI.params.region));
         } catch (NumberParseException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   public void setSelectionListener(FeedbackDetailsMandatoryComponent.SelectionListener listener) {
      this.selectionListener = listener;
   }

   public interface SelectionListener {
      void onSelected();
   }
}
