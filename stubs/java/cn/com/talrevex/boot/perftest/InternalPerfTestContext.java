// Stand-in for the company boot library's InternalPerfTestContext (not served by any registry):
// keeps the current thread's perf-test mode in a thread local.
package cn.com.talrevex.boot.perftest;

public final class InternalPerfTestContext {

    private static final ThreadLocal<String[]> MODE = new ThreadLocal<>();

    private InternalPerfTestContext() {
    }

    public static void markAsNormal() {
        MODE.remove();
    }

    public static void markAsPerfTest(String sceneId, boolean testCluster) {
        MODE.set(new String[]{sceneId, String.valueOf(testCluster)});
    }

    public static boolean isCurrentInPerfTestMode() {
        return MODE.get() != null;
    }

    public static String getCurrentSceneId() {
        String[] mode = MODE.get();
        return mode == null ? null : mode[0];
    }

    public static boolean isTestCluster() {
        String[] mode = MODE.get();
        return mode != null && Boolean.parseBoolean(mode[1]);
    }
}
