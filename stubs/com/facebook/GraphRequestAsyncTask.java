/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * runs a Graph request off the main thread and calls its callback on the main thread. */
package com.facebook;

import android.os.AsyncTask;

@SuppressWarnings("deprecation")
public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
    private final GraphRequest request;

    public GraphRequestAsyncTask(GraphRequest request) {
        this.request = request;
    }

    @Override
    protected GraphResponse doInBackground(Void... params) {
        return request.executeAndWait();
    }

    @Override
    protected void onPostExecute(GraphResponse response) {
        if (request.getCallback() != null)
            request.getCallback().onCompleted(response);
    }
}
