/*
 * Runs the screen for buying ad removal. Each resume checks premium status, and unless the pay
 * container is already showing, fetches details for the lifetime product. It then either reveals
 * the pay container with the product's price or shows an error text and hides the container. A tap
 * on pay buys the cached product, and a status of 0 on the StatusCallback switches to the
 * already-paid page. Coroutines run on the main dispatcher under one job that onDestroy cancels.
 */
package com.fenmeren.xboxStream.noads

import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ads.AdEnforcer
import com.fenmeren.xboxStream.ads.InAppPurchasesManager
import com.fenmeren.xboxStream.ads.StatusCallback
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.utils.setStatusBarColorRes
import com.fenmeren.xboxStream.utils.transparentNavigation
import com.fenmeren.xboxStream.utils.views.textviews.NunitosansTextView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoAdsActivity : AppCompatActivity(), CoroutineScope, StatusCallback {

    /**
     * Parent of every coroutine started with launch here, because coroutineContext adds it to
     * Main; cancelling it in onDestroy stops pending fetches and purchases.
     */
    private val job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Once true, queryInAppPurchases skips refetching on later resumes; onCreate resets it for a
     * new instance.
     */
    private var paymentShown: Boolean = false
    /**
     * Filled only by an OK fetch, so it stays null until then; onPayClick returns early while it
     * is null.
     */
    private var products: List<SkuDetails>? = null

    /**
     * Only status 0 is acted on; every other status is ignored.
     */
    override fun onStatusChanged(status: Int, eventDescription: String?) {
        when (status) {
            0 -> showAlreadyPaid()
        }
    }

    private fun showAlreadyPaid() {
        findViewById<NunitosansTextView>(R.id.no_ads_plea_tv).text =
            getString(R.string.no_ads_user_paid)
        setFlipperPage(1)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_ads)
        // make sure we can change the view
        paymentShown = false
        setupWindow()
        setFlipperAnimations()
    }

    private fun setFlipperAnimations() {
        findViewById<ViewFlipper>(R.id.pay_flipper)
            .setInAnimation(this, android.R.anim.slide_in_left)
        findViewById<ViewFlipper>(R.id.pay_flipper)
            .setOutAnimation(this, android.R.anim.slide_out_right)
    }

    /**
     * Sets the page only when it differs from the one shown, so the current child is not set
     * again.
     */
    private fun setFlipperPage(i: Int) {
        if (findViewById<ViewFlipper>(R.id.pay_flipper).displayedChild != i) {
            findViewById<ViewFlipper>(R.id.pay_flipper).displayedChild = i
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Returns silently when no cached product matches the lifetime SKU; a toast appears only when
     * buyProduct returns false.
     */
    fun onPayClick(view: View) {
        launch(Dispatchers.Main) {
            val originalProduct: SkuDetails = products?.firstOrNull {
                it.sku == getString(R.string.in_app_purchase_no_ads_lifetime)
            } ?: return@launch

            val purchaseStarted: Boolean = InAppPurchasesManager.getInstance()
                .buyProduct(
                    this@NoAdsActivity, originalProduct, this@NoAdsActivity)

            if (!purchaseStarted) {
                DialogHelper
                    .showToast(this@NoAdsActivity,
                    getString(R.string.buy_error),
                        true)
            }
        }
    }

    /**
     * Setting paymentShown here stops later resumes from querying again. The price text and the
     * 2000 ms linear fade from alpha 0 to 1 happen only when the container is GONE, so a container
     * that is already visible keeps its text.
     */
    private fun showPayContainer(product: SkuDetails) {
        paymentShown = true
        setFlipperPage(0)
        if (findViewById<ConstraintLayout>(R.id.pay_container)
                .visibility == View.GONE) {
            findViewById<ConstraintLayout>(R.id.pay_container)
                .visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.pay_container).alpha = 0f
            findViewById<AppCompatButton>(R.id.pay_btn).text =
                getString(R.string.no_ads_pay_btn, product.price)
            findViewById<ConstraintLayout>(R.id.pay_container).animate().run {
                interpolator = LinearInterpolator()
                duration = 2000
                alpha(1f)
                start()
            }
        }
    }

    private fun queryInAppPurchases() {
        launch {
            // Premium is checked before paymentShown, so a paid user always gets the paid page,
            // even after the pay container has been shown.
            if (AdEnforcer.getInstance.isPremium()) {
                showAlreadyPaid()
                return@launch
            }
            if (paymentShown) {
                return@launch
            }
            val lifetimePlan: String =
                getString(R.string.in_app_purchase_no_ads_lifetime)
            InAppPurchasesManager.getInstance()
                .fetchProductsDetails(
                    listOf(lifetimePlan)
                ).run {
                    onProductsLoaded(this, lifetimePlan)
                }
        }
    }

    private fun setupWindow() {
        setStatusBarColorRes(window, android.R.color.black)
        transparentNavigation(window)
    }


    /**
     * Any non-OK or null result falls through to the error text and hides the container. For
     * example, an OK result listing only another SKU still fills products, but shows the error
     * because no SKU equals lifetime.
     */
    suspend fun onProductsLoaded(
        prs: Pair<BillingResult?, List<SkuDetails>?>,
        lifetime: String
    ) {
        withContext(Dispatchers.Main) {
            if (prs.first?.responseCode == BillingResponseCode.OK) {
                products = prs.second
                for (product in prs.second.orEmpty()) {
                    if (product.sku == lifetime) {
                        showPayContainer(product)
                        return@withContext
                    }
                }
            }
            findViewById<NunitosansTextView>(R.id.no_ads_plea_tv).text =
                getString(R.string.no_ads_error_with_data)
            findViewById<ConstraintLayout>(R.id.pay_container)
                .visibility = View.GONE
        }
    }

    override fun onResume() {
        // Only launches a coroutine, so the query work runs after onResume returns.
        queryInAppPurchases()
        super.onResume()
    }
}
