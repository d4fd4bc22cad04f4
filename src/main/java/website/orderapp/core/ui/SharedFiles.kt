/*
 * Unchanged FileProvider subclass giving the app its own file-sharing provider class.
 */
package website.orderapp.core.ui

import androidx.core.content.FileProvider

class SharedFiles : FileProvider()
