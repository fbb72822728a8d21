/*
 * Lists what a search screen's host must give SearchUiManager: the views it updates, the activity
 * used for dialogs and animations, a coroutine scope, and the interaction callbacks it receives.
 */
package com.fenmeren.xboxStream.search

import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.fenmeren.xboxStream.userinteraction.InteractionCallback
import kotlinx.coroutines.CoroutineScope

interface SearchUiHost : InteractionCallback {
    /**
     * SearchUiManager calls this on the main dispatcher of coroutineScope after the user cancels
     * the loading dialog.
     */
    fun onCancelled()

    val instructionText : TextView

    val activity: AppCompatActivity

    val searchFlipper: ViewFlipper

    val progressContainer: TextView

    val coroutineScope: CoroutineScope

    val progressBar: ProgressBar

    val networkNameView: TextView

    val listContainer: ViewGroup
}
