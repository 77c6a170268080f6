/*
 * The app's version name, as the build writes it into BuildConfig.
 */
package com.brimelix.tucortedo.mobile

import com.brimelix.tucortedo.BuildConfig

object MobileAppVersionConfig {
    const val APP_VERSION_NAME: String = BuildConfig.VERSION_NAME
}
