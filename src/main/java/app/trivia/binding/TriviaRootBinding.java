/*
 * Binds the question screen's ConstraintLayout root and its three included parts: the form
 * container, the header and the main content. bind finds each included view by id and immediately
 * builds its binding, so one call resolves the nested subtrees too. The first missing id, whether
 * at this level or inside a nested bind, ends the process with a NullPointerException naming it.
 * TriviaGameBinding builds this binding over its triviaQuestion child.
 */
package app.trivia.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;

public final class TriviaRootBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as the private root; set from the cast at the start of bind.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final TriviaFormContainerBinding form;

  @NonNull
  public final TriviaHeaderBinding header;

  @NonNull
  public final TriviaMainContentBinding mainContent;

  private TriviaRootBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout layout,
      @NonNull TriviaFormContainerBinding form, @NonNull TriviaHeaderBinding header,
      @NonNull TriviaMainContentBinding mainContent) {
    this.rootView = rootView;
    this.layout = layout;
    this.form = form;
    this.header = header;
    this.mainContent = mainContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaRootBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a ConstraintLayout fails at once with
      // ClassCastException, before the missing-view checks run.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.triviaForm;
      View triviaForm = ViewBindings.findChildViewById(rootView, id);
      if (triviaForm == null) {
        break missingId;
      }
      // Subtrees are bound in the order form, header, main content. A view missing in the form
      // subtree is reported before the header is even looked up.
      TriviaFormContainerBinding binding_form = TriviaFormContainerBinding.bind(triviaForm);

      id = R.id.triviaHeader;
      View triviaHeader = ViewBindings.findChildViewById(rootView, id);
      if (triviaHeader == null) {
        break missingId;
      }
      TriviaHeaderBinding binding_header = TriviaHeaderBinding.bind(triviaHeader);

      id = R.id.triviaMainContent;
      View triviaMainContent = ViewBindings.findChildViewById(rootView, id);
      if (triviaMainContent == null) {
        break missingId;
      }
      TriviaMainContentBinding binding_mainContent =
          TriviaMainContentBinding.bind(triviaMainContent);

      return new TriviaRootBinding((ConstraintLayout) rootView, layout, binding_form, binding_header,
          binding_mainContent);
    }
    // Only the ids checked at this level arrive here; a missing view inside a nested layout throws
    // from that layout's own bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
