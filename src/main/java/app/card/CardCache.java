package app.card;

import app.data.JsonData;

import com.quaridor.ccmd.ui.ActionDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's cards as last fetched ({cards:[...]}), kept for the session and cleared on start
 * and login. Also stands as card.CardCache for ActionDispatcher's fallback (of).
 */
public final class CardCache {
    public static final CardCache INSTANCE = new CardCache();

    private final List<JsonData> cards = new ArrayList<>();

    private CardCache() {
    }

    public static void updateCards(JsonData data) {
        synchronized (INSTANCE) {
            INSTANCE.cards.clear();
            INSTANCE.cards.addAll(data.getDataList("cards"));
        }
    }

    /**
     * Fallback for an unrouted command with a filled form: the action's request parameters, which
     * now carry the form data, become the parameters that are returned and sent.
     */
    public static JsonData of(ActionDispatcher action) {
        return action.getPayload();
    }

    public synchronized void clear() {
        cards.clear();
    }
}
