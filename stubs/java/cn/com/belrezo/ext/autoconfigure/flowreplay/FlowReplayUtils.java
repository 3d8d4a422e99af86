// Stand-in for the company autoconfigure library's FlowReplayUtils (not served by any registry):
// a replay environment is marked by the system property flow.replay=true.
package cn.com.belrezo.ext.autoconfigure.flowreplay;

public final class FlowReplayUtils {

    private FlowReplayUtils() {
    }

    public static boolean isReplayEnv() {
        return Boolean.getBoolean("flow.replay");
    }
}
