/*
 * Builds a share analytics event for a user, carrying the share id.
 */
package co.garlador.garlador;

class ShareLinkBuilder {
    static AnalyticsEvent buildShareEvent(String userId, String shareId) {
        AnalyticsEvent event = new AnalyticsEvent("share", userId);
        event.properties.shareId = shareId;
        return event;
    }
}
