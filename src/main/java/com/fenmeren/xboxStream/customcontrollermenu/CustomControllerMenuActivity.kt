/*
 * Shows the option list for one search-result entry, chosen by the "adapter_position" intent
 * extra, in a RecyclerView. Item id 3 opens the layout editor with that entry's layout id and
 * preferences key. Item id 4 asks for confirmation and then clears the layout saved under that
 * key. Switch items store their boolean under their own key. A static savePending flag, set just
 * before the editor opens, makes onResume show a "saved" toast once on return. View lookups go
 * through a lazily built cache.
 */
package com.fenmeren.xboxStream.customcontrollermenu

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.draggableviews.DynamicLayoutParcel
import com.fenmeren.xboxStream.optionsmenu.OptionItem
import com.fenmeren.xboxStream.optionsmenu.OptionsAdapter
import com.fenmeren.xboxStream.optionsmenu.OptionsCallback
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxStream.utils.ActivityNavigator
import com.fenmeren.xboxStream.utils.DeviceUtils
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.utils.setStatusBarColorRes
import com.fenmeren.xboxStream.utils.transparentNavigation
import java.util.HashMap

class CustomControllerMenuActivity : AppCompatActivity(), OptionsCallback {

    /**
     * Assigned in setupRecyclerView; onDestroy uses it, so onCreate must have completed.
     */
    private lateinit var adapter: OptionsAdapter

    /**
     * Created on the first lookup; a null entry makes the next lookup call findViewById again.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Index into App.searchResults.second; both launchEditor and the restore dialog depend on it.
     */
    private var itemPosition: Int = 0

    private fun setupRecyclerView() {
        with(findViewCached(ViewIds.items_rv) as RecyclerView) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CustomControllerMenuActivity)
            // Inside with, adapter names the RecyclerView's property, so also stores the same
            // instance in the activity field.
            adapter = OptionsAdapter(this@CustomControllerMenuActivity, OptionsMenuItems.createGenericOptions(this@CustomControllerMenuActivity)).also {
                this@CustomControllerMenuActivity.adapter = it
            }
        }
    }

    private fun launchEditor() {
        // Throws if searchResults is null or the entry has no controllerMenu.
        val (layoutId, sharedPrefsKey) = App.searchResults!!.second[itemPosition].controllerMenu!!
        val props = DynamicLayoutParcel(sharedPrefsKey, layoutId, DeviceUtils.getStatusBarHeight(window), 0)
        // Set before navigating so that onResume, when the editor returns, shows the saved toast.
        savePending = true
        ActivityNavigator.openLayoutEditor(this, props)
    }

    private fun showRestoreDialog() {
        val dialog = DialogHelper.createConfirmDialog(
                context = this,
                msg = getString(R.string.restore_msg),
                positiveClick = DialogInterface.OnClickListener { dialogInterface, _ ->
                    val (_, key) = App.searchResults!!.second[itemPosition].controllerMenu!!
                    // Storing null under the key discards the customized layout.
                    App.sharedPrefs.putObject(key, null)
                    DialogHelper.showToast(this@CustomControllerMenuActivity, this@CustomControllerMenuActivity.getString(R.string.custom_controller_reset))
                    dialogInterface.dismiss()
                },
                negativeClick = DismissListener)
        dialog.show()
    }

    override fun onItemClicked(optionItem: OptionItem) {

        // Other ids, including switch rows, are ignored here.
        when (optionItem.id) {
            3 -> launchEditor()
            4 -> showRestoreDialog()
        }
    }

    override fun onSwitchChanged(buttonView: CompoundButton, item: OptionItem, isEnabled: Boolean) {
        // Throws if a switch item has no preference key.
        val key = item.sharedPrefKey!!
        OptionsMenuItems.setBoolOption(key, isEnabled)
        System.out.println()
    }

    override fun onIntValueChanged(item: OptionItem, value: Int) {}

    override fun getRecyclerView(): RecyclerView = findViewCached(ViewIds.items_rv) as RecyclerView

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_custom_controller_menu)
        // Falls back to position 0 when the extra is missing.
        itemPosition = intent.getIntExtra("adapter_position", 0)
        window.setStatusBarColorRes(android.R.color.black)
        window.transparentNavigation()
        setupRecyclerView()
    }

    override fun onDestroy() {
        adapter.clearBoundViews()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The flag is static, so it survives recreation of the activity; it is cleared first so
        // the toast shows only once.
        if (savePending) {
            savePending = false
            showToast(this.getString(R.string.custom_controller_saved))
        }
    }

    private fun showToast(msg: String) {
        DialogHelper.showToast(this, msg)
    }

    /**
     * Returns the cached view for the id, or looks it up and caches it; the cast callers make
     * assumes the id exists in the layout.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Single stateless listener reused for the dialog's negative button.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    companion object {
        // Set when the layout editor is opened, so the "saved" toast shows on return.
        private var savePending = false
    }
}
