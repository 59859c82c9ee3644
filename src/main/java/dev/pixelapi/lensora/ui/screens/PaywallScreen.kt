package dev.pixelapi.lensora.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import dev.pixelapi.lensora.network.LivePricing
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.HERO_TOOLS
import dev.pixelapi.lensora.ui.theme.amber
import dev.pixelapi.lensora.ui.theme.good
import dev.pixelapi.lensora.ui.theme.ink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Play product ids: the Pro subscription and a consumable pack of [PACK_CREDITS] credits. */
private const val PRO_PRODUCT_ID = "lensora_pro_monthly"
private const val CREDITS_PRODUCT_ID = "lensora_credits_500"
private const val PACK_CREDITS = 500

/** The account portal, where credits can also be bought on the web. */
private const val WEB_TOP_UP_URL = "https://keyportal.example/app/"

@Composable
fun PaywallScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    var account by remember { mutableStateOf<PixelApi.Account?>(null) }
    var pro by remember { mutableStateOf(false) }
    var costs by remember { mutableStateOf<List<Pair<String, Double>>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Bumped after a verified purchase so plan and credits are read again.
    var reload by remember { mutableIntStateOf(0) }
    val billing = remember { PlayBilling(context, scope, { message = it }, { reload++ }) }
    DisposableEffect(Unit) { onDispose { billing.close() } }

    LaunchedEffect(reload) {
        val key = UserStore.apiKey(context)
        if (key.isBlank()) return@LaunchedEffect
        account = runCatching { PixelApi.account(key) }.getOrNull()
        pro = PixelApi.entitlement(key)
    }
    LaunchedEffect(Unit) {
        costs = HERO_TOOLS.filter { it.baseCredits > 0 }.map { it.title to LivePricing.credits(it.id, it.baseCredits.toDouble()) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Pro & credits", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        val a = account
        if (a == null) {
            Text("Sign in to see your plan and credits.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text("Plan: ${a.plan}" + if (pro) " · Pro active" else "", fontWeight = FontWeight.Bold, color = if (pro) good else MaterialTheme.colorScheme.onBackground)
            Text("Credits: ${fmtCredits(a.credits)}")
            if (a.inTrial) Text("Trial: ${fmtCredits(a.trialCreditsLeft)} credits left")
        }
        Card(shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Pro — unlock every tool", fontWeight = FontWeight.Bold, color = amber)
                Text("Pro tools, 4K & priority.")
                if (!pro) Button(onClick = { activity?.let { billing.buy(it, PRO_PRODUCT_ID, BillingClient.ProductType.SUBS) } }) { Text("Get Pro") }
            }
        }
        Card(shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("$PACK_CREDITS credits", fontWeight = FontWeight.Bold, color = amber)
                costs.forEach { (title, cost) -> Text("$title: ${fmtCredits(cost)} credits each", fontSize = 13.sp) }
                Text("Image edit: ${PixelApi.IMAGE_EDIT_CREDITS} credits each", fontSize = 13.sp)
                Button(onClick = { activity?.let { billing.buy(it, CREDITS_PRODUCT_ID, BillingClient.ProductType.INAPP) } }) { Text("Buy $PACK_CREDITS credits") }
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        TextButton(onClick = { uriHandler.openUri(WEB_TOP_UP_URL) }) { Text("Top up on the web") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/**
 * Google Play purchases: each bought product counts only after the backend verified it, and is
 * acknowledged (a credit pack consumed) after that. Every failure goes to billingDiag and is shown.
 */
private class PlayBilling(
    context: Context,
    private val scope: CoroutineScope,
    private val show: (String) -> Unit,
    private val onCounted: () -> Unit,
) : PurchasesUpdatedListener {
    private val client = BillingClient.newBuilder(context).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    fun buy(activity: Activity, productId: String, type: String) {
        show("Connecting to Google Play…")
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return fail("billing_setup_failed", productId, result)
                val product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build()
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { r, found ->
                    val details = found.productDetailsList.firstOrNull()
                    if (r.responseCode != BillingClient.BillingResponseCode.OK || details == null) return@queryProductDetailsAsync fail("product_unavailable", productId, r)
                    val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                    details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
                    val launched = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
                    if (launched.responseCode != BillingClient.BillingResponseCode.OK) fail("launch_failed", productId, launched)
                }
            }

            override fun onBillingServiceDisconnected() {
                report("billing_disconnected", productId, -1, "service disconnected")
                show("Purchase not completed — Google Play disconnected.")
            }
        })
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) return show("Purchase cancelled.")
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return fail("purchase_failed", "", result)
        purchases.orEmpty().forEach { scope.launch { settle(it) } }
    }

    private suspend fun settle(purchase: Purchase) {
        val productId = purchase.products.firstOrNull().orEmpty()
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return show("Payment pending — it counts once Google Play completes it.")
        if (!PixelApi.verifyGooglePurchase(productId, purchase.purchaseToken)) {
            report("verify_failed", productId, -1, "backend did not verify the purchase")
            return show("Purchase not completed — it could not be verified.")
        }
        if (productId == CREDITS_PRODUCT_ID) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { r, _ ->
                if (r.responseCode != BillingClient.BillingResponseCode.OK) report("consume_failed", productId, r.responseCode, r.debugMessage)
            }
        } else if (!purchase.isAcknowledged) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { r ->
                if (r.responseCode != BillingClient.BillingResponseCode.OK) report("acknowledge_failed", productId, r.responseCode, r.debugMessage)
            }
        }
        show("Purchase confirmed — thank you!")
        onCounted()
    }

    private fun fail(event: String, productId: String, result: BillingResult) {
        report(event, productId, result.responseCode, result.debugMessage)
        show("Purchase not completed — Google Play billing failed (${result.responseCode}): ${result.debugMessage}")
    }

    private fun report(event: String, productId: String, code: Int, debug: String) {
        scope.launch {
            PixelApi.billingDiag(event, JSONObject().put("product_id", productId).put("response_code", code).put("debug_message", debug))
        }
    }

    fun close() = client.endConnection()
}
