/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * a Graph request. Only GET "me" is answered, and only for the stand-in account, with the
 * requested fields of one plain profile. */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private AccessToken accessToken;
    private String graphPath;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;
    private Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    Callback getCallback() {
        return callback;
    }

    /** Answers the request in this process. */
    GraphResponse executeAndWait() {
        if (accessToken != AccessToken.STAND_IN_ACCOUNT)
            return new GraphResponse(null, new FacebookException("not signed in"));
        if (httpMethod != HttpMethod.GET || !"me".equals(graphPath))
            return new GraphResponse(null, new FacebookException("unsupported request " + graphPath));
        try {
            JSONObject profile = new JSONObject()
                    .put("first_name", "Test")
                    .put("last_name", "Reader")
                    .put("email", "test.reader@example.com")
                    .put("token_for_business", "standin1");
            String fields = parameters.getString("fields");
            if (fields == null)
                return new GraphResponse(profile, null);
            JSONObject answer = new JSONObject();
            for (String field : fields.split(","))
                if (profile.has(field.trim()))
                    answer.put(field.trim(), profile.get(field.trim()));
            return new GraphResponse(answer, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
