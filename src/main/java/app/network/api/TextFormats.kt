package app.network.api

import java.math.RoundingMode

private val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

/** An e-mail address. */
fun String.isEmail(): Boolean = emailRegex.matches(this)

/** An order's average price as shown on a K-line mark: 2 decimals ("12.3" gives "12.30"). */
fun formatPrice(price: String): String =
    price.trim().toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: price
