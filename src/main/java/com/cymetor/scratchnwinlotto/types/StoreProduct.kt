/*
 * Pairs an in-app product with an HMAC-SHA256 JWT over its items, price and platform ids. The
 * secondary constructor signs it, while the primary constructor takes signature as given.
 */
package com.cymetor.scratchnwinlotto.types

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTCreator
import com.auth0.jwt.algorithms.Algorithm
import java.util.Date

data class StoreProduct(
	val key: String,
	var value: InAppProduct,
	val condition: String? = null,
	var signature: String = "",
) {
	companion object {
		private const val JWT_SECRET = "<JWT_SECRET>"
		/**
		 * One shared algorithm instance signs every product built through the secondary
		 * constructor.
		 */
		private val JWT_ALGO = Algorithm.HMAC256(JWT_SECRET)
	}

	constructor(key: String, value: InAppProduct) : this(
		key = key,
		value = value,
		condition = null,
		signature = value.getSignatureBuilder().sign(JWT_ALGO)
	)

	data class InAppProduct(
		val items: List<Item>,
		val usd: Double,
		var localizedPrice: String?,
		val ios: String,
		val android: String,
		var saleId: String?,
		val issuedAt: Int = Math.floor(Date().time.toDouble() / 1000).toInt(),
	) {

		// Returns an unsigned builder. localizedPrice and issuedAt are not claims, and the iat
		// claim takes the current time at each call.
		fun getSignatureBuilder(): JWTCreator.Builder =
			JWT.create()
				.withClaim("items", items.map { mapOf("type" to it.type, "amount" to it.amount) })
				.withClaim("usd", usd)
				.withClaim("ios", ios)
				.withClaim("android", android)
				.withClaim("saleId", saleId)
				.withIssuedAt(Date())

		data class Item(
			val type: String,
			val amount: Int,
		)
	}
}
