// Stands in for Appodeal's in-app purchase validation callback.
package com.appodeal.ads.inapp

import com.appodeal.ads.service.ServiceError

interface InAppPurchaseValidateCallback {
    fun onInAppPurchaseValidateSuccess(purchase: InAppPurchase, errors: List<ServiceError>?)
    fun onInAppPurchaseValidateFail(purchase: InAppPurchase, errors: List<ServiceError>)
}
