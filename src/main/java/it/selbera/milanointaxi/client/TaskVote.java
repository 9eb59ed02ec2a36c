package it.selbera.milanointaxi.client;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.VoteRequest;
import it.selbera.milanointaxi.client.api.VoteResponse;
import it.selbera.milanointaxi.client.api.VoteResult;

/**
 * Posts a vote in the background and returns the result to the listener on the main thread. It
 * makes one attempt, with no retry.
 */
public class TaskVote extends AsyncTask<VoteRequest, Void, VoteResult> {

    public interface TaskVoteListener {
        void onDone(VoteResult result);
    }

    private final TaskVoteListener mListener;

    public TaskVote(Context context, TaskVoteListener listener) {
        mListener = listener;
    }

    @Override
    protected VoteResult doInBackground(VoteRequest... params) {
        return process(params[0]);
    }

    public TaskVote run(VoteRequest input) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
        // The return value lets the caller hold the task so it can cancel it.
        return this;
    }

    private VoteResult process(VoteRequest request) {
        try {
            VoteResponse response = OkHttpWebApiClient.post(ApplicationMilanoInTaxi.API_URL + "Vote", ApplicationMilanoInTaxi.API_USERNAME, ApplicationMilanoInTaxi.API_PASSWORD, ApplicationMilanoInTaxi.API_CONNECT_TIMEOUT, ApplicationMilanoInTaxi.API_READ_TIMEOUT, request, ApplicationMilanoInTaxi.getGson(), VoteResponse.class, true);
            return new VoteResult(request, response);
        }
        catch (Exception e) {
            // Any exception is carried in the result, so the listener still hears back.
            return new VoteResult(request, e);
        }
    }

    @Override
    protected void onPostExecute(VoteResult result) {
        mListener.onDone(result);
    }
}
