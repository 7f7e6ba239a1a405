package R;

import org.json.JSONObject;

/** Recebe cada viagem ou recarga fechada por TripTracker (o JSON final da sessão). */
public interface SessionListener {
    void onSessionClosed(JSONObject session);
}
