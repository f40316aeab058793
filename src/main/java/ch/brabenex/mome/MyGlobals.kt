/*
 * Holds app-wide constants: section ids, the preferences file name and key, app-mode values,
 * intent keys and a log tag.
 */
package ch.brabenex.mome

object MyGlobals {
    val SECTION_LOGIN = 1
    val SECTION_PROJECTS = 2
    val SECTION_SETTINGS = 3

    val SHARED_PREFS_ID = "mome_persist"
    val KEY_APP_MODE = "app_mode"

    val APP_MODE_STANDALONE = 1
    val APP_MODE_SERVER = 2

    val EDIT_ID = "edit_id"

    val PERSIST_DATA_SECTION = "section"

    // Log
    val LOG_LOCAL_REPO_PROVIDER = "LocalRepoProviderDebug"
}
