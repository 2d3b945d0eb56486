// Stands in for Play Billing's BillingClientStateListener: the outcome of startConnection.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
