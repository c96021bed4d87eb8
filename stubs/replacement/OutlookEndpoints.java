package replacement;

class OutlookEndpoints {
    static void register(ReplacementServer server) {
    }
}
