/*
 * Binds the trivia form layout. bind takes an already inflated ScrollView root and looks up the
 * email, full-name and phone fields, each with its TextInputLayout wrapper, plus the submit
 * button. It returns an immutable holder whose public fields point at those views. Lookups run in
 * a fixed order and stop at the first missing id, which becomes a NullPointerException naming that
 * resource, so a caller gets every view or an exception. The root is exposed twice, through
 * getRoot and as scrollView.
 */
package app.trivia.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class TriviaFormBinding implements ViewBinding {
  /**
   * Same object as scrollView; reached from outside only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText fullName;

  @NonNull
  public final TextInputLayout fullNameLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextInputEditText phone;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final Button submitButton;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private TriviaFormBinding(@NonNull ScrollView rootView, @NonNull TextInputEditText email,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText fullName,
      @NonNull TextInputLayout fullNameLayout, @NonNull ScrollView scrollView,
      @NonNull TextInputEditText phone, @NonNull TextInputLayout phoneLayout,
      @NonNull Button submitButton) {
    this.rootView = rootView;
    this.email = email;
    this.emailLayout = emailLayout;
    this.fullName = fullName;
    this.fullNameLayout = fullNameLayout;
    this.scrollView = scrollView;
    this.phone = phone;
    this.phoneLayout = phoneLayout;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaFormBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores its id before the lookup, so at a break id still holds the one that was
    // missing. A full pass returns from inside the block and never reaches the throw below.
    missingId: {
      id = R.id.cue_trivia_form_email;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when the id is absent.
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.cue_trivia_form_email_layout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.cue_trivia_form_fullname;
      TextInputEditText fullName = ViewBindings.findChildViewById(rootView, id);
      if (fullName == null) {
        break missingId;
      }

      id = R.id.cue_trivia_form_fullname_layout;
      TextInputLayout fullNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullNameLayout == null) {
        break missingId;
      }

      // The root is cast here, between lookups. A root that is not a ScrollView therefore fails
      // with ClassCastException only after email and full name were found, and before phone is
      // looked up.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.cue_trivia_form_phone;
      TextInputEditText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.cue_trivia_form_phone_layout;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.cue_trivia_form_submit;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      return new TriviaFormBinding((ScrollView) rootView, email, emailLayout, fullName,
          fullNameLayout, scrollView, phone, phoneLayout, submitButton);
    }
    // getResourceName gives the full name in package:type/entry form, so the message names the
    // layout id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
