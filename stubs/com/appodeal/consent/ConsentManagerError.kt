// Stands in for Appodeal's consent error.
package com.appodeal.consent

class ConsentManagerError(val message: String)
