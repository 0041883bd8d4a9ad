/*
 * Helpers for the trivia result screen: building the localized result title from the player's
 * rank, opening a prize link, and a points value that is fixed at 1000 whatever game is passed in.
 */
package app.bralavel

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.repository.ScoreRepository

object TriviaShare {

    @JvmStatic
    fun openPrizeUrl(context: Context, prizeUrl: String) {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(prizeUrl)
            )
        )
    }

    /**
     * A negative rank selects the error title; otherwise cueData.triviaPercentage chooses between
     * a percentage title and an "rank of total" title.
     */
    @JvmStatic
    fun buildResultTitle(context: Context, cueData: CUEData, title: String, rank: ScoreRepository.Rank): String {
        return when {
            rank.rank < 0 -> {
                context.getString(R.string.trivia_form_result_title_error)
            }
            // Integer arithmetic: rank 3 of 500 gives 300 / 500 = 0, raised to 1; rank 50 of 200
            // gives 25.
            cueData.triviaPercentage -> {
                // Never show less than 1 percent
                val value = Math.max(100 * rank.rank / rank.of, 1)
                context.getString(R.string.trivia_form_result_title_percents_template, title, value)
            }
            else -> {
                context.getString(R.string.trivia_form_result_title_template, title, rank.rank, rank.of)
            }
        }
    }


    @JvmStatic
    fun getTriviaPoints(triviaGame: TriviaGame): Int {
        return 1000
    }
}
