/*
 * Submits scores and contact forms through ScoreRepository using two switchMap pipelines, so each
 * result LiveData follows only the latest request. BralaVel and trivia scores both go through
 * submitScore, which pairs a ScoreData (service id, device id, score, modified date) with a
 * SubmitConfig holding rank-query timings read from CUEData. The device id is read once in the
 * constructor and attached to every score and form. clearSubmit and clearForm ask the repository
 * to reset its stored results.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import app.bralavel.CueToneMatcher;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;

import java.util.Random;

public class ScoreViewModel extends AndroidViewModel {

    private ScoreRepository repository;
    private final MutableLiveData<ScoreRepository.SubmitRequest> submitRequests = new MutableLiveData<>();
    private final LiveData<ScoreRepository.SubmitResult> submitResults = Transformations.switchMap(submitRequests, new Function<ScoreRepository.SubmitRequest, LiveData<ScoreRepository.SubmitResult>>() {
        @Override
        public LiveData<ScoreRepository.SubmitResult> apply(ScoreRepository.SubmitRequest input) {
            return repository.submitScore(input);
        }
    });

    private final MutableLiveData<ScoreRepository.FormData> formRequests = new MutableLiveData<>();
    private final LiveData<Boolean> formResults = Transformations.switchMap(formRequests, new Function<ScoreRepository.FormData, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(ScoreRepository.FormData input) {
            return repository.submitForm(input);
        }
    });

    private final String deviceId;
    private final Random random;

    public ScoreViewModel(Application application) {
        super(application);

        // Read once here; every score and form submission reuses this value.
        deviceId = CueToneMatcher.getAndroidId(application);
        repository = new ScoreRepository(application);

        // Seeded with the current time and used only to draw BralaVel scores.
        random = new Random(System.currentTimeMillis());
    }

    public LiveData<ScoreRepository.SubmitResult> getSubmitResults() {
        return submitResults;
    }

    public void clearSubmit() {
        repository.clearSubmitResult();
    }

    public void clearForm() {
        repository.clearFormResult();
    }

    public LiveData<Boolean> getFormResults() {
        return formResults;
    }

    public void submitBralaVel(CUEData cueData, CUEService service, boolean isDemoTriggerable, int numberOfWinners) {
        // The BralaVel score is a random int from 0 to Integer.MAX_VALUE - 1 rather than a
        // measured value, and it is sent with the activity type "bralavel".
        submitScore(cueData, service, isDemoTriggerable, "bralavel", random.nextInt(Integer.MAX_VALUE), numberOfWinners);
    }

    public void submitTrivia(CUEData cueData, CUEService service, boolean isDemoTriggerable, int score, int numberOfWinners) {
        submitScore(cueData, service, isDemoTriggerable, "trivia", score, numberOfWinners);
    }

    private void submitScore(CUEData cueData, CUEService service, boolean isDemoTriggerable, String activityType, int score, int numberOfWinners) {
        // service must be non-null, because its id and modified date are read here before anything
        // is posted.
        ScoreRepository.ScoreData scoreData = new ScoreRepository.ScoreData(service.getId(), deviceId, score, service.getModifiedDate());

        // The four timing values are copied out of cueData at call time, so later changes to
        // cueData don't alter a request that is already posted.
        long rankQueryDelayTime = cueData.getRankQueryDelayTime();
        long rankQueryRetryInterval = cueData.getRankQueryRetryInterval();
        long triviaMaxDelayTime = cueData.getTriviaMaxDelayTime();
        long rankerQueryTimeout = cueData.getRankerQueryTimeout();
        ScoreRepository.SubmitConfig submitConfig = new ScoreRepository.SubmitConfig(isDemoTriggerable, activityType, numberOfWinners, rankQueryDelayTime, rankQueryRetryInterval, triviaMaxDelayTime, rankerQueryTimeout);
        // Posting the request makes switchMap call repository.submitScore, and a new submission
        // replaces the source of the previous one.
        submitRequests.setValue(new ScoreRepository.SubmitRequest(submitConfig, scoreData));
    }

    public void submitForm(CUEService service, String fullName, String email, String phone) {
        // service.getId() is read here, so a null service throws before any form request is
        // posted.
        formRequests.setValue(new ScoreRepository.FormData(fullName, email, phone, deviceId, service.getId()));
    }

}
