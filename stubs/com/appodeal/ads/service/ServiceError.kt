// Stands in for Appodeal's service error.
package com.appodeal.ads.service

data class ServiceError(val description: String)
