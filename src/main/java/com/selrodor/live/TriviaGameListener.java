package com.selrodor.live;

/**
 * Told when a trivia game is left. Looked up on the parent fragment first, then on the activity.
 */
public interface TriviaGameListener {
    /**
     * The close button was pressed.
     */
    void onTriviaGameCanceled();

    /**
     * The game ended and its prize page was opened.
     */
    void onTriviaGameEnded(boolean winner);
}
