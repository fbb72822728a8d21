/*
 * Activity extension properties that look up each main-menu view by its ViewIds constant on every
 * read, with no caching. Each declares a non-null type, so reading one whose id is absent from the
 * current content view throws.
 */
package kotlinx.android.synthetic.main.activity_main_menu

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.ViewIds

/**
 * The views of activity_main_menu by their ids, as MainMenuActivity reads them.
 */
val Activity.papa_view: ConstraintLayout get() = findViewById(ViewIds.papa_view)

val Activity.main_menu_cv: View get() = findViewById(ViewIds.main_menu_cv)

val Activity.progress_bar: View get() = findViewById(ViewIds.progress_bar)

val Activity.main_menu_rv: RecyclerView get() = findViewById(ViewIds.main_menu_rv)

val Activity.crown_iv: AppCompatImageView get() = findViewById(ViewIds.crown_iv)
