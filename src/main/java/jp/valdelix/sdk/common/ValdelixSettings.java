/*
 * Holds the server environment, a process-wide static that starts as PRODUCTION and is replaced by
 * setEnvironment, plus a fixed preference key string. Callers build URLs from
 * getEnvironment().getHost(). The tests switch to LOCAL so that requests reach a server on this
 * machine.
 */
package jp.valdelix.sdk.common;

/**
 * SDKの設定
 */
public class ValdelixSettings {

    /**
     * SDKのサーバー。LOCAL はこのマシン（テスト用）
     */
    public enum Environment {
        PRODUCTION("sdk.valdelix.jp"),
        LOCAL("localhost");

        private final String host;

        Environment(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }

    private static Environment environment = Environment.PRODUCTION;

    private static final String sharedPrefKeyIUserId = "7AD6E70C936A7223FF2F1663258F4A0A";

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment env) {
        environment = env;
    }

    public static String getSharedPrefKeyIUserId() {
        return sharedPrefKeyIUserId;
    }
}
