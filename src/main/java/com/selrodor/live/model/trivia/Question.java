package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped trivia question. correctAnswer is the index of the right entry in answers.
 */
public class Question {

    @SerializedName("question")
    private String question;

    @SerializedName("answers")
    private List<String> answers;

    @SerializedName("correctAnswer")
    private int correctAnswer;

    public Question() {}

    public String getQuestion() {
        return question;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }
}
