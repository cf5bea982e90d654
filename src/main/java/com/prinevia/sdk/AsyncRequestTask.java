/*
 * Adapts AsyncTask for request tasks. Subclasses implement runInBackground and override onPreRun,
 * onPostRun or onFailedRun, because the AsyncTask hooks are final. Any checked or runtime
 * exception from the background step is stored as a PaymentException and routed to onFailedRun
 * afterwards, so exactly one of onPostRun and onFailedRun runs per execution.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Base of every server task: runInBackground runs off the main thread, and its result or failure
 * reaches onPostRun or onFailedRun on the main thread, after onPreRun.
 */
public abstract class AsyncRequestTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private static final String TAG = AsyncRequestTask.class.getName();

	protected Context context;
	/**
	 * The error is set in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the main thread.
	 */
	private PaymentException error;

	public AsyncRequestTask(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	protected abstract Result runInBackground(Params[] params) throws IOException, JSONException, PaymentException;

	protected void onPreRun() {
	}

	protected void onPostRun(Result result) {
	}

	protected void onFailedRun(PaymentException e) {
		DebugUtils.v(TAG, "request failed: " + e.getMessage());
	}

	@Override
	protected final void onPreExecute() {
		onPreRun();
	}

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return runInBackground(params);
		} catch (PaymentException e) {
			error = e;
		} catch (IOException e) {
			// An IOException becomes NETWORK_ERROR, while JSON and other runtime failures become
			// SERVER_ERROR.
			error = new PaymentException(PaymentException.ErrorType.NETWORK_ERROR, e.getMessage());
		} catch (JSONException e) {
			error = new PaymentException(PaymentException.ErrorType.SERVER_ERROR, e.getMessage());
		} catch (RuntimeException e) {
			error = new PaymentException(PaymentException.ErrorType.SERVER_ERROR, e.toString());
		}
		// null is returned on failure. onPostExecute checks error rather than the result, so a
		// task that returns null on success still reaches onPostRun.
		return null;
	}

	@Override
	protected final void onPostExecute(Result result) {
		if (error != null) {
			onFailedRun(error);
		} else {
			onPostRun(result);
		}
	}
}
