/*
 * Package-private holder of two string constants, BUILD and MIGRATION_BUNDLE.
 */
package com.norsalix.facebook;

final class FacebookSdkVersion {

    public static final String BUILD = "3.8.0";

    public static final String MIGRATION_BUNDLE = "fbsdk:20131203";

}
