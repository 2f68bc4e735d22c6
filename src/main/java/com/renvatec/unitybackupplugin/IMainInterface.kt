/*
 * Callback MainClass fires after a picked folder resolves to a DocumentFile.
 */
package com.renvatec.unitybackupplugin

interface IMainInterface {
    fun onFolderPicked()
}
