package replacement;

class SuburbEndpoints {
    static void register(ReplacementServer server) {
    }
}
