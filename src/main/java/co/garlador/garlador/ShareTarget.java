/*
 * Immutable record of one resolved app activity. ShareTargetProvider.refresh fills it once with
 * the loaded label, the icon resource and the format the app was found for.
 */
package co.garlador.garlador;

/**
 * An installed app that takes a share, and the format it gets.
 */
class ShareTarget {
    private final String packageName;
    private final String className;
    private final CharSequence label;
    /**
     * Resource id from ResolveInfo.getIconResource, so it belongs to the target app's package.
     */
    private final int icon;
    private final MediaFormat format;

    ShareTarget(String packageName, String className, CharSequence label, int icon, MediaFormat format) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
        this.icon = icon;
        this.format = format;
    }

    String getPackageName() {
        return packageName;
    }

    String getClassName() {
        return className;
    }

    CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }

    MediaFormat getFormat() {
        return format;
    }
}
