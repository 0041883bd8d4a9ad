/*
 * Top-level binding for the trivia game layout: a FrameLayout root holding a question subtree and
 * a gap subtree. inflate creates the layout and hands its root to bind. bind finds the two child
 * views and builds a TriviaRootBinding and a TriviaGapBinding over them, so one call resolves the
 * whole view tree down to the form inputs. A missing id at any depth surfaces as a
 * NullPointerException naming that resource.
 */
package app.trivia.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;

public final class TriviaGameBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TriviaRootBinding triviaQuestion;

  @NonNull
  public final TriviaGapBinding triviaQuestionGap;

  private TriviaGameBinding(@NonNull FrameLayout rootView, @NonNull TriviaRootBinding triviaQuestion,
      @NonNull TriviaGapBinding triviaQuestionGap) {
    this.rootView = rootView;
    this.triviaQuestion = triviaQuestion;
    this.triviaQuestionGap = triviaQuestionGap;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the inflated root rather than the parent, and bind
    // needs that root. parent is still passed so the root gets layout params from it, and
    // attaching is done by hand just after.
    View root = inflater.inflate(R.layout.cue_fragment_trivia_game, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TriviaGameBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.triviaQuestion;
      View triviaQuestion = ViewBindings.findChildViewById(rootView, id);
      if (triviaQuestion == null) {
        break missingId;
      }
      // A view missing inside the question subtree throws from the nested bind with that inner id,
      // before triviaQuestionGap is checked.
      TriviaRootBinding binding_triviaQuestion = TriviaRootBinding.bind(triviaQuestion);

      id = R.id.triviaQuestionGap;
      View triviaQuestionGap = ViewBindings.findChildViewById(rootView, id);
      if (triviaQuestionGap == null) {
        break missingId;
      }
      TriviaGapBinding binding_triviaQuestionGap = TriviaGapBinding.bind(triviaQuestionGap);

      // The cast comes last, so a root that is not a FrameLayout fails with ClassCastException
      // only after both subtrees were bound.
      return new TriviaGameBinding((FrameLayout) rootView, binding_triviaQuestion,
          binding_triviaQuestionGap);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
