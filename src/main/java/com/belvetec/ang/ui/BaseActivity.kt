/*
 * Gives toolbar screens a single setup call that installs the toolbar as the action bar and sets
 * the up arrow and the title, plus helpers that show or hide the loading indicator; tapping the up
 * arrow simply finishes the activity.
 */
package com.belvetec.ang.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.belvetec.ang.R

/** Base of the screens with a toolbar (id `toolbar`) and a loading indicator (id `progressBar`). */
abstract class BaseActivity : AppCompatActivity() {

    protected fun setContentViewWithToolbar(view: View, showHomeAsUp: Boolean, title: String) {
        setContentView(view)
        setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(showHomeAsUp)
        this.title = title
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    protected fun showLoading() {
        // Does nothing when the layout has no progressBar.
        findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    protected fun hideLoading() {
        findViewById<View>(R.id.progressBar)?.visibility = View.GONE
    }
}
