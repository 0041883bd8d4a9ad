/*
 * Binds the container around the trivia form: a ScrollView root holding a LinearLayout, the
 * included form layout, a sponsor image, a watermark, a hyperlink, loading dots and two message
 * texts. bind resolves each id under the given root in order. It builds the nested
 * TriviaFormBinding from the included form view, so one call resolves the whole form subtree as
 * well. The first missing id ends the lookups and is thrown as a NullPointerException carrying its
 * resource name.
 */
package app.trivia.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;
import com.selrodor.live.view.TypefaceTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public final class TriviaFormContainerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout container;

  /**
   * Nested binding built over the included form view; its own fields give the inputs and the
   * submit button.
   */
  @NonNull
  public final TriviaFormBinding form;

  @NonNull
  public final SimpleDraweeView sponsor;

  @NonNull
  public final TextView watermark;

  @NonNull
  public final TypefaceTextView hyperlink;

  @NonNull
  public final TypefaceTextView loadingDots;

  @NonNull
  public final TypefaceTextView mainMessage;

  @NonNull
  public final TypefaceTextView messageLabel;

  private TriviaFormContainerBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout container, @NonNull TriviaFormBinding form,
      @NonNull SimpleDraweeView sponsor, @NonNull TextView watermark,
      @NonNull TypefaceTextView hyperlink, @NonNull TypefaceTextView loadingDots,
      @NonNull TypefaceTextView mainMessage, @NonNull TypefaceTextView messageLabel) {
    this.rootView = rootView;
    this.container = container;
    this.form = form;
    this.sponsor = sponsor;
    this.watermark = watermark;
    this.hyperlink = hyperlink;
    this.loadingDots = loadingDots;
    this.mainMessage = mainMessage;
    this.messageLabel = messageLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaFormContainerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Step order decides which id is reported when several are missing. With both sponsor and
    // watermark absent, the break happens at the sponsor step and the message names
    // cue_trivia_sponsor_view.
    missingId: {
      id = R.id.cue_trivia_form_container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.cue_trivia_form_layout;
      View cue_trivia_form_layout = ViewBindings.findChildViewById(rootView, id);
      if (cue_trivia_form_layout == null) {
        break missingId;
      }
      // The nested bind runs as soon as the form view is found. A view missing inside the form
      // throws from TriviaFormBinding.bind with that inner id, before sponsor, watermark or the
      // text views are looked up. That included view must also be a ScrollView, or the nested cast
      // fails.
      TriviaFormBinding binding_form = TriviaFormBinding.bind(cue_trivia_form_layout);

      // TriviaMainContentBinding uses this id and the watermark id as well. The two do not clash,
      // because each bind searches only under the root it is given.
      id = R.id.cue_trivia_sponsor_view;
      SimpleDraweeView sponsor = ViewBindings.findChildViewById(rootView, id);
      if (sponsor == null) {
        break missingId;
      }

      id = R.id.cue_trivia_watermark;
      TextView watermark = ViewBindings.findChildViewById(rootView, id);
      if (watermark == null) {
        break missingId;
      }

      id = R.id.hyperlink_text;
      TypefaceTextView hyperlink = ViewBindings.findChildViewById(rootView, id);
      if (hyperlink == null) {
        break missingId;
      }

      id = R.id.loading_dots;
      TypefaceTextView loadingDots = ViewBindings.findChildViewById(rootView, id);
      if (loadingDots == null) {
        break missingId;
      }

      id = R.id.main_message;
      TypefaceTextView mainMessage = ViewBindings.findChildViewById(rootView, id);
      if (mainMessage == null) {
        break missingId;
      }

      id = R.id.message_label;
      TypefaceTextView messageLabel = ViewBindings.findChildViewById(rootView, id);
      if (messageLabel == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root that is not a ScrollView passes
      // every check and then fails with ClassCastException.
      return new TriviaFormContainerBinding((ScrollView) rootView, container, binding_form, sponsor,
          watermark, hyperlink, loadingDots, mainMessage, messageLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
