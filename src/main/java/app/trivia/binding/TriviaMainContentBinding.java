/*
 * Binds the main question content: a ConstraintLayout root with an AnswersView, the question text,
 * its number, a number-dots text, a sponsor image and a watermark. bind resolves the six ids in
 * order under the given root. The first missing one stops the lookups and becomes a
 * NullPointerException carrying its resource name; otherwise a holder of all six views is
 * returned. TriviaRootBinding builds this binding over its triviaMainContent child.
 */
package app.trivia.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;
import com.selrodor.live.view.AnswersView;
import com.selrodor.live.view.TypefaceTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public final class TriviaMainContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AnswersView answers;

  @NonNull
  public final TypefaceTextView question;

  @NonNull
  public final TypefaceTextView questionNumber;

  @NonNull
  public final TypefaceTextView questionNumberDots;

  @NonNull
  public final SimpleDraweeView sponsor;

  @NonNull
  public final TextView watermark;

  private TriviaMainContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AnswersView answers, @NonNull TypefaceTextView question,
      @NonNull TypefaceTextView questionNumber, @NonNull TypefaceTextView questionNumberDots,
      @NonNull SimpleDraweeView sponsor, @NonNull TextView watermark) {
    this.rootView = rootView;
    this.answers = answers;
    this.question = question;
    this.questionNumber = questionNumber;
    this.questionNumberDots = questionNumberDots;
    this.sponsor = sponsor;
    this.watermark = watermark;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaMainContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If only the question text is missing, the answers lookup succeeds, id then holds
    // cue_trivia_question at the break, and that name is reported.
    missingId: {
      id = R.id.cue_trivia_answers_layout;
      // findChildViewById is generic, so the result is cast to AnswersView at this assignment. A
      // view of another class under this id fails here with ClassCastException instead of reaching
      // the missing-view path.
      AnswersView answers = ViewBindings.findChildViewById(rootView, id);
      if (answers == null) {
        break missingId;
      }

      id = R.id.cue_trivia_question;
      TypefaceTextView question = ViewBindings.findChildViewById(rootView, id);
      if (question == null) {
        break missingId;
      }

      id = R.id.cue_trivia_question_number;
      TypefaceTextView questionNumber = ViewBindings.findChildViewById(rootView, id);
      if (questionNumber == null) {
        break missingId;
      }

      id = R.id.cue_trivia_question_number_dots;
      TypefaceTextView questionNumberDots = ViewBindings.findChildViewById(rootView, id);
      if (questionNumberDots == null) {
        break missingId;
      }

      // Same sponsor and watermark ids as in TriviaFormContainerBinding. This bind searches only
      // under its own root, so it reads the copies inside this subtree.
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

      // The root cast comes last, so a root of the wrong type fails with ClassCastException only
      // after all six views were found.
      return new TriviaMainContentBinding((ConstraintLayout) rootView, answers, question,
          questionNumber, questionNumberDots, sponsor, watermark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
