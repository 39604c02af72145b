/*
 * Subclasses FileProvider unchanged, giving the app its own provider class name.
 */
package co.melvono.whats.provider;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {
}
