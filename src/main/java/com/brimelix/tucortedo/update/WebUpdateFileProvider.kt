/*
 * Gives the update code its own FileProvider subclass for sharing files through content URIs.
 */
package com.brimelix.tucortedo.update

import androidx.core.content.FileProvider

class WebUpdateFileProvider : FileProvider()
