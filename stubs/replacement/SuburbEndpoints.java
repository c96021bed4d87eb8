/*
 * Replacement for Eskom's suburb search and schedule pages (issue 4), on http://loadshedding.eskom.co.za.
 * Answers from data/municipalities.txt, data/suburbs.txt and data/schedule.txt (formats in their headers).
 *
 * GET /LoadShedding/FindSuburbs?searchText=<text>&maxResults=<n> (SuburbAdapter): the suburbs whose
 * name contains the text (any case), at most n, as a JSON array of
 * {"MunicipalityName", "ProvinceName", "Name", "Id", "Total"}.
 *
 * GET /LoadShedding/GetMunicipalities/?Id=<province id 1..9> (MunicipalityTask): that province's
 * municipalities as a JSON array of {"Text": name, "Value": "<municipality id>"}.
 *
 * GET /LoadShedding/GetSurburbData/?pageSize=<n>&pageNum=<p>&searchTerm=<text>&id=<municipality id>
 * (SuburbFetcher): page p (from 1) of that municipality's suburbs whose name contains the search term,
 * as {"Results": [{"id": "<suburb id>", "text": name, "Tot": total}], "Total": <all matches>}.
 *
 * GET /LoadShedding/GetScheduleM/?suburbId=<id>&stage=<n> (ScheduleJob): an XHTML page with the
 * suburb's load-shedding slots at stages 1..n over the next 31 days: for each day with slots, a
 * class="dayMonth" element holding the date ("Mon, 05 Dec") followed by one element per slot
 * ("08:00 - 10:30"). An unknown suburb gives 404.
 *
 * A suburb's total is the number of its block's lines in schedule.txt (0 when it has no block).
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SuburbEndpoints {
    static void register(ReplacementServer server) {
        server.handle("/LoadShedding/FindSuburbs", SuburbEndpoints::findSuburbs);
        server.handle("/LoadShedding/GetMunicipalities", SuburbEndpoints::municipalities);
        server.handle("/LoadShedding/GetSurburbData", SuburbEndpoints::suburbData);
        server.handle("/LoadShedding/GetScheduleM", SuburbEndpoints::schedule);
    }

    static ReplacementServer.Response findSuburbs(Map<String, String> query, File dataDir) throws IOException {
        String text = query.getOrDefault("searchText", "").toLowerCase(Locale.ROOT);
        int max = number(query.get("maxResults"), Integer.MAX_VALUE);
        List<String[]> municipalities = lines(dataDir, "municipalities.txt", 4);
        JSONArray found = new JSONArray();
        try {
            for (String[] suburb : lines(dataDir, "suburbs.txt", 4)) {
                if (found.length() >= max) break;
                if (!suburb[3].toLowerCase(Locale.ROOT).contains(text)) continue;
                String[] municipality = find(municipalities, 2, suburb[1]);
                found.put(new JSONObject().put("MunicipalityName", municipality == null ? "" : municipality[3])
                        .put("ProvinceName", municipality == null ? "" : municipality[1])
                        .put("Name", suburb[3]).put("Id", Integer.parseInt(suburb[0]))
                        .put("Total", total(dataDir, suburb[2])));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return ReplacementServer.Response.ok("application/json", found.toString());
    }

    static ReplacementServer.Response municipalities(Map<String, String> query, File dataDir) throws IOException {
        String province = query.getOrDefault("Id", "");
        JSONArray found = new JSONArray();
        try {
            for (String[] municipality : lines(dataDir, "municipalities.txt", 4)) {
                if (municipality[0].equals(province))
                    found.put(new JSONObject().put("Text", municipality[3]).put("Value", municipality[2]));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return ReplacementServer.Response.ok("application/json", found.toString());
    }

    static ReplacementServer.Response suburbData(Map<String, String> query, File dataDir) throws IOException {
        String municipality = query.getOrDefault("id", "");
        String term = query.getOrDefault("searchTerm", "").toLowerCase(Locale.ROOT);
        int pageSize = number(query.get("pageSize"), 10);
        int pageNum = number(query.get("pageNum"), 1);
        List<String[]> matches = new ArrayList<>();
        for (String[] suburb : lines(dataDir, "suburbs.txt", 4)) {
            if (suburb[1].equals(municipality) && suburb[3].toLowerCase(Locale.ROOT).contains(term))
                matches.add(suburb);
        }
        JSONArray results = new JSONArray();
        try {
            for (int i = (pageNum - 1) * pageSize; i >= 0 && i < matches.size() && i < pageNum * pageSize; i++) {
                String[] suburb = matches.get(i);
                results.put(new JSONObject().put("id", suburb[0]).put("text", suburb[3]).put("Tot", total(dataDir, suburb[2])));
            }
            return ReplacementServer.Response.ok("application/json",
                    new JSONObject().put("Results", results).put("Total", matches.size()).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static ReplacementServer.Response schedule(Map<String, String> query, File dataDir) throws IOException {
        String[] suburb = find(lines(dataDir, "suburbs.txt", 4), 0, query.getOrDefault("suburbId", ""));
        if (suburb == null)
            return new ReplacementServer.Response(404, "text/plain", "No such suburb: " + query.get("suburbId"));
        int stage = number(query.get("stage"), 0);
        List<String[]> slots = new ArrayList<>();
        for (String[] slot : lines(dataDir, "schedule.txt", 4)) {
            if (slot[0].equals(suburb[2]) && number(slot[1], Integer.MAX_VALUE) <= stage) slots.add(slot);
        }
        DateTimeFormatter dayMonth = DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.ENGLISH);
        StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html><head><title>Load Shedding Schedule</title></head>\n<body>\n");
        LocalDate today = LocalDate.now();
        for (int d = 0; d < 31; d++) {
            LocalDate day = today.plusDays(d);
            StringBuilder times = new StringBuilder();
            for (String[] slot : slots) {
                if (Arrays.asList(slot[2].trim().split("\\s+")).contains(String.valueOf(day.getDayOfMonth())))
                    times.append("<li><a href=\"#\">").append(slot[3].replace("-", " - ")).append("</a></li>\n");
            }
            if (times.length() > 0)
                page.append("<div class=\"scheduleDay\"><div class=\"dayMonth\">").append(day.format(dayMonth))
                        .append("</div>\n<ul>\n").append(times).append("</ul></div>\n");
        }
        page.append("</body></html>\n");
        return ReplacementServer.Response.ok("text/html", page.toString());
    }

    /** The data lines of a file (no blanks, no '#' comments), split on the first n-1 commas. */
    private static List<String[]> lines(File dataDir, String name, int n) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split(",", n);
            for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
            if (fields.length == n) lines.add(fields);
        }
        return lines;
    }

    private static String[] find(List<String[]> lines, int column, String value) {
        for (String[] line : lines) if (line[column].equals(value)) return line;
        return null;
    }

    private static int total(File dataDir, String block) throws IOException {
        int total = 0;
        for (String[] slot : lines(dataDir, "schedule.txt", 4)) if (slot[0].equals(block)) total++;
        return total;
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
