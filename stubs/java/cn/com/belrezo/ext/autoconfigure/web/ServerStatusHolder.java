// Stand-in for the company autoconfigure library's ServerStatusHolder (not served by any
// registry): whether this instance answers its monitor check as in service.
package cn.com.belrezo.ext.autoconfigure.web;

public final class ServerStatusHolder {

    private static volatile boolean inService = true;

    private ServerStatusHolder() {
    }

    public static boolean isInService() {
        return inService;
    }

    public static void setInService(boolean inService) {
        ServerStatusHolder.inService = inService;
    }
}
