/*
 * Holds one analytics event: its name, the user it belongs to, and a channel and share id that are
 * filled in after construction.
 */
package co.garlador.garlador;

/**
 * An event sent to the API by Garlador.sendEvent.
 */
class AnalyticsEvent {
    static class Properties {
        String channel;
        String shareId;
    }

    final String name;
    final String userId;
    final Properties properties = new Properties();

    AnalyticsEvent(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }
}
