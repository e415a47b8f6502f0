package co.garlador.garlador;

import android.support.v4.content.FileProvider;

/**
 * Serves the SDK's media files to the apps that a share goes to. Its own class, so that its
 * manifest entry does not clash with an app's own FileProvider.
 */
public class GarladorFileProvider extends FileProvider {
}
