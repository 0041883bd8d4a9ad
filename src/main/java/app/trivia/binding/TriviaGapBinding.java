/*
 * Binds the gap layout: a ConstraintLayout holding a logo with spacers above and below it, a
 * question block with number and title, a score block with a ScoreView and total-score text, and a
 * watermark. bind checks the ten child ids in a fixed order. If all are found, it passes them with
 * the root to a private constructor. The first missing id ends the lookups and is reported by
 * resource name in a NullPointerException. TriviaGameBinding builds this binding over its
 * triviaQuestionGap child.
 */
package app.trivia.binding;

import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.view.TypefaceTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public final class TriviaGapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SimpleDraweeView logo;

  @NonNull
  public final Space bottomSpace;

  @NonNull
  public final Space topSpace;

  /**
   * Typed as plain View, so only View methods are available without a cast; the same holds for
   * scoreLayout.
   */
  @NonNull
  public final View questionLayout;

  @NonNull
  public final TypefaceTextView questionNumber;

  @NonNull
  public final TypefaceTextView questionTitle;

  /**
   * Same object as the root returned by getRoot, taken from the cast in bind.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final View scoreLayout;

  @NonNull
  public final ScoreView score;

  @NonNull
  public final TextView totalScoreText;

  @NonNull
  public final TextView watermark;

  /**
   * Takes layout as the last argument although the field is declared earlier. Several arguments
   * share a type, such as the two Spaces and the two Views, so a swapped pair would still compile;
   * keep the argument order in bind in step with this list.
   */
  private TriviaGapBinding(@NonNull ConstraintLayout rootView, @NonNull SimpleDraweeView logo,
      @NonNull Space bottomSpace, @NonNull Space topSpace, @NonNull View questionLayout,
      @NonNull TypefaceTextView questionNumber, @NonNull TypefaceTextView questionTitle,
      @NonNull View scoreLayout, @NonNull ScoreView score, @NonNull TextView totalScoreText,
      @NonNull TextView watermark, @NonNull ConstraintLayout layout) {
    this.rootView = rootView;
    this.logo = logo;
    this.bottomSpace = bottomSpace;
    this.topSpace = topSpace;
    this.questionLayout = questionLayout;
    this.questionNumber = questionNumber;
    this.questionTitle = questionTitle;
    this.layout = layout;
    this.scoreLayout = scoreLayout;
    this.score = score;
    this.totalScoreText = totalScoreText;
    this.watermark = watermark;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaGapBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if the logo is found but the bottom space is missing, id holds
    // cue_trivia_gap_logo_bottom_space at the break, and the message names that resource.
    missingId: {
      id = R.id.cue_trivia_gap_logo;
      SimpleDraweeView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_logo_bottom_space;
      Space bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_logo_top_space;
      Space topSpace = ViewBindings.findChildViewById(rootView, id);
      if (topSpace == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_question_layout;
      View questionLayout = ViewBindings.findChildViewById(rootView, id);
      if (questionLayout == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_question_number;
      TypefaceTextView questionNumber = ViewBindings.findChildViewById(rootView, id);
      if (questionNumber == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_question_title;
      TypefaceTextView questionTitle = ViewBindings.findChildViewById(rootView, id);
      if (questionTitle == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_score_layout;
      View scoreLayout = ViewBindings.findChildViewById(rootView, id);
      if (scoreLayout == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_score_view;
      ScoreView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_total_score_text;
      TextView totalScoreText = ViewBindings.findChildViewById(rootView, id);
      if (totalScoreText == null) {
        break missingId;
      }

      id = R.id.cue_trivia_gap_watermark;
      TextView watermark = ViewBindings.findChildViewById(rootView, id);
      if (watermark == null) {
        break missingId;
      }

      // Cast after all lookups, so a root that is not a ConstraintLayout passes every check and
      // then fails here with ClassCastException, not with the missing-view message.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      return new TriviaGapBinding((ConstraintLayout) rootView, logo, bottomSpace, topSpace,
          questionLayout, questionNumber, questionTitle, scoreLayout, score, totalScoreText,
          watermark, layout);
    }
    // Reached only through a break, never after a successful pass, because the block ends in a
    // return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
