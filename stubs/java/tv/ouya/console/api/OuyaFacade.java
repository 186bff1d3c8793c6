/*
 * Stand-in for the OUYA console SDK's facade. Game data is really kept, for the life of the
 * process, and given back; init keeps nothing.
 */
package tv.ouya.console.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class OuyaFacade {
    private static final OuyaFacade instance = new OuyaFacade();
    private final Map<String, String> gameData = new HashMap<>();

    public static OuyaFacade getInstance() {
        return instance;
    }

    public void init(Context context, Bundle developerInfo) {
    }

    public synchronized void putGameData(String key, String value) {
        gameData.put(key, value);
    }

    public synchronized String getGameData(String key) {
        return gameData.get(key);
    }
}
