/*
 * Binds the trivia header: a ConstraintLayout holding a TextureView, a close button, a
 * CountdownProgressBar, a header view and a ScoreView. bind looks up each id under the given root
 * and stops at the first one missing, throwing a NullPointerException with its resource name.
 * Otherwise it returns a holder with the five views. TriviaRootBinding builds this binding from
 * its triviaHeader child.
 */
package app.trivia.binding;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrodor.live.R;
import com.selrodor.live.view.CountdownProgressBar;
import com.selrodor.live.view.ScoreView;

public final class TriviaHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final CountdownProgressBar countdown;

  /**
   * Typed as plain View, so callers get only View methods without a cast.
   */
  @NonNull
  public final View header;

  @NonNull
  public final ScoreView score;

  @NonNull
  public final TextureView texture;

  private TriviaHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton close,
      @NonNull CountdownProgressBar countdown, @NonNull View header, @NonNull ScoreView score,
      @NonNull TextureView texture) {
    this.rootView = rootView;
    this.close = close;
    this.countdown = countdown;
    this.header = header;
    this.score = score;
    this.texture = texture;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TriviaHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The texture is checked first. When it is missing along with others, the message names
    // cue_texture_view, even though the constructor lists close first.
    missingId: {
      id = R.id.cue_texture_view;
      TextureView texture = ViewBindings.findChildViewById(rootView, id);
      if (texture == null) {
        break missingId;
      }

      id = R.id.cue_trivia_close;
      ImageButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.cue_trivia_count_down;
      CountdownProgressBar countdown = ViewBindings.findChildViewById(rootView, id);
      if (countdown == null) {
        break missingId;
      }

      id = R.id.cue_trivia_header_view;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.cue_trivia_score_view;
      ScoreView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      // The root is cast after the lookups, so a root of another type passes them and then fails
      // with ClassCastException.
      return new TriviaHeaderBinding((ConstraintLayout) rootView, close, countdown, header, score,
          texture);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
