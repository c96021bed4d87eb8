/*
 * Replacement for Eskom's status page and the tweets relay (issue 5).
 *
 * GET /LoadShedding/GetStatus (http://loadshedding.eskom.co.za, read by StatusJob): answers the first
 * line of data/status.txt that is not blank or a '#' comment, as it stands. Eskom's codes: 1 = not load
 * shedding, 2 = stage 1, 3 = stage 2, 4 = stage 3, 5 = stage 4. Edit the file to change the stage.
 *
 * GET /loadshedding/get-new-tweets.php (https://status-relay.example, OLD TweetsJob) and
 * GET /get-new-tweets.php (https://tweets.example, NEW tweets/GetEskomTweetsWorker), both with
 * userId and lastTweetId: the tweets of data/tweets.json whose "userid" is userId and whose "tweetid"
 * is above lastTweetId, oldest first (newest last), as a JSON array of
 * {"tweetid": long, "createdat": "yyyy-MM-dd HH:mm:ss" (UTC), "tweettext": string}. Edit tweets.json to
 * add tweets (a higher tweetid than any the app has seen); the app drops tweets older than 7 days.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class StatusEndpoints {
    static void register(ReplacementServer server) {
        server.handle("/LoadShedding/GetStatus", (query, dataDir) -> status(dataDir));
        server.handle("/loadshedding/get-new-tweets.php", StatusEndpoints::tweets);
        server.handle("/get-new-tweets.php", StatusEndpoints::tweets);
    }

    static ReplacementServer.Response status(File dataDir) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "status.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                return ReplacementServer.Response.ok("text/plain", line);
        }
        return ReplacementServer.Response.ok("text/plain", "");
    }

    static ReplacementServer.Response tweets(java.util.Map<String, String> query, File dataDir) throws IOException {
        long userId = number(query.get("userId"));
        long lastTweetId = number(query.get("lastTweetId"));
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "tweets.json").toPath()), StandardCharsets.UTF_8));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject tweet = all.getJSONObject(i);
                if (tweet.getLong("userid") == userId && tweet.getLong("tweetid") > lastTweetId)
                    found.add(new JSONObject().put("tweetid", tweet.getLong("tweetid"))
                            .put("createdat", tweet.getString("createdat")).put("tweettext", tweet.getString("tweettext")));
            }
            found.sort((a, b) -> Long.compare(a.optLong("tweetid"), b.optLong("tweetid")));
            return ReplacementServer.Response.ok("application/json", new JSONArray(found).toString());
        } catch (JSONException e) {
            return new ReplacementServer.Response(500, "text/plain", "tweets.json: " + e.getMessage());
        }
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
