/*
 * Replacement for the outlook feed (issue 10).
 *
 * GET /api/get-latest-outlook.php (https://outlook-feed.example, read by outlook.GetOutlookWorker):
 * of the outlooks in data/outlooks.json (a JSON array, edit it to change what the app gets), the one
 * with the latest "eventTime" that is not in the future, as the app parses it (model.SimpleOutlook):
 * {"title", "message", "eventTime", "showUntil" (dates "yyyy-MM-dd HH:mm:ss", this machine's time),
 * "pendingStatusesJson": the outlook's "pendingStatuses" array as JSON text,
 * "stageOffsetsJson": its "stageOffsets" object as JSON text ("" when it has none)}.
 * Each pending status is {"startTime": "yyyy-MM-dd HH:mm:ss", "stage": n, "stageOffsets": {}}.
 * With no such outlook the answer is empty (the app then keeps what it has).
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class OutlookEndpoints {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(ReplacementServer server) {
        server.handle("/api/get-latest-outlook.php", (query, dataDir) -> latest(dataDir));
    }

    static ReplacementServer.Response latest(File dataDir) throws IOException {
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "outlooks.json").toPath()), StandardCharsets.UTF_8));
            LocalDateTime now = LocalDateTime.now();
            JSONObject latest = null;
            LocalDateTime latestTime = null;
            for (int i = 0; i < all.length(); i++) {
                JSONObject outlook = all.getJSONObject(i);
                LocalDateTime time = LocalDateTime.parse(outlook.getString("eventTime"), DATE);
                if (!time.isAfter(now) && (latestTime == null || time.isAfter(latestTime))) {
                    latest = outlook;
                    latestTime = time;
                }
            }
            if (latest == null)
                return ReplacementServer.Response.ok("application/json", "");
            JSONObject offsets = latest.optJSONObject("stageOffsets");
            JSONArray pending = latest.optJSONArray("pendingStatuses");
            JSONObject answer = new JSONObject()
                    .put("title", latest.optString("title"))
                    .put("message", latest.optString("message"))
                    .put("eventTime", latest.getString("eventTime"))
                    .put("showUntil", latest.getString("showUntil"))
                    .put("pendingStatusesJson", pending == null || pending.length() == 0 ? "" : pending.toString())
                    .put("stageOffsetsJson", offsets == null || offsets.length() == 0 ? "" : offsets.toString());
            return ReplacementServer.Response.ok("application/json", answer.toString());
        } catch (JSONException | RuntimeException e) {
            return new ReplacementServer.Response(500, "text/plain", "outlooks.json: " + e.getMessage());
        }
    }
}
